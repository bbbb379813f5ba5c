/*
 * Wraps an okdownload task behind this package's DownloadTask and turns okdownload's
 * DownloadListener1 events into DownloadListener callbacks. The okdownload task and its listener
 * are built on the first start(), and status keeps a running task from being enqueued twice. In
 * taskEnd, COMPLETED calls onComplete and CANCELED calls onCancel. ERROR, FILE_BUSY,
 * SAME_TASK_BUSY and PRE_ALLOCATE_FAILED call onError. Any other end cause gives no callback.
 */
package com.pribelio.function.download;

import android.util.Log;

import com.liulishuo.okdownload.core.listener.DownloadListener1;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

public class OkDownloadTask implements DownloadTask {

    private static final String TAG = OkDownloadTask.class.getSimpleName();

    private com.liulishuo.okdownload.DownloadTask task;
    private DownloadListener callback;
    private com.liulishuo.okdownload.DownloadListener listener;
    private String url;
    private String directory;
    private String fileName;
    /**
     * Passed back in onComplete and onCancel; the second constructor builds it from the same three
     * strings.
     */
    private DownloadInfo info = null;
    /**
     * Only start() reads this; it becomes RUNNING on enqueue and an end state from okdownload's
     * taskEnd or from cancel().
     */
    private int status = TaskStatus.IDLE;

    public OkDownloadTask(DownloadInfo downloadInfo, DownloadListener callback) {
        info = downloadInfo;
        url = downloadInfo.getUrl();
        directory = downloadInfo.getDirectory();
        fileName = downloadInfo.getFileName();
        this.callback = callback;
    }

    public OkDownloadTask(String url, String directory, String fileName, DownloadListener callback) {
        this.url = url;
        this.directory = directory;
        this.fileName = fileName;
        this.callback = callback;
        info = new DownloadInfo(url, directory, fileName);
    }

    /**
     * Builds the listener and the okdownload task together. The task downloads again even if the
     * file is already complete, and it reports progress at most every 100 ms.
     */
    private void buildTask() {
        listener = new DownloadListener1() {

            @Override
            public void connected(com.liulishuo.okdownload.DownloadTask task, int blockIndex, long currentOffset, long totalLength) {
                // Forwards the total length, not the bytes received so far, once the connection is
                // made.
                if (callback != null) callback.onProgress(totalLength);

            }

            @Override
            public void progress(com.liulishuo.okdownload.DownloadTask task, long currentOffset, long totalLength) {
                // okdownload passes the bytes so far first and the total second; so does this.
                if (callback != null) callback.onProgressTotal(currentOffset, totalLength);
            }

            @Override
            public void taskEnd(com.liulishuo.okdownload.DownloadTask task, EndCause cause, Exception realCause,
                          com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model model) {
                if (callback != null && cause == EndCause.COMPLETED) {
                    callback.onComplete(info);
                    setStatus(TaskStatus.COMPLETED);
                }
                if (callback != null && cause == EndCause.ERROR) {
                    callback.onError(realCause);
                    setStatus(TaskStatus.ERROR);
                }
                // FILE_BUSY, SAME_TASK_BUSY and PRE_ALLOCATE_FAILED end the task too, so they count as
                // errors and the caller always gets a callback.
                if (callback != null && (cause == EndCause.FILE_BUSY || cause == EndCause.SAME_TASK_BUSY
                        || cause == EndCause.PRE_ALLOCATE_FAILED)) {
                    callback.onError(realCause);
                    setStatus(TaskStatus.ERROR);
                }
                // A cancel() call has already set CANCELED; this sets it again when okdownload
                // confirms the end.
                if (callback != null && cause == EndCause.CANCELED) {
                    setStatus(TaskStatus.CANCELED);
                    callback.onCancel(info);
                }
            }

            @Override
            public void retry(com.liulishuo.okdownload.DownloadTask task, ResumeFailedCause cause) {

            }

            @Override
            public void taskStart(com.liulishuo.okdownload.DownloadTask task, com.liulishuo.okdownload.core.listener.assist.Listener1Assist.Listener1Model blockModel) {
                if (callback != null) callback.onStart();
            }
        };
        // okdownload's Builder takes (url, parentPath, filename).
        task = new com.liulishuo.okdownload.DownloadTask.Builder(url, directory, fileName)
                .setFilename(fileName)
                .setMinIntervalMillisCallbackProcess(100)
                .setPassIfAlreadyCompleted(false).build();
    }

    /**
     * Status stays RUNNING until taskEnd or cancel() changes it, so start() during a download does
     * nothing. After an end, start() enqueues the same okdownload task again.
     */
    @Override
    public void start() {
        if (task == null) {
            buildTask();
        }

        if (status != TaskStatus.RUNNING) {
            task.enqueue(listener);
            setStatus(TaskStatus.RUNNING);
        }
    }

    @Override
    public void cancel() {
        if (task != null) {
            task.cancel();
            setStatus(TaskStatus.CANCELED);
        }
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    @Override
    public void setListener(DownloadListener listener) {

    }


    /**
     * Logs every status change at debug level before storing it.
     */
    private void setStatus(int status) {
        Log.d(TAG, "setStatus: status = " + status);
        this.status = status;
    }
}
