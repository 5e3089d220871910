/*
 * Routes analytics commands that arrive as URLs with host firebaseAnalytics to a shared
 * FirebaseManager. initialize must run first, since it creates the manager from the app
 * configuration flag. shouldOverrideUrlLoading then checks the host and the enabled state, and
 * picks one action by URL path. Arguments come from the params JSON: event data and item JSON are
 * URL-decoded before parsing, and numbers are read through JsonUtils.
 */
package plugin.firebaseanalytics;

import app.AppConfig;
import app.BasePlugin;
import app.MainActivity;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Firebase Analytics plugin for mobile applications.
 */

public class FirebaseAnalyticsPlugin extends BasePlugin {

    private static final String logTag = FirebaseAnalyticsPlugin.class.getSimpleName();
    /**
     * Static, so every plugin instance shares the manager created by the latest initialize call;
     * it stays null until then.
     */
    private static FirebaseManager manager;

    @Override
    public void initialize(MainActivity activity) {
        super.initialize(activity);

        AppConfig config = AppConfig.getInstance(activity);
        // When the flag is false the manager never obtains the analytics instance, which is why
        // every command below is gated on isEnabled.
        manager = new FirebaseManager(activity, config.firebaseAnalyticsEnabled);
    }

    @Override
    public boolean shouldOverrideUrlLoading(final Activity activity, Uri uri, JSONObject params) {

        // only handle URLs addressed to this plugin's host.
        if (!"firebaseAnalytics".equals(uri.getHost())) {
            // Returning false leaves URLs for other hosts to other handlers.
            return false;
        }

        // check that the plugin is enabled from config
        if (!manager.isEnabled()) {
            Log.e(logTag, "shouldOverrideUrlLoading: Firebase Analytics plugin disabled.");
            // The URL is still consumed; no further manager call follows because the analytics
            // object is absent when disabled.
            return true;
        }

        if ("/event/collection".equals(uri.getPath())) {

            // A missing enabled key turns collection on.
            manager.setCollectionEnabled(params.optBoolean("enabled", true));

        } else if ("/event/setUser".equals(uri.getPath())) {

            String userID = params.optString("ID");
            // optString yields an empty string for a missing ID, so no user ID is set in that
            // case.
            if (!TextUtils.isEmpty(userID)) {
                manager.setUserId(userID);
            }

        } else if ("/event/setUserProperty".equals(uri.getPath())) {

            String key = params.optString("key");
            String value = params.optString("value");

            // Only the key must be non-empty; an empty value is passed through.
            if (!TextUtils.isEmpty(key)) {
                manager.setUserProperty(key, value);
            }

        } else if ("/event/defaultEventParameters".equals(uri.getPath())) {

            String encodedDefaultEventParams = params.optString("data");
            encodedDefaultEventParams = Uri.decode(encodedDefaultEventParams);

            // Empty data clears the defaults by passing null, whereas an empty JSON object below
            // leaves the previous defaults in place.
            if (TextUtils.isEmpty(encodedDefaultEventParams)) {
                manager.setDefaultEventParameters(null);
                // Successfully handled. we are done.
                return true;
            }

            // Parse the default event params
            try {
                Bundle parsedParams = JsonUtils.toBundle(new JSONObject(encodedDefaultEventParams));
                if (!parsedParams.isEmpty()) {
                    manager.setDefaultEventParameters(parsedParams);
                }
            } catch (JSONException ex) {
                // Malformed JSON is only logged and the defaults stay unchanged.
                Log.d(logTag, "Failed to convert string to JSONObject: " + encodedDefaultEventParams, ex);
            }

        } else if ("/event/logEvent".equals(uri.getPath())) {

            String encodedEvent = params.optString("event");
            encodedEvent = Uri.decode(encodedEvent);

            if (TextUtils.isEmpty(encodedEvent)) {
                Log.d(logTag, "Event name is empty, not logging");
                return true;
            }

            String encodedParams = params.optString("data");
            encodedParams = Uri.decode(encodedParams);

            // An empty string or a literal {} skips parsing and logs the event without parameters.
            if (TextUtils.isEmpty(encodedParams) || encodedParams.equals("{}")) {
                manager.logEvent(encodedEvent, null);
                return true;
            }

            // Parse the event params as json object
            try {

                Bundle bundle = JsonUtils.toBundle(new JSONObject(encodedParams));

                if (bundle.isEmpty()) {
                    manager.logEvent(encodedEvent, null);
                    return true;
                }

                manager.logEvent(encodedEvent, bundle);

            } catch (JSONException ex) {

                Log.d(logTag, "Failed to convert string to JSONObject: " + encodedParams, ex);
                // A parse failure still records the event, just without parameters.
                manager.logEvent(encodedEvent, null);

            }

        } else if ("/event/logScreen".equals(uri.getPath())) {

            String screenName = params.optString("screen");
            if (!TextUtils.isEmpty(screenName)) {
                manager.logScreen(screenName);
            }

        } else if ("/event/viewItem".equals(uri.getPath())) {

            String itemString = Uri.decode(params.optString("data"));
            String currency = params.optString("currency");
            // A missing or non-numeric price becomes 0; the currency is not URL-decoded, unlike
            // the item data.
            double price = JsonUtils.parseDouble(params, "price");

            if (!TextUtils.isEmpty(itemString)) {
                // fromJson returns null for malformed item JSON, in which case viewItem logs
                // currency and value without an items array.
                manager.viewItem(FirebaseManager.AnalyticsItem.fromJson(itemString), currency, price);
            }

        } else if ("/event/addToWishlist".equals(uri.getPath())) {

            String itemString = Uri.decode(params.optString("data"));
            String currency = params.optString("currency");
            double price = JsonUtils.parseDouble(params, "price");
            // A missing quantity becomes 0, and the manager logs price times quantity as the
            // value, so price 10 with quantity 3 gives 30 but no quantity gives 0.
            int quantity = JsonUtils.parseInt(params, "quantity");

            if (!TextUtils.isEmpty(itemString)) {
                // A null item from malformed JSON makes logItemEvent return without logging
                // anything.
                manager.addToWishlist(FirebaseManager.AnalyticsItem.fromJson(itemString), currency, price, quantity);
            }

        } else if ("/event/addToCart".equals(uri.getPath())) {

            String itemString = Uri.decode(params.optString("data"));
            String currency = params.optString("currency");
            double price = JsonUtils.parseDouble(params, "price");
            int quantity = JsonUtils.parseInt(params, "quantity");

            if (!TextUtils.isEmpty(itemString)) {
                manager.addToCart(FirebaseManager.AnalyticsItem.fromJson(itemString), currency, price, quantity);
            }

        } else if ("/event/removeFromCart".equals(uri.getPath())) {

            String itemString = Uri.decode(params.optString("data"));
            String currency = params.optString("currency");
            double price = JsonUtils.parseDouble(params, "price");
            int quantity = JsonUtils.parseInt(params, "quantity");

            if (!TextUtils.isEmpty(itemString)) {
                manager.removeFromCart(FirebaseManager.AnalyticsItem.fromJson(itemString), currency, price, quantity);
            }

        } else if ("/setConsent".equals(uri.getPath())) {

            // The whole params object is passed; only consent keys present in it are changed.
            manager.setConsent(params);
        }
        // every path under this host is consumed, known or not
        return true;
    }
}
