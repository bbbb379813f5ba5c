/*
 * Keeps one registry of download tasks keyed by file name, so a second request for a file already
 * in progress does not start another task. download() builds an OkDownloadTask whose wrapping
 * listener forwards every event to the caller's listener. The wrapper also drops the map entry on
 * completion or error. Cancelled tasks keep their entry until removeTasks clears it. The manager
 * is a lazily created singleton, and the map is static, so all callers share it.
 */
package com.pribelio.function.download;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadManager {
    /**
     * The key is DownloadInfo.getFileName(), so two downloads with the same file name in different
     * directories share one entry.
     */
    private static Map<String, DownloadTask> tasks = new HashMap<>();

    private DownloadManager() {}

    private static class SingletonHolder {
        private static final DownloadManager INSTANCE = new DownloadManager();
    }

    public static DownloadManager getInstance() {
        return DownloadManager.SingletonHolder.INSTANCE;
    }

    public void download(final DownloadInfo downloadInfo, final DownloadListener listener, boolean withCallbackIfInTask) {
        DownloadTask task = tasks.get(downloadInfo.getFileName());
        if (task == null) {
            // With withCallbackIfInTask false, a file already present in its directory starts
            // nothing and the listener gets no callback; true forces a fresh download.
            if (withCallbackIfInTask || !downloadInfo.isDownloaded()) {
                task = new OkDownloadTask(downloadInfo, new DownloadListener() {
                    @Override
                    public void onStart() {
                        listener.onStart();
                    }

                    @Override
                    public void onProgress(long contentLength) {
                        listener.onProgress(contentLength);
                    }

                    @Override
                    public void onProgressTotal(long currentOffset, long totalLength) {
                        listener.onProgressTotal(currentOffset, totalLength);
                    }

                    @Override
                    public void onCancel(DownloadInfo downloadInfo) {
                        listener.onCancel(downloadInfo);
                    }

                    @Override
                    public void onComplete(DownloadInfo downloadInfo) {
                        listener.onComplete(downloadInfo);
                        // Removing the entry after forwarding lets a later download() of the same
                        // name start a new task; onCancel keeps the entry.
                        tasks.remove(downloadInfo.getFileName());
                    }

                    @Override
                    public void onError(Exception errorInfo) {
                        listener.onError(errorInfo);
                        tasks.remove(downloadInfo.getFileName());
                    }
                });
                tasks.put(downloadInfo.getFileName(), task);
                task.start();
            }
        } else if (listener != null) {
            // An existing task for this name gets the new listener instead of a second task being
            // started.
            task.setListener(listener);
        }
    }

    public void submit(DownloadTask task) {
        if (task != null && tasks != null) {
            // Replaces any task already registered under the same name without cancelling it.
            tasks.put(task.getFileName(), task);
            task.start();
        }
    }

    public void cancelAll() {
        if (tasks != null) {
            Collection<DownloadTask> ts = tasks.values();
            for (DownloadTask t : ts) {
                // Cancelling leaves every entry in the map; removeTasks drops them.
                if (t != null) t.cancel();
            }
        }
    }

    public void removeTasks(String ... filenames) {
        removeTasks(Arrays.asList(filenames));
    }

    public void removeTasks(List<String> filenames) {
        if (filenames != null && tasks != null) {
            for (String filename : filenames) {
                tasks.remove(filename);
            }
        }
    }
}
