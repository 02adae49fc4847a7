package com.zalnorio.download;

import com.zalnorio.download.DownloadingFile;

interface IDownloadService {
    void downloadWithContentType(String url, String contentType);
    void downloadWithNameAndContentType(String url, String name, String contentType);
    void pause(int id);
    void resume(int id);
    void cancel(int id);
    void delete(int id);
    void clear();
    List<DownloadingFile> getAllFile();
}
