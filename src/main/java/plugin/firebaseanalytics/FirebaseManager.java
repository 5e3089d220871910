package plugin.firebaseanalytics;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.EnumMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps one FirebaseAnalytics instance, which exists only when enabled is true. Every method
 * except isEnabled and getLogTag uses it, so callers must check isEnabled first.
 */
public class FirebaseManager {

    private static final String logTag = "co.vellador.android.plugins.firebaseanalytics.FirebaseManager";
    private boolean enabled;

    private FirebaseAnalytics analytics;

    public FirebaseManager(Context activity, boolean enabled) {
        this.enabled = enabled;

        if (enabled) {
            analytics = FirebaseAnalytics.getInstance(activity);
        }
    }

    /**
     * Exposed so the static nested AnalyticsItem can log under the same tag.
     */
    public static String getLogTag() {
        return logTag;
    }

    /**
     * Log ecommerce add_to_cart event
     */
    public void addToCart(AnalyticsItem item, String currency, double price, int quantity) {
        logItemEvent("add_to_cart", item, currency, price, quantity);
    }

    /**
     * Log ecommerce add_to_wishlist event
     */
    public void addToWishlist(AnalyticsItem item, String currency, double price, int quantity) {
        logItemEvent("add_to_wishlist", item, currency, price, quantity);
    }

    /*
     Returns if the plugin is enabled in the configuration settings
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Log a ecommerce view_item event
     *
     * @param item Analytics item, only 1 item supported
     * @param currency The currency of the amount
     * @param value The price of the item
     */
    public void viewItem(AnalyticsItem item, String currency, double value) {
        // Unlike logItemEvent, the value is logged as given with no quantity, and a null item
        // still logs the event.
        Bundle params = new Bundle();

        // NOTE: only one item is logged.
        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        params.putDouble(FirebaseAnalytics.Param.VALUE, value);

        if (item != null) {
            params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{item.toBundle()});
        }

        analytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params);

    }

    /**
     * Log a firebase event with optional parameters.
     *
     * @param eventName  Name of the event to track
     * @param parsedParams  Optional parameters bundle
     */
    public void logEvent(String eventName, Bundle parsedParams) {

        // Log the event
        analytics.logEvent(eventName, parsedParams);
        Log.d(logTag, "firebase log event = " + eventName);
    }

    /**
     * Log ecommerce remove_from_cart event
     *
     * @param item Analytics item
     * @param currency The currency of the amount
     * @param price The price of the item
     * @param quantity The number of items
     */
    public void removeFromCart(AnalyticsItem item, String currency, double price, int quantity) {
        logItemEvent("remove_from_cart", item, currency, price, quantity);
    }

    /**
     * Log screen event
     *
     * @param screenName The name of the screen
     */
    public void logScreen(String screenName) {
        Bundle params = new Bundle();
        params.putString("screen_name", screenName);
        // The screen class is always "MainActivity", whatever the screen name.
        params.putString("screen_class", "MainActivity");
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, params);
        Log.d(logTag, "firebase log screen = " + screenName);
    }

    /**
     * Enable/Disable firebase event collection
     * @param enabled Enable or disable collection
     */
    public void setCollectionEnabled(boolean enabled) {
        // This toggles collection at runtime and is separate from the configured enabled flag.
        analytics.setAnalyticsCollectionEnabled(enabled);
        Log.d(logTag, "firebase collection enabled = " + enabled);
    }

    public void setConsent(JSONObject params) {
        // Only consent types present in params are put in the map. A present key whose value is
        // not true or "true" maps to DENIED.
        Map<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentSettings = new EnumMap<>(FirebaseAnalytics.ConsentType.class);
        if (params.has("analyticsStorage")) {
            if (params.optBoolean("analyticsStorage")) {
                consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                        FirebaseAnalytics.ConsentStatus.GRANTED);
            } else {
                consentSettings.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE,
                        FirebaseAnalytics.ConsentStatus.DENIED);
            }
        }
        if (params.has("adStorage")) {
            if (params.optBoolean("adStorage")) {
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                        FirebaseAnalytics.ConsentStatus.GRANTED);
            } else {
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_STORAGE,
                        FirebaseAnalytics.ConsentStatus.DENIED);
            }
        }
        if (params.has("adUserData")) {
            if (params.optBoolean("adUserData")) {
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                        FirebaseAnalytics.ConsentStatus.GRANTED);
            } else {
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_USER_DATA,
                        FirebaseAnalytics.ConsentStatus.DENIED);
            }
        }
        if (params.has("adPersonalization")) {
            if (params.optBoolean("adPersonalization")) {
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                        FirebaseAnalytics.ConsentStatus.GRANTED);
            } else {
                consentSettings.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION,
                        FirebaseAnalytics.ConsentStatus.DENIED);
            }
        }

        analytics.setConsent(consentSettings);
    }

    /**
     * Default params added to all logged events.
     *
     * @param parsedParams Default bundle parameters to add
     */
    public void setDefaultEventParameters(Bundle parsedParams) {
        // The plugin passes null here when its data is empty.
        analytics.setDefaultEventParameters(parsedParams);
    }

    /**
     * Set user id
     * @param id User ID
     */
    public void setUserId(String id) {
        analytics.setUserId(id);
        Log.d(logTag, "firebase user ID = " + id);
    }

    /**
     * Set user property
     * @param key   Name of the property
     * @param value Value of the property
     */
    public void setUserProperty(String key, String value) {
        analytics.setUserProperty(key, value);
    }

    /**
     * Log an ecommerce event for 1 item.
     *
     * @param event Event name
     * @param item Analytics item
     * @param currency Event currency
     * @param price Event amount
     * @param quantity Number of items
     */
    public void logItemEvent(String event, AnalyticsItem item, String currency, double price, int quantity) {
        // A null item, for example from a failed fromJson parse, means no event is logged at all.
        if (item == null) {
            return;
        }

        // convert item to a bundle
        Bundle itemBundle = item.toBundle();
        // Quantity goes into the item bundle as a long, and it is also used for the total below.
        itemBundle.putLong(FirebaseAnalytics.Param.QUANTITY, quantity);

        // create params
        Bundle params = new Bundle();

        params.putString(FirebaseAnalytics.Param.CURRENCY, currency);
        // VALUE is the line total, not the unit price: price 2.5 with quantity 4 gives 10.0.
        params.putDouble(FirebaseAnalytics.Param.VALUE, price * quantity);
        params.putParcelableArray(FirebaseAnalytics.Param.ITEMS, new Parcelable[]{itemBundle});

        // log event.
        analytics.logEvent(event, params);
    }

    /**
     * One ecommerce item. Empty string fields and a NaN price are left out of its bundle.
     */
    public static class AnalyticsItem {
        String itemId;
        String itemName;
        String category;
        String variant;
        String brand;
        String listName;
        String listId;
        double price;

        /**
         * @param jsonData JSON string of the item
         * @return The item, or null if the string cannot be parsed
         */
        public static AnalyticsItem fromJson(String jsonData) {

            // Missing string fields become "" through optString and are then omitted by toBundle.
            // A missing or non-numeric price becomes 0, which toBundle still writes.
            try {
                JSONObject object = new JSONObject(jsonData);

                AnalyticsItem item = new AnalyticsItem();
                item.setItemId(object.optString(FirebaseAnalytics.Param.ITEM_ID));
                item.setItemName(object.optString(FirebaseAnalytics.Param.ITEM_NAME));
                item.setCategory(object.optString(FirebaseAnalytics.Param.ITEM_CATEGORY));
                item.setVariant(object.optString(FirebaseAnalytics.Param.ITEM_VARIANT));
                item.setBrand(object.optString(FirebaseAnalytics.Param.ITEM_BRAND));
                item.setListName(object.optString(FirebaseAnalytics.Param.ITEM_LIST_NAME));
                item.setListId(object.optString(FirebaseAnalytics.Param.ITEM_LIST_ID));
                item.setPrice(object.optDouble(FirebaseAnalytics.Param.PRICE, 0));

                return item;
            } catch (JSONException e) {
                Log.e(FirebaseManager.getLogTag(),"Could not parse AnalyticsItem from string", e);
            }

            return null;
        }

        public void setBrand(String brand) {
            this.brand = brand;
        }

        public void setCategory(String category) {
            this.category = category;
        }

        public void setItemId(String itemId) {
            this.itemId = itemId;
        }

        public void setListId(String listId) {
            this.listId = listId;
        }

        public void setListName(String listName) {
            this.listName = listName;
        }

        public void setItemName(String productName) {
            this.itemName = productName;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public void setVariant(String variant) {
            this.variant = variant;
        }

        public Bundle toBundle() {
            Bundle b = new Bundle();

            if (!TextUtils.isEmpty(itemId)) {
                b.putString(FirebaseAnalytics.Param.ITEM_ID, itemId);
            }

            if (!TextUtils.isEmpty(itemName)) {
                b.putString(FirebaseAnalytics.Param.ITEM_NAME, itemName);
            }

            if (!TextUtils.isEmpty(category)) {
                b.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
            }
            if (!TextUtils.isEmpty(variant)) {
                b.putString(FirebaseAnalytics.Param.ITEM_VARIANT, variant);
            }

            if (!TextUtils.isEmpty(brand)) {
                b.putString(FirebaseAnalytics.Param.ITEM_BRAND, brand);
            }
            if (!TextUtils.isEmpty(listName)) {
                b.putString(FirebaseAnalytics.Param.ITEM_LIST_NAME, listName);
            }
            if (!TextUtils.isEmpty(listId)) {
                b.putString(FirebaseAnalytics.Param.ITEM_LIST_ID, listId);
            }
            // Only NaN is skipped, so a price of 0 is always written. NaN can still arrive from a
            // JSON string "NaN" or from setPrice.
            if (!Double.isNaN(price)) {
                b.putDouble(FirebaseAnalytics.Param.PRICE, price);
            }


            return b;
        }
    }
}
