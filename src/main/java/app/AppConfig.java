/*
 * Parses appConfig.json from the assets on the first getInstance call and returns that one shared
 * instance afterwards. A missing file or bad JSON throws IllegalStateException and leaves no
 * instance, so the next call tries again. The fields are public and writable, so a change made
 * through one caller is seen by every later caller.
 */
package app;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's settings, read once from the settings file that ships in the assets.
 */
public class AppConfig {

    private static final String configFile = "appConfig.json";
    private static AppConfig instance;

    public boolean firebaseAnalyticsEnabled;
    public String initialUrl;

    private AppConfig(JSONObject json) {
        // Missing keys give false and an empty string rather than failing.
        firebaseAnalyticsEnabled = json.optBoolean("firebaseAnalyticsEnabled");
        initialUrl = json.optString("initialUrl");
    }

    public static synchronized AppConfig getInstance(Context context) {
        if (instance == null) {
            try (InputStream in = context.getAssets().open(configFile)) {
                // The \A delimiter makes Scanner return the whole stream as a single token.
                instance = new AppConfig(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
            } catch (IOException | JSONException ex) {
                throw new IllegalStateException("Cannot read " + configFile, ex);
            }
        }
        return instance;
    }
}
