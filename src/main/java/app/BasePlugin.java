package app;

import android.app.Activity;
import android.net.Uri;

import org.json.JSONObject;

/**
 * Base of the native plugins that the web page calls by navigating to URLs.
 */
public abstract class BasePlugin {

    /**
     * Called once by MainActivity after it creates the plugin.
     */
    public void initialize(MainActivity activity) {
    }

    /**
     * @param uri    The URL the web view navigates to
     * @param params The URL's query parameters, name to value
     * @return true if the plugin consumed the URL, false to let the web view load it
     */
    public boolean shouldOverrideUrlLoading(final Activity activity, Uri uri, JSONObject params) {
        // By default nothing is consumed, so the web view loads the URL itself.
        return false;
    }
}
