/*
 * Inflates the activity_web_view layout and looks up its WebView, without configuring the view or
 * loading content.
 */
package com.torraren.safex.andfcmpush

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val wv = findViewById<WebView>(R.id.webview)


    }

}
