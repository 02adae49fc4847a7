/*
 * Shows the image of the FFile passed in the extra file, decoded in full on the UI thread from its
 * stored path. decodeFile gives null for an unreadable file, which leaves the view empty.
 */
package com.zalnorio.viewers;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;

public class ImageViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_viewer);
        FFile file = (FFile) getIntent().getSerializableExtra("file");
        ((ImageView) findViewById(R.id.image)).setImageBitmap(BitmapFactory.decodeFile(file.getFullPath()));
    }
}
