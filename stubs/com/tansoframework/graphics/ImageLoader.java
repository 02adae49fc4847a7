/*
 * Small replacement for the Tanso framework's image loader, which no registry serves: it decodes
 * a local image file and sets it on the view.
 */
package com.tansoframework.graphics;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

public class ImageLoader {

    public enum BitmapSource {
        LOCAL
    }

    public ImageLoader(Context context, BitmapSource source) {
    }

    public void loadBitmap(String path, ImageView imageView) {
        imageView.setImageBitmap(BitmapFactory.decodeFile(path));
    }
}
