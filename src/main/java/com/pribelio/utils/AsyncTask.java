/*
 * Runs a task's three steps across threads: onPreExecute synchronously on the thread that calls
 * executeOnExecutor, doInBackground on the given executor, and onPostExecute posted to the main
 * handler with the result.
 */
package com.pribelio.utils;

import com.android.absbase.utils.HandlerUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A small copy of android.os.AsyncTask: onPreExecute on the caller's (main) thread, doInBackground
 * on the executor, onPostExecute back on the main thread. Kept in the app because the platform
 * class is deprecated and its executor can't be chosen per process.
 */
public abstract class AsyncTask<Params, Progress, Result> {
    /** The app's shared worker pool. */
    public static final Executor THREAD_POOL_EXECUTOR = ExecutorProvider.getExecutor();

    /**
     * compareAndSet makes the run-once check atomic, so two threads calling executeOnExecutor
     * together still start the task only once.
     */
    private final AtomicBoolean started = new AtomicBoolean(false);

    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    protected void onPostExecute(Result result) {
    }

    /**
     * Runs the task once; a second call throws, as the platform class does.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor exec, final Params... params) {
        if (!started.compareAndSet(false, true)) {
            throw new IllegalStateException("Cannot execute task: the task has already been executed");
        }
        // onPreExecute finishes before the work is queued, so doInBackground sees its effects.
        onPreExecute();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                // If doInBackground throws, nothing is posted and onPostExecute does not run.
                final Result result = doInBackground(params);
                HandlerUtils.MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }
        });
        return this;
    }
}
