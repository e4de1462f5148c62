/*
 * Hosts a site in a WebView with page-opened popups, custom app-launch links and geolocation
 * prompts, and registers for a push token at startup. onCreate configures the main WebView,
 * attaches the two nested clients and a JavaScript bridge, then clears web data on a background
 * check when the store reports a newer app version. The URL client turns non-web links into
 * intents and, when no app handles them, stores a package in the static packageName and shows the
 * install dialog that reads it back. The chrome client nests popup WebViews inside their opener,
 * and onBackPressed unwinds them before normal history navigation.
 */
package com.torraren.safex.andfcmpush;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.net.URISyntaxException;

public class MainActivity extends AppCompatActivity {

    /**
     * Root WebView; popup windows are added to it as child views, which goBack relies on when
     * closing them.
     */
    private WebView mWebView;

    /**
     * Dialog id shared by showDialog calls and onCreateDialog; being managed, the dialog is built
     * once and then reused.
     */
    private final static int INSTALLDAILOG = 1;
    /**
     * Written by the URL client just before showDialog and read by the install button when
     * clicked, so the button always uses the latest stored value, not the one given when the
     * dialog was built.
     */
    private static String packageName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Remote debugging of WebView content is turned on only for debuggable builds on API 19
        // and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Fetches the token asynchronously; the page load below does not wait for it.
        updateToken();

        mWebView = findViewById(R.id.main_webView);
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.setWebViewClient(new SafeXWebViewClient());
        mWebView.setWebChromeClient(new SafeXWebChromeClient());

        // Exposes a JsBridge object to page scripts under the name its companion supplies;
        // JavaScript must be enabled above for pages to call it.
        mWebView.addJavascriptInterface(new JsBridge(this), JsBridge.Companion.getNAME());

        String UserAgent = mWebView.getSettings().getUserAgentString();

        // Appends a marker to the default agent string so the loaded site can detect it is running
        // inside this app.
        mWebView.getSettings().setUserAgentString(UserAgent + " isAndroid");

        mWebView.loadUrl("https://www.service.example");

