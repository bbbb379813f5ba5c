/*
 * Callbacks through which a download task reports its start, its progress, and an end by cancel,
 * error or completion.
 */
package com.pribelio.function.download;

public interface DownloadListener {
    void onStart();

    void onProgress(long contentLength);

    void onProgressTotal(long currentOffset, long totalLength);

    void onCancel(DownloadInfo downloadInfo);

    void onError(Exception errorInfo);

    void onComplete(DownloadInfo downloadInfo);

}
