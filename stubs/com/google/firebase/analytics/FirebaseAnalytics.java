// Stand-in for the Firebase Analytics SDK, which no package registry reachable here serves.
// It keeps the analytics state and writes each call to logcat instead of sending it anywhere.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public final class FirebaseAnalytics {

    private static final String logTag = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private boolean collectionEnabled = true;
    private Bundle defaultEventParameters;
    private String userId;
    private final Map<String, String> userProperties = new HashMap<>();
    private final Map<ConsentType, ConsentStatus> consent = new EnumMap<>(ConsentType.class);

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    /**
     * Writes the event with its parameters, the default ones merged in; dropped while collection is off.
     */
    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        Bundle merged = new Bundle();
        if (defaultEventParameters != null) {
            merged.putAll(defaultEventParameters);
        }
        if (params != null) {
            merged.putAll(params);
        }
        // This stub only writes the event to logcat, whereas the real SDK queues it for sending to
        // Analytics and prints no such line.
        Log.i(logTag, "logEvent " + name + " " + format(merged));
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
        Log.i(logTag, "setAnalyticsCollectionEnabled " + enabled);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
        Log.i(logTag, "setConsent " + consentSettings);
    }

    public void setDefaultEventParameters(Bundle params) {
        defaultEventParameters = params;
        Log.i(logTag, "setDefaultEventParameters " + format(params));
    }

    public void setUserId(String id) {
        userId = id;
        Log.i(logTag, "setUserId " + id);
    }

    public void setUserProperty(String name, String value) {
        // This stub stores a null value as a key mapped to null, whereas the real SDK removes the
        // property.
        userProperties.put(name, value);
        Log.i(logTag, "setUserProperty " + name + "=" + value);
    }

    /**
     * Writes a Bundle key by key, in key order, and arrays and lists item by item.
     */
    private static String format(Object value) {
        if (value instanceof Bundle) {
            Bundle bundle = (Bundle) value;
            StringBuilder text = new StringBuilder("{");
            for (String key : new TreeSet<>(bundle.keySet())) {
                if (text.length() > 1) {
                    text.append(", ");
                }
                text.append(key).append('=').append(format(bundle.get(key)));
            }
            return text.append('}').toString();
        }
        if (value instanceof Object[]) {
            value = Arrays.asList((Object[]) value);
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object item : (List<?>) value) {
                items.add(format(item));
            }
            return items.toString();
        }
        return String.valueOf(value);
    }

    public static class Param {
        public static final String CURRENCY = "currency";
        public static final String ITEM_BRAND = "item_brand";
        public static final String ITEM_CATEGORY = "item_category";
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_LIST_ID = "item_list_id";
        public static final String ITEM_LIST_NAME = "item_list_name";
        public static final String ITEM_NAME = "item_name";
        public static final String ITEM_VARIANT = "item_variant";
        public static final String ITEMS = "items";
        public static final String PRICE = "price";
        public static final String QUANTITY = "quantity";
        public static final String VALUE = "value";
    }

    /**
     * This stub defines only two event names, while the real SDK's Event class has many more, such
     * as ADD_TO_CART.
     */
    public static class Event {
        public static final String SCREEN_VIEW = "screen_view";
        public static final String VIEW_ITEM = "view_item";
    }

    public enum ConsentType {
        AD_PERSONALIZATION, AD_STORAGE, AD_USER_DATA, ANALYTICS_STORAGE
    }

    public enum ConsentStatus {
        DENIED, GRANTED
    }
}
