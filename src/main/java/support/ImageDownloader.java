package support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import app.util2.FeatureFlags;

/**
 * Blocking image download for the widget rows; call it off the main thread.
 */
public final class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    private ImageDownloader() {}

    /**
     * @param url the image URL
     * @param useCaches whether the connection may answer from the HTTP cache
     * @return the decoded image, or null when it could not be loaded
     */
    public static Bitmap downloadBitmap(final String url, final boolean useCaches, final Context context) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setUseCaches(useCaches);
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            connection.setRequestProperty("User-Agent", FeatureFlags.buildUserAgent(context));
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "HTTP " + connection.getResponseCode() + " for " + url);
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            }
        } catch (Exception e) {
            Log.d(TAG, "Unable to load " + url + ": " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
