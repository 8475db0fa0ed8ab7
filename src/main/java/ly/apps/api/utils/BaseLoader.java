package ly.apps.api.utils;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

/**
 * Runs the listener's work on a background thread, then hands its result to the listener on the
 * activity's main thread.
 */
public class BaseLoader {

    private FragmentActivity activity;
    private BaseLoaderListener listener;

    public BaseLoader(FragmentActivity activity, BaseLoaderListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Each call starts the work once more with the given arguments, which may be null.
     */
    public void execute(final Bundle args) {
        // Each call starts its own thread, so calls that overlap run at the same time and may
        // finish in any order.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If this throws, the thread ends and onLoadFinished is never called for this
                // call.
                final Object data = listener.loadInBackground(BaseLoader.this, args);
                // onLoadFinished runs on the main thread, whatever thread execute was called from.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listener.onLoadFinished(BaseLoader.this, data);
                    }
                });
            }
        }).start();
    }

    public interface BaseLoaderListener {

        Object loadInBackground(BaseLoader baseLoader, Bundle args);

        void onLoadFinished(BaseLoader baseLoader, Object data);

    }

}
