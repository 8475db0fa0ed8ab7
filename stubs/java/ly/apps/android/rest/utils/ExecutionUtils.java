/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.utils;

import android.os.AsyncTask;

/**
 * Runs AsyncTasks on the shared thread pool, so they run in parallel instead of one after another.
 */
public class ExecutionUtils {

    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
