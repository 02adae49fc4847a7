package com.zalnorio.tabs;

import java.io.Serializable;

/**
 * A browser tab: its title, its URL and the path of its preview image.
 */
public class Tab implements Serializable {

    String title;
    String url;
    String previewImagePath;

    public Tab() {
    }

    public String getTitle() {
        return title;
    }

    public String getPreviewImagePath() {
        return previewImagePath;
    }
}
