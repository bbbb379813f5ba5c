/*
 * Holds the source URL, target directory and file name of one download, all set once in the
 * constructor. It can also check whether that file already exists on disk.
 */
package com.pribelio.function.download;

import java.io.File;

public class DownloadInfo {
    private String fileName;
    private String url;
    private String directory;

    /**
     * Arguments come in url, directory, fileName order, which differs from the field order.
     */
    public DownloadInfo(String url, String directory, String fileName) {
        this.fileName = fileName;
        this.url = url;
        this.directory = directory;
    }

    public String getFileName() {
        return fileName;
    }

    public String getUrl() {
        return url;
    }

    public String getDirectory() {
        return directory;
    }

    /**
     * Looks for the file named by fileName inside directory.
     */
    public boolean isDownloaded() {
        return new File(directory, fileName).exists();
    }
}
