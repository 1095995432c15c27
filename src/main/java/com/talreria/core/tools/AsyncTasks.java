package com.talreria.core.tools;

import android.os.AsyncTask;
import android.util.Log;

import java.util.concurrent.Callable;

/**
 * Runs work off the main thread and hands its result to a PostExecutor on the main thread.
 */
public class AsyncTasks {
    private static final String TAG = "AsyncTasks";

    public interface PostExecutor<T> {
        void onPostExecute(T result);
    }

    /**
     * A failing task hands on null.
     */
    public static <T> void execute(final Callable<T> task, final PostExecutor<T> postExecutor) {
        new AsyncTask<Void, Void, T>() {
            @Override
            protected T doInBackground(Void... params) {
                try {
                    return task.call();
                } catch (Exception e) {
                    Log.e(TAG, "task failed", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(T result) {
                postExecutor.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
