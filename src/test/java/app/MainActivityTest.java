package app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

/**
 * Each job of the Firebase Analytics plugin, through the URLs that MainActivity's web view hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String host = "app://firebaseAnalytics";
    /**
     * Encoded once, so the braces, quotes and commas stay one query value, which the expectations
     * show as the single entry of items.
     */
    private static final String item = Uri.encode("{\"item_id\":\"sku1\",\"item_name\":\"Shirt\",\"price\":9.5}");

    private WebView webView;

    @Before
    public void start() {
        webView = startActivity();
        // the analytics instance outlives a test: undo what another test may have left
        call("/event/collection?enabled=true");
        // An empty data value clears the default parameters, as
        // defaultEventParametersAreMergedUntilCleared shows by expecting setDefaultEventParameters
        // null.
        call("/event/defaultEventParameters?data=");
        // Cleared last, so the two reset calls above never show up in analytics().
        ShadowLog.clear();
    }

    private static WebView startActivity() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setContentView made the web view the only child of the content frame, so child 0 is that
        // web view.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static boolean open(WebView view, String url) {
        // Goes through the client MainActivity installed, as a real navigation would, and returns
        // whether a plugin consumed the URL.
        return Shadows.shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private boolean call(String pathAndQuery) {
        return open(webView, host + pathAndQuery);
    }

    private static List<String> analytics() {
        List<String> lines = new ArrayList<>();
        // Only lines under the analytics tag count here. The plugin's own tag is counted
        // separately in disabledPluginConsumesUrlsAndLogsNothing.
        for (ShadowLog.LogItem line : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
            lines.add(line.msg);
        }
        return lines;
    }

    @Test
    public void startLoadsInitialUrl() {
        assertEquals("https://example.com/", Shadows.shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void collectionOffDropsEventsAndMissingEnabledTurnsItOn() {
        assertTrue(call("/event/collection?enabled=false"));
        call("/event/logScreen?screen=Home");
        // With enabled missing, collection turns back on. The logScreen call made between the two
        // produced no line because events are dropped while collection is off.
        assertTrue(call("/event/collection"));
        assertEquals(Arrays.asList("setAnalyticsCollectionEnabled false", "setAnalyticsCollectionEnabled true"),
                analytics());
    }

    @Test
    public void setsUserId() {
        assertTrue(call("/event/setUser?ID=u42"));
        assertEquals(Arrays.asList("setUserId u42"), analytics());
    }

    @Test
    public void setsUserProperty() {
        assertTrue(call("/event/setUserProperty?key=plan&value=gold"));
        assertEquals(Arrays.asList("setUserProperty plan=gold"), analytics());
    }

    @Test
    public void defaultEventParametersAreMergedUntilCleared() {
        call("/event/defaultEventParameters?data=" + Uri.encode("{\"source\":\"web\"}"));
        call("/event/logEvent?event=signup");
        call("/event/defaultEventParameters?data=");
        call("/event/logEvent?event=signup");
        // After clearing, an event carries only its own parameters, none here, hence {}.
        assertEquals(Arrays.asList("setDefaultEventParameters {source=web}", "logEvent signup {source=web}",
                "setDefaultEventParameters null", "logEvent signup {}"), analytics());
    }

    @Test
    public void logsCustomEventWithNestedData() {
        String data = "{\"plan\":\"gold\",\"seats\":3,\"trial\":true,\"owner\":{\"id\":\"u42\"},"
                + "\"carts\":[{\"id\":\"a\"},{\"id\":\"b\"}]}";
        assertTrue(call("/event/logEvent?event=signup&data=" + Uri.encode(data)));
        // Nested objects print as maps and arrays as lists, with keys sorted, which is why carts
        // comes first and trial last.
        assertEquals(Arrays.asList("logEvent signup {carts=[{id=a}, {id=b}], owner={id=u42}, plan=gold, seats=3, trial=true}"),
                analytics());
    }

    @Test
    public void logsScreenView() {
        assertTrue(call("/event/logScreen?screen=Home"));
        // The URL names only the screen; screen_class comes from the activity the web view lives
        // in.
        assertEquals(Arrays.asList("logEvent screen_view {screen_class=MainActivity, screen_name=Home}"), analytics());
    }

    @Test
    public void logsViewItem() {
        assertTrue(call("/event/viewItem?data=" + item + "&currency=EUR&price=9.5"));
        // With no quantity given, value equals the price, 9.5, and no quantity is added to the
        // item.
        assertEquals(Arrays.asList("logEvent view_item {currency=EUR, items=[{item_id=sku1, item_name=Shirt, price=9.5}], value=9.5}"),
                analytics());
    }

    @Test
    public void itemEventsValuePriceTimesQuantity() {
        call("/event/addToWishlist?data=" + item + "&currency=EUR&price=9.5&quantity=2");
        call("/event/addToCart?data=" + item + "&currency=EUR&price=9.5&quantity=2");
        call("/event/removeFromCart?data=" + item + "&currency=EUR&price=9.5&quantity=2");
        // value is price times quantity, 9.5 × 2 = 19.0, printed as a double, and the quantity is
        // also copied into the item.
        String params = " {currency=EUR, items=[{item_id=sku1, item_name=Shirt, price=9.5, quantity=2}], value=19.0}";
        assertEquals(Arrays.asList("logEvent add_to_wishlist" + params, "logEvent add_to_cart" + params,
                "logEvent remove_from_cart" + params), analytics());
    }

    @Test
    public void setsOnlyTheConsentGiven() {
        assertTrue(call("/setConsent?analyticsStorage=true&adStorage=false"));
        // Only the two given types appear, in enum order; the other consent types stay unset.
        assertEquals(Arrays.asList("setConsent {AD_STORAGE=DENIED, ANALYTICS_STORAGE=GRANTED}"), analytics());
    }

    @Test
    public void disabledPluginConsumesUrlsAndLogsNothing() {
        AppConfig config = AppConfig.getInstance(webView.getContext());
        // The shared config is changed before a second activity starts. It is restored in finally
        // so that later tests see analytics on again.
        config.firebaseAnalyticsEnabled = false;
        try {
            // The new activity reads the flag during setup, yet its plugin still consumes URLs for
            // its host.
            assertTrue(open(startActivity(), host + "/event/logScreen?screen=Home"));
        } finally {
            config.firebaseAnalyticsEnabled = true;
        }
        // Exactly one line comes under the plugin's tag and none under the analytics tag.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalyticsPlugin").size());
        assertTrue(analytics().isEmpty());
    }

    @Test
    public void otherHostsAreLoadedByTheWebView() {
        // No plugin claims this host, so false lets the web view load the page itself.
        assertFalse(open(webView, "https://example.com/page"));
    }

    @Test
    public void emptyValuesAreIgnored() {
        // Each URL is still consumed, but with a required value empty nothing reaches the
        // analytics log.
        assertTrue(call("/event/logEvent?event=&data=" + Uri.encode("{\"plan\":\"gold\"}")));
        assertTrue(call("/event/setUser?ID="));
        assertTrue(call("/event/setUserProperty?key=&value=gold"));
        assertTrue(call("/event/logScreen?screen="));
        assertTrue(call("/event/viewItem?data=&currency=EUR&price=9.5"));
        assertTrue(analytics().isEmpty());
    }

    @Test
    public void badJsonInData() {
        call("/event/defaultEventParameters?data=" + Uri.encode("{source"));
        call("/event/logEvent?event=signup&data=" + Uri.encode("{plan"));
        call("/event/addToCart?data=" + Uri.encode("{item") + "&currency=EUR&price=9.5&quantity=2");
        // Bad JSON sets no defaults and drops the addToCart event, but logEvent still logs signup
        // with no parameters.
        assertEquals(Arrays.asList("logEvent signup {}"), analytics());
    }
}
