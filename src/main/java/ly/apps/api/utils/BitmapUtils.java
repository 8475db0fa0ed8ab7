package ly.apps.api.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.inject.Inject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads bitmaps and sizes them for notifications.
 */
public class BitmapUtils {

    private Context context;

    @Inject
    public BitmapUtils(Context context) {
        // Only the application context is kept, so an activity passed in by injection is not held
        // here.
        this.context = context.getApplicationContext();
    }

    /**
     * Downloads and decodes the image at the URL. It blocks, so it must run off the main thread.
     * Returns null for a null or malformed URL, a failed download or data that is not an image.
     */
    public Bitmap getBitmapFromURL(String url) {
        HttpURLConnection connection = null;
        try {
            // MalformedURLException is an IOException, so a null or malformed URL ends in the
            // catch below while connection is still null.
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            try {
                return BitmapFactory.decodeStream(input);
            } finally {
                // The inner finally closes the stream before the outer one disconnects.
                input.close();
            }
        } catch (IOException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Scales the bitmap to the system's large notification icon size.
     */
    public Bitmap resizeBitmapToLargeIconNotification(Bitmap bitmap) {
        Resources resources = context.getResources();
        int width = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width);
        int height = resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
        // Width and height are scaled separately, so the aspect ratio is not kept; true turns on
        // filtering.
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

}
