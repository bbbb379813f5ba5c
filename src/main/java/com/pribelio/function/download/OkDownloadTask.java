package com.pribelio.function.download;

import android.util.Log;

import com.liulishuo.okdownload.core.E.G_2;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.cause.ResumeFailedCause;

/**
 * Wraps an okdownload task that is built on the first start and reused afterwards. Events go to
 * the callback given at construction.
 */
public class OkDownloadTask implements DownloadTask {

    private static final String TAG = OkDownloadTask.class.getSimpleName();

    private com.liulishuo.okdownload.a task;
    private DownloadListener callback;
    private com.liulishuo.okdownload.G listener;
    private String url;
    private String directory;
    private String fileName;
    private DownloadInfo info = null;
    private int status = TaskStatus.IDLE;

    /**
     * info is kept so the completion and cancel callbacks can hand it back.
     */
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

    private void buildTask() {
        listener = new G_2() {

            @Override
            public void G(com.liulishuo.okdownload.a task, int blockIndex, long currentOffset, long totalLength) {
                // Forwards totalLength, not currentOffset, as the progress value.
                if (callback != null) callback.onProgress(totalLength);

            }

            @Override
            public void G(com.liulishuo.okdownload.a task, long totalLength, long currentCount) {
                // Passes total length first and current count second.
                if (callback != null) callback.onProgressTotal(totalLength, currentCount);
            }

            @Override
            public void G(com.liulishuo.okdownload.a task, EndCause cause, Exception realCause,
                          com.liulishuo.okdownload.core.E.G.G.v model) {
                // Each of these three end causes maps to one callback and one status. Any other
                // cause leaves both untouched.
                if (callback != null && cause == EndCause.COMPLETED) {
                    callback.onComplete(info);
                    setStatus(TaskStatus.COMPLETED);
                }
                if (callback != null && cause == EndCause.ERROR) {
                    callback.onError(realCause);
                    setStatus(TaskStatus.ERROR);
                }
                if (callback != null && cause == EndCause.CANCELED) {
                    // Unlike completion and error, the status changes here before the callback
                    // runs.
                    setStatus(TaskStatus.CANCELED);
                    callback.onCancel(info);
                }
            }

            @Override
            public void G(com.liulishuo.okdownload.a task, ResumeFailedCause cause) {

            }

            @Override
            public void G(com.liulishuo.okdownload.a task, com.liulishuo.okdownload.core.E.G.G.v blockModel) {
                if (callback != null) callback.onStart();
            }
        };
        task = new com.liulishuo.okdownload.a.G(fileName, directory, url)
                .G(url)
                .G(100)
                .G(false).G();
    }

    @Override
    public void start() {
        // Built once, so a restart after cancel or error reuses the same task.
        if (task == null) {
            buildTask();
        }

        // A repeated start while RUNNING does nothing. After completion, error or cancel, start
        // enqueues the same task again.
        if (status != TaskStatus.RUNNING) {
            task.G(listener);
            setStatus(TaskStatus.RUNNING);
        }
    }

    @Override
    public void cancel() {
        // Before the first start there is no task, so cancel does nothing and the status stays as
        // it was.
        if (task != null) {
            task.KX();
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


    private void setStatus(int status) {
        Log.d(TAG, "setStatus: status = " + status);
        this.status = status;
    }
}
