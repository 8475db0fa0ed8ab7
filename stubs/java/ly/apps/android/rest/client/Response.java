/*
 * Stand-in for the maker's REST library (ly.apps.android.rest), which is not available; written from its callers.
 */
package ly.apps.android.rest.client;

/**
 * The outcome of a call: the HTTP status (0 when no answer came), the parsed body of a 2xx answer,
 * and the error of a failed one.
 */
public class Response<T> {

    private final int statusCode;
    private final T result;
    private final Throwable error;

    public Response(int statusCode, T result, Throwable error) {
        this.statusCode = statusCode;
        this.result = result;
        this.error = error;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public T getResult() {
        return result;
    }

    public Throwable getError() {
        return error;
    }
}
