package com.torraren.safex.andfcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void initFirebase() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.torraren.safex.andfcmpush.firebaseinitprovider");
    }

    @Test
    public void startOpensServicePageWithBridge() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.main_webView);

        assertEquals("https://www.service.example", shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" isAndroid"));
        assertTrue(shadowOf(webView).getJavascriptInterface("HybridApp") instanceof JsBridge);
    }

    @Test
    public void startStoresFirebaseToken() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PlayServicesStub.install(app);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        SharedPreferences prefs = app.getSharedPreferences("pref", Context.MODE_PRIVATE);
        for (int i = 0; i < 100 && !prefs.contains("token"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        String id = FirebaseInstanceId.getInstance().getId();
        assertEquals(PlayServicesStub.token(app.getString(R.string.gcm_defaultSenderId), id), prefs.getString("token", null));
    }
}
