/*
 * Runs a subclass's background work and returns either its result or any Exception it threw,
 * wrapped in a SafeAsyncTaskResult, so onPostExecute receives the failure as a value.
 */
package com.fortysevendeg.ninecardslauncher.utils;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;

public abstract class SafeAsyncTask<Params, Progress, Results> extends AsyncTask<Params, Progress, SafeAsyncTaskResult<Results, Exception>> {

    @Override
    protected SafeAsyncTaskResult<Results, Exception> doInBackground(Params... paramses) {
        try {
            return new SafeAsyncTaskResult<>(safeDoInBackground(paramses));
        }
        catch (Exception e) {
            SafeAsyncTaskResult<Results, Exception> result = new SafeAsyncTaskResult<>(e);
            Crashlytics.logException(e);
            return result;
        }
    }

    /**
     * Implemented by subclasses; runs on the background thread.
     */
    protected abstract Results safeDoInBackground(Params... paramses);
}
