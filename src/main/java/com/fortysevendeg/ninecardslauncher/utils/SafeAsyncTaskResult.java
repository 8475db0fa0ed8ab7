/*
 * Holds either a result or an exception, set by one of two constructors; ok and notOk test only
 * the exception, so a null result with no exception counts as success.
 */
package com.fortysevendeg.ninecardslauncher.utils;

public class SafeAsyncTaskResult<Result, Ex extends Exception> {

    private Ex exception;
    private Result result;

    public SafeAsyncTaskResult(Result result) {
        this.result = result;
    }

    public SafeAsyncTaskResult(Ex exception) {
        this.exception = exception;
    }

    public Result getResult() {
        return result;
    }

    public Ex getException() {
        return exception;
    }

    public boolean ok() {
        return exception == null;
    }

    public boolean notOk() {
        return exception != null;
    }
}
