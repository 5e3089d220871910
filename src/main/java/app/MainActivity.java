/*
 * Fills the screen with a JavaScript-enabled web view, registers and initializes the Firebase
 * Analytics plugin, then loads the initial URL from AppConfig. Every navigation the web view
 * client reports is parsed into a Uri. Its query parameters are copied as strings into a
 * JSONObject, and the plugins are asked in list order. The first plugin to return true consumes
 * the URL and later ones are not asked. If none does, the web view loads the URL itself.
 */
package app;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import plugin.firebaseanalytics.FirebaseAnalyticsPlugin;

/**
 * Shows the web page and hands every URL it navigates to to the plugins.
 */
public class MainActivity extends Activity {

    private static final String logTag = MainActivity.class.getSimpleName();
    private final List<BasePlugin> plugins = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(Uri.parse(url));
            }
        });
        setContentView(webView);

        // Plugins are added and initialized before the first page loads, so they are in place
        // before any navigation from that page reaches handleUrl.
        plugins.add(new FirebaseAnalyticsPlugin());
        for (BasePlugin plugin : plugins) {
            plugin.initialize(this);
        }

        webView.loadUrl(AppConfig.getInstance(this).initialUrl);
    }

    /**
     * @return true if a plugin consumed the URL
     */
    private boolean handleUrl(Uri uri) {
        JSONObject params = new JSONObject();
        // Opaque URIs such as mailto: have no query, and getQueryParameterNames throws on them, so
        // they reach the plugins with empty params.
        if (uri.isHierarchical()) {
            for (String name : uri.getQueryParameterNames()) {
                try {
                    // A repeated parameter keeps only its first value, since getQueryParameter
                    // returns the first one.
                    params.put(name, uri.getQueryParameter(name));
                } catch (JSONException ex) {
                    Log.e(logTag, "Cannot read query parameter " + name, ex);
                }
            }
        }

        for (BasePlugin plugin : plugins) {
            if (plugin.shouldOverrideUrlLoading(this, uri, params)) {
                return true;
            }
        }
        return false;
    }
}
