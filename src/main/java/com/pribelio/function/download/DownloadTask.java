/*
 * Defines what DownloadManager needs from a download task: starting it, cancelling it and looking
 * it up by file name. TaskStatus lists the integer states an implementation tracks.
 */
package com.pribelio.function.download;

public interface DownloadTask {
    class TaskStatus  {
        public static int ERROR = -1;
        public static int IDLE = 0;
        public static int RUNNING = 1;
        public static int CANCELED = 2;
        public static int COMPLETED = 3;
        public static int STOPPED = 4;
    }

    void start();

    void setListener(DownloadListener listener);

    String getFileName();

    void cancel();
}
