/*
 * Converts values from URL parameter JSON into the types the analytics calls take: lenient number
 * readers that fall back to 0, and a recursive conversion of a JSON object into a Bundle.
 */
package plugin.firebaseanalytics;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract only so it cannot be instantiated; all members are static.
 */
abstract class JsonUtils {
    private static final String logTag = "Utils";

    /**
     * Parses a json value using {@link Double#parseDouble(String)}.
     * Returns 0 if the value is missing or an invalid string.
     */
    public static double parseDouble(JSONObject json, String key) {

        if (json == null) {
            return 0;
        }

        // optString accepts both JSON numbers and numeric strings, so 12.5 and "12.5" both parse
        // to 12.5; a missing key gives an empty string and thus 0.
        String strValue = json.optString(key);

        if (TextUtils.isEmpty(strValue)) {
            return 0;
        }

        try {
            return Double.parseDouble(strValue);
        } catch (NumberFormatException e) {
            // An unparseable value such as "abc" is logged and falls through to 0.
            Log.e(logTag, "Invalid " + key + " : " + strValue, e);
        }

        return 0;
    }

    /**
     * Parses a json value using {@link Integer#parseInt(String)}.
     * Returns 0 if the value is missing or an invalid string.
     */
    public static int parseInt(JSONObject json, String key) {

        if (json == null) {
            return 0;
        }

        String strValue = json.optString(key);

        if (TextUtils.isEmpty(strValue)) {
            return 0;
        }

        try {
            // A decimal such as "2.5" is rejected here and yields 0, not 2.
            return Integer.parseInt(strValue);
        } catch (NumberFormatException e) {
            Log.e(logTag, "Invalid " + key + " : " + strValue, e);
        }

        return 0;
    }

    private static ArrayList<Bundle> toList(JSONArray array) throws JSONException {
        ArrayList<Bundle> result = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            // Elements that are not objects are dropped, so [1, {"a": 2}] becomes a list of one
            // Bundle.
            if (value instanceof JSONObject) {
                result.add(toBundle((JSONObject) value));
            }
        }
        return result;
    }

    public static Bundle toBundle(JSONObject object) throws JSONException {
        Bundle bundle = new Bundle();
        Iterator<String> iter = object.keys();
        while (iter.hasNext()) {
            String key = iter.next();
            Object value = object.get(key);
            // JSON null becomes a null string entry so the key is kept.
            if (value == JSONObject.NULL) {
                bundle.putString(key, null);
            } else if (value instanceof JSONObject) {
                bundle.putBundle(key, toBundle((JSONObject) value));
            } else if (value instanceof JSONArray) {
                bundle.putParcelableArrayList(key, toList((JSONArray) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                // Integers are widened to long, so {"n": 5} stores 5 as a long rather than an int.
                bundle.putLong(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Number) {
                // Other number types are stored as doubles.
                bundle.putDouble(key, ((Number) value).doubleValue());
            } else {
                // put a string for anything else
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }
}