        // SW Cache 삭제
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs off the main thread because the store lookup is a blocking call; a null
                // result makes compareTo throw a NullPointerException, which the catch below
                // absorbs.
                String latestVersion = MarketVersionChecker.getMarketVersion(getPackageName());
                try {
                    PackageInfo i = getPackageManager().getPackageInfo(getPackageName(), 0);
                    // Versions compare as plain strings, character by character: "1.2.0" against
                    // an installed "1.1.9" gives a positive result, so stored web data is cleared.
                    if (latestVersion.compareTo(i.versionName) > 0) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // WebView methods must be called on the UI thread, hence the
                                // runOnUiThread hop.
                                mWebView.clearCache(true);
                                mWebView.clearHistory();
                                mWebView.clearFormData();

                                // Before API 21 cookie removal goes through CookieSyncManager; the
                                // sync call persists the removal to storage.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(MainActivity.this);
                                    cookieSyncMngr.startSync();
                                    CookieManager cookieManager = CookieManager.getInstance();
                                    cookieManager.removeAllCookie();
                                    cookieManager.removeSessionCookie();
                                    cookieSyncMngr.stopSync();
                                    cookieSyncMngr.sync();
                                } else {
                                    // The callback only logs the result; flush then writes the
                                    // cookie store to disk.
                                    CookieManager.getInstance().removeAllCookies(new ValueCallback() {
                                        @Override
                                        public void onReceiveValue(Object o) {
                                            Log.d("onReceiveValue", o.toString());
                                        }
                                    });
                                    CookieManager.getInstance().flush();
                                }
                            }
                        });
                    }
                } catch(PackageManager.NameNotFoundException | NullPointerException e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /*
     * 토큰 업데이트
     */
    private void updateToken() {
        // On failure nothing is stored and no retry is made; a successful result overwrites any
        // earlier token under the "token" key of the private "pref" file.
        FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
            @Override
            public void onComplete(Task<InstanceIdResult> task) {
                if (!task.isSuccessful()) {
                    return;
                }

                if (task.getResult() != null) {
                    // token 받았을 경우
                    String mToken = task.getResult().getToken();

                    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("pref", Context.MODE_PRIVATE);
                    sharedPreferences.edit().putString("token", mToken).apply();
                }
            }
        });
    }

    private void marketInstall(String url) {
        if ("ispmobile://".equals(url)) {
            mWebView.loadUrl("http://mobile.vpay.co.kr/jsp/MISP/andown.jsp");
            finish();
        } else {
            Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
            marketLaunch.setData(Uri.parse("market://details?id=" + url));
            startActivity(marketLaunch);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Any id other than INSTALLDAILOG yields null, so no dialog is shown.
        Dialog dialog = null;
        switch (id) {
            case INSTALLDAILOG:
                dialog = getCardInstallDialog(packageName);
        }
        return dialog;
    }

    /**
     * Non-cancelable, so the user must pick install or cancel; cancelling only shows a toast.
     */
    private AlertDialog getCardInstallDialog(final String packageName) {
        Log.e("packageName : ", packageName + "");
        AlertDialog.Builder builder = new AlertDialog.Builder(this); //AlertDialog.Builder 객체
        builder.setTitle("알림")
                .setMessage("해당 어플리케이션이 설치되어 있지 않습니다. \n설치를 눌러 진행 해 주십시오.\n취소를 누르면 결제가 취소 됩니다.")
                .setCancelable(false)
                .setPositiveButton("설치", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reads the static field rather than the parameter, because the managed
                        // dialog is reused on later showDialog calls.
                        marketInstall(MainActivity.packageName);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton("취소", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Toast.makeText(getApplicationContext(), "결제를 취소 하셨습니다.", Toast.LENGTH_SHORT).show();
                        dialog.dismiss();
                    }
                });

        return builder.create();  //알림창 객체 생성
    }

    @Override
    public void onBackPressed() {

        // Falls back to the default back action only when no popup was closed and no history step
        // was taken.
        if (mWebView != null && !goBack(mWebView)) {
            super.onBackPressed();
        }
    }

    /**
     * Recurses into the newest child WebView first: if that popup can handle back it does,
     * otherwise it is removed, closing the popup. With no children, history is used. If children
     * exist but the last one is not a WebView, false is returned without checking history.
     */
    private boolean goBack(WebView webView) {
        int count = webView.getChildCount();

        if (count > 0) {
            if (webView.getChildAt(count - 1) instanceof WebView) {
                if (goBack(((WebView) webView.getChildAt(count - 1)))) {
                    return true;
                } else {
                    webView.removeViewAt(count - 1);
                    return true;
                }
            }
        } else if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return false;
    }

    /**
     * Also installed on every popup WebView, so links in popups follow the same rules.
     */
    private class SafeXWebViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // After launching the external viewer, the URL still goes through the checks below
            // and, being https, is also loaded in this WebView.
            if (url.contains("https://app.partner.example/")) {
                Intent i = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(url));
                startActivity(i);
            }

            // Web and javascript: URLs skip this block and are loaded directly at the end.
            if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("javascript:")) {
                Intent intent = null;
                try {
                    // A malformed URI returns false, leaving the WebView to handle it.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                } catch (URISyntaxException ex) {
                    Log.e("URISyntaxException", "error : " + ex.getMessage());
                    return false;
                }

                // Only the data URI of the parsed intent is kept; package and extras are dropped
                // and a plain VIEW intent is launched.
                Uri uri = intent.getData();
                intent = new Intent(Intent.ACTION_VIEW, uri);
                Log.d("uri", uri + "");
                try {
                    MainActivity.this.startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    Log.d("url", url);
                    if (url.startsWith("intent://")) {
                        try {
                            Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);

                            if (excepIntent != null) {
                                packageName = excepIntent.getPackage();
                                showDialog(INSTALLDAILOG);
                                return true;
                            }
                        } catch (Exception e) {
                            Log.e("intent://", "Exception : " + e.getMessage());
                            return false;
                        }
                    } else if (url != null && url.startsWith("market://")) {
                        // Returning false here lets the WebView process the market URL itself.
                        try {
                            MainActivity.this.startActivity(intent);
                            return false;
                        } catch (Exception e) {
                            Log.e("market://", "Exception : " + e.getMessage());
                            return false;
                        }
                    } else if (url.startsWith("intent:")) {
                        try {
                            Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            if (excepIntent != null) {
                                packageName = excepIntent.getPackage();
                                showDialog(INSTALLDAILOG);
                                return true;
                            }
                        } catch (Exception e) {
                            Log.e("intent: ", "Exception : " + e.getMessage());
                            return false;
                        }

                    } else if (intent.getDataString().startsWith("droidxantivirusweb")) {
                        // Links whose data starts with this scheme open a store search instead of
                        // the install dialog.
                        Log.d("droidxantivirusweb", "ActivityNotFoundException, droidxantivirusweb 문자열로 인입될시 마켓으로 이동되는 예외 처리: ");
                        Intent marketLaunch = new Intent(Intent.ACTION_VIEW);
                        marketLaunch.setData(Uri.parse("market://search?q=net.nshc.droidxantivirus"));
                        MainActivity.this.startActivity(marketLaunch);
                    } else if (url.startsWith("ispmobile://")) {
                        try {
                            // Stores the marker that marketInstall treats specially, shows the
                            // dialog and loads a payment test page in the current view.
                            packageName = "ispmobile://";
                            showDialog(INSTALLDAILOG);
                            view.loadUrl("http://fx.test.payment.example/applicationTest.jsp");
                            return false;
                        } catch (Exception e) {
                            Log.e("ispmobile://", "Exception : " + e.getMessage());
                            return true;
                        }
                    }
                }

                // Non-web links are always consumed here unless a branch above returned earlier.
                return true;
            }

            // Loading manually and returning true keeps navigation inside the same view instead of
            // handing it to an outside browser.
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * One instance serves the root view and every popup, so parentWebView holds the opener of the
     * most recently created window.
     */
    private class SafeXWebChromeClient extends WebChromeClient {
        private WebView parentWebView = null;

        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {

            // Scrolling the opener to the top keeps the full-size child, added at its origin, in
            // view.
            view.scrollTo(0, 0);

            WebView newWebView = new WebView(MainActivity.this);
            newWebView.setTag("createView");

            newWebView.getSettings().setJavaScriptEnabled(true);
            newWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            newWebView.getSettings().setSupportMultipleWindows(true);

            // Reusing this client means nested popups are handled the same way and overwrite
            // parentWebView.
            newWebView.setWebChromeClient(this);
            newWebView.setWebViewClient(new SafeXWebViewClient());

            newWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The popup fills its opener as a child view, which goBack later removes.
            view.addView(newWebView);

            parentWebView = view;

            ((WebView.WebViewTransport) resultMsg.obj).setWebView(newWebView);
            // Handing the new view through the transport and sending the message lets the engine
            // load the popup's content into it.
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);

            // Removes the closed window only from the most recent opener; a window under another
            // parent stays attached.
            if (parentWebView != null) {
                parentWebView.removeView(window);
            }
        }

        @Override
        public void onRequestFocus(WebView view) {
            super.onRequestFocus(view);

            // Re-attaches a view to the last opener only if it was detached.
            if (parentWebView != null && view.getParent() == null) {
                parentWebView.addView(view);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            super.onGeolocationPermissionsShowPrompt(origin, callback);

            // The callback is answered later by permissionCheck, either at once or after the
            // runtime permission result.
            permissionCheck(origin, callback);
        }
    }

    /**
     * Held between requestPermissions and onRequestPermissionsResult; only the latest request is
     * kept, so an earlier pending prompt is overwritten.
     */
    private GeolocationPermissions.Callback geoCallback;
    private String mOrigin;

    /**
     * Grants are non-retained (third argument false), so the page is asked again on later
     * requests.
     */
    private void permissionCheck(String origin, GeolocationPermissions.Callback callback) {
        // 위치정보 권한 체크
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.invoke(origin, true, false);
        } else {
            this.geoCallback = callback;
            this.mOrigin = origin;
            // Request code 1000 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1000);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // On denial or an empty result the stored callback is never invoked, so the page gets no
        // answer.
        if (requestCode == 1000) {
            if ( (grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED) ) {
                if (this.geoCallback != null) {
                    this.geoCallback.invoke(mOrigin, true, false);
                }
            }
        }
    }
}
