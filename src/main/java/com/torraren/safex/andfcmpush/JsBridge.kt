/*
 * Hands the push token saved by FcmService to JavaScript in a WebView, returning an empty string
 * when no token is stored.
 */
package com.torraren.safex.andfcmpush

import android.content.Context
import android.webkit.JavascriptInterface

class JsBridge(val context: Context) {

    @JavascriptInterface
    fun getAppToken(): String {

        val sharedPreferences = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        return sharedPreferences.getString("token", "")!!;
    }

    companion object {
        val NAME = "HybridApp"
    }
}
