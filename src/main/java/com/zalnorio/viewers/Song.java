/*
 * Copies a stored file's name and path into a small serializable value, so a song list can travel
 * in an intent to the audio player.
 */
package com.zalnorio.viewers;

import com.zalnorio.filemanager.FFile;

import java.io.Serializable;

public class Song implements Serializable {

    private final String name;
    private final String path;

    public Song(FFile file) {
        name = file.getName();
        path = file.getFullPath();
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }
}
