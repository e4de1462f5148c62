/*
 * Robolectric tests for MainActivity's WebView screen. They cover the start page and JavaScript
 * bridge, the Firebase token given to the bridge, clearing WebView data when the store lists a
 * newer version, and routing URLs to the WebView, outside apps or the store. They also cover popup
 * windows, the back key and geolocation prompts. Firebase is initialised before each test and
 * "market.url" is cleared after it. Background work is awaited by idling the main looper or
 * joining the check's thread.
 */
package com.torraren.safex.andfcmpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.provider.FirebaseInitProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private MainActivity activity;
    private WebView webView;

    @Before
    public void initFirebase() {
        // Runs Firebase's init provider as the system does at app start, so Firebase calls made by
        // the activity find an initialised app.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, app.getPackageName() + ".firebaseinitprovider");
    }

    @After
    public void resetStore() {
        // Without this, a store address from one test would leak into the next, since system
        // properties outlive the test.
        System.clearProperty("market.url");
    }

    private ShadowWebView start() {
        // setupActivity drives the full create-start-resume lifecycle before the WebView is looked
        // up.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.main_webView);
        return shadowOf(webView);
    }

    private static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        // Idling lets work posted by the button's listener run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls at most 100 times with 50 ms sleeps, about five seconds; it returns quietly on
        // timeout and leaves the failure to the caller's assertion.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void startOpensServicePageWithBridge() {
        ShadowWebView screen = start();

        assertEquals("https://www.service.example", screen.getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getJavaScriptCanOpenWindowsAutomatically());
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" isAndroid"));
        assertTrue(screen.getJavascriptInterface("HybridApp") instanceof JsBridge);
    }

    @Test
    public void startStoresFirebaseTokenForTheBridge() throws Exception {
        // Installed before the activity starts so its token request finds the package and gets an
        // answer.
        PlayServicesStub.install(app);
        JsBridge bridge = (JsBridge) start().getJavascriptInterface("HybridApp");
        // The token arrives asynchronously, so the test waits until the bridge reports a non-empty
        // one.
        idleUntil(() -> !bridge.getAppToken().isEmpty());

        String id = FirebaseInstanceId.getInstance().getId();
        // PlayServicesStub.token joins instance id and sender id with a colon, so this is the
        // token issued for this app.
        assertEquals(PlayServicesStub.token(app.getString(R.string.gcm_defaultSenderId), id), bridge.getAppToken());
    }

    private ShadowWebView startWithStore(String storePackage, String version) throws Exception {
        // A cookie set beforehand lets the tests see whether cookies were cleared.
        CookieManager.getInstance().setCookie("https://www.service.example", "session=1");
        try (StoreStub store = new StoreStub(storePackage, version)) {
            System.setProperty("market.url", store.url());
            // Only create runs here; the store check it starts works on its own thread, which is
            // awaited below.
            activity = Robolectric.buildActivity(MainActivity.class).create().get();
            webView = activity.findViewById(R.id.main_webView);
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                // Threads with Java's default "Thread-N" names are joined for up to 5 s each, so
                // the check finishes while the store is still up and before the stub closes.
                if (thread.getName().startsWith("Thread-")) {
                    thread.join(5000);
                }
            }
            return shadowOf(webView);
        }
    }

    @Test
    public void newerStoreVersionClearsWebViewData() throws Exception {
        // The store lists 1.1 for this app's package, a newer version, so cache, history, form
        // data and cookies should go.
        ShadowWebView screen = startWithStore(app.getPackageName(), "1.1");
        // the check's thread has ended; WebView and cookies wait for the main thread
        assertFalse(screen.wasClearCacheCalled() || !CookieManager.getInstance().hasCookies());
        // Runs the clearing work that the check posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.wasClearCacheCalled() && screen.wasClearHistoryCalled() && screen.wasClearFormDataCalled());
        assertFalse(CookieManager.getInstance().hasCookies());
    }

    @Test
    public void sameOrUnknownStoreVersionClearsNothing() throws Exception {
        // On the first pass the store shows the same 1.0. On the second it knows only "other.app"
        // and answers 404, so the checker yields null.
        for (String storePackage : new String[] {app.getPackageName(), "other.app"}) {
            ShadowWebView screen = startWithStore(storePackage, "1.0");
            shadowOf(Looper.getMainLooper()).idle();

            assertFalse(screen.wasClearCacheCalled() || screen.wasClearHistoryCalled() || screen.wasClearFormDataCalled());
            assertTrue(CookieManager.getInstance().hasCookies());
            assertFalse(activity.isFinishing());
        }
    }

    @Test
    public void webLinksLoadInWebViewAndPartnerOpensOutside() {
        WebViewClient client = start().getWebViewClient();

        // Service-site links return true after being loaded into the same WebView.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.service.example/a"));
        assertEquals("https://www.service.example/a", shadowOf(webView).getLastLoadedUrl());
        // A partner link is also handled: it goes to an outside activity as a VIEW intent, and the
        // WebView's last URL is that link too.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app.partner.example/pay"));
        assertEquals("https://app.partner.example/pay", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("https://app.partner.example/pay", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void missingAppOffersStoreInstallOrCancels() {
        WebViewClient client = start().getWebViewClient();
        ComponentName store = new ComponentName("com.android.vending", "Store");
        // Registers a store activity for market: links. checkActivities(true) makes starting an
        // intent with no matching activity throw, as happens for the uninstalled card app.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        shadowOf(app).checkActivities(true);

        // The target package is not installed, so a dialog offers the store; its positive button
        // opens the store details for com.card.app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent://pay#Intent;scheme=card;package=com.card.app;end"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.card.app", shadowOf(app).getNextStartedActivity().getDataString());
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("결제를 취소 하셨습니다.", ShadowToast.getTextOfLatestToast());

        // Without a scheme, the package is still taken from the intent URL.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;package=com.other.card;end"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.other.card", shadowOf(app).getNextStartedActivity().getDataString());
        // With no package, the positive button still starts some activity; only that is checked.
        assertTrue(client.shouldOverrideUrlLoading(webView, "intent:#Intent;end"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertNotNull(shadowOf(app).getNextStartedActivity());

        // Nothing handles this scheme, so it is sent to a store search for
        // net.nshc.droidxantivirus.
        assertTrue(client.shouldOverrideUrlLoading(webView, "droidxantivirusweb://scan"));
        assertEquals("market://search?q=net.nshc.droidxantivirus", shadowOf(app).getNextStartedActivity().getDataString());
    }

    @Test
    public void missingIspAppLeadsToIspDownloadPage() {
        WebViewClient client = start().getWebViewClient();
        shadowOf(app).checkActivities(true);

        // Unlike the other app links this returns false. The dialog's positive button loads the
        // ISP download page in the WebView and finishes the activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "ispmobile://"));
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp", shadowOf(webView).getLastLoadedUrl());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void popupsAndBack() {
        WebChromeClient chrome = start().getWebChromeClient();
        // The transport is how onCreateWindow hands the new popup WebView back through the
        // message.
        WebView.WebViewTransport transport = webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);

        // Popups are added as children of the main WebView. Focus requests leave the count
        // unchanged, and onCloseWindow removes the child.
        assertTrue(chrome.onCreateWindow(webView, false, true, message));
        assertEquals(1, webView.getChildCount());
        assertSame(webView.getChildAt(0), transport.getWebView());
        chrome.onRequestFocus(transport.getWebView());
        chrome.onRequestFocus(webView);
        assertEquals(1, webView.getChildCount());
        chrome.onCloseWindow(transport.getWebView());
        assertEquals(0, webView.getChildCount());

        chrome.onCreateWindow(webView, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, webView.new WebViewTransport()));
        // Back closes an open popup first, then goes back in history when possible, and finishes
        // the activity only when neither applies.
        activity.onBackPressed();
        assertEquals(0, webView.getChildCount());
        shadowOf(webView).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        shadowOf(webView).setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void geolocationGrantedAtOnceOrAfterPermission() {
        WebChromeClient chrome = start().getWebChromeClient();
        List<String> granted = new ArrayList<>();

        // Without the location permission the callback waits: the activity requests it with code
        // 1000 and answers the origin only once the result grants it.
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", (origin, allow, retain) -> granted.add(origin + allow));
        assertTrue(granted.isEmpty());
        assertEquals(1000, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1000, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("https://a.exampletrue", granted.get(0));

        // With the permission already held, the callback is answered at once; each entry reads
        // origin followed by the allow flag.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", (origin, allow, retain) -> granted.add(origin + allow));
        assertEquals("https://b.exampletrue", granted.get(1));
    }

    @Test
    public void webViewActivityHoldsItsWebView() {
        WebViewActivity screen = Robolectric.setupActivity(WebViewActivity.class);

        assertNotNull(screen.<WebView>findViewById(R.id.webview));
    }
}
