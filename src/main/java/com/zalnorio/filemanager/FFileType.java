package com.zalnorio.filemanager;

/**
 * Kinds of files; value() is the kind's position here, as stored with each file.
 */
public enum FFileType {
    IMAGE, VIDEO, AUDIO, FOLDER, ARCHIVE, OTHER;

    public int value() {
        return ordinal();
    }

    public static FFileType getFileType(String mime) {
        if (mime == null) {
            return OTHER;
        } else if (mime.startsWith("image/")) {
            return IMAGE;
        } else if (mime.startsWith("video/")) {
            return VIDEO;
        } else if (mime.startsWith("audio/")) {
            return AUDIO;
        } else if (mime.contains("zip")) {
            return ARCHIVE;
        }
        return OTHER;
    }
}
