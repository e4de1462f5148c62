/*
 * Runs the whole app once on Robolectric with a Play services token and a store that lists version
 * 9.9. It waits for the token and the data clearing, then prints the start URL, user agent, bridge
 * token and which clear calls happened.
 */
package com.torraren.safex.andfcmpush;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.webkit.WebView;

import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** The start (README): runs the app on Robolectric with the stand-ins and prints its screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Same Firebase setup as MainActivityTest's per-test step; it is needed before the
        // activity starts.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
        PlayServicesStub.install(app);
        // 9.9 is newer than the app's own version, so the run should show the WebView data
        // cleared.
        try (StoreStub store = new StoreStub(app.getPackageName(), "9.9")) {
            System.setProperty("market.url", store.url());
            MainActivity activity = Robolectric.setupActivity(MainActivity.class);
            WebView webView = activity.findViewById(R.id.main_webView);
            ShadowWebView screen = shadowOf(webView);
            JsBridge bridge = (JsBridge) screen.getJavascriptInterface(JsBridge.Companion.getNAME());
            // Both the token and the clearing happen in the background. The wait gives up after
            // about five seconds, and the prints then show whatever state was reached.
            MainActivityTest.idleUntil(() -> !bridge.getAppToken().isEmpty() && screen.wasClearCacheCalled());
            System.out.println("URL: " + screen.getLastLoadedUrl());
            System.out.println("User agent: " + webView.getSettings().getUserAgentString());
            System.out.println("HybridApp: " + bridge.getClass().getName() + ", getAppToken() = " + bridge.getAppToken());
            System.out.println("Store version 9.9 > 1.0, cleared cache/history/form data: " + screen.wasClearCacheCalled()
                    + "/" + screen.wasClearHistoryCalled() + "/" + screen.wasClearFormDataCalled());
        }
    }
}
