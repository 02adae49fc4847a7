package com.zalnorio.videofeed;

import com.zalnorio.viewers.VideoPlayerActivity;

/**
 * The phones' video player: it plays the file as VideoPlayerActivity does.
 */
public class VideoPlayerFeedsActivity extends VideoPlayerActivity {
}
