/*
 * Plays the video of the FFile passed in the extra file in a VideoView as soon as the screen is
 * created. start may come before loading ends, since VideoView begins playback once it is ready.
 */
package com.zalnorio.viewers;

import android.app.Activity;
import android.os.Bundle;
import android.widget.VideoView;

import com.zalnorio.R;
import com.zalnorio.filemanager.FFile;

public class VideoPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player);
        FFile file = (FFile) getIntent().getSerializableExtra("file");
        VideoView video = (VideoView) findViewById(R.id.video);
        video.setVideoPath(file.getFullPath());
        video.start();
    }
}
