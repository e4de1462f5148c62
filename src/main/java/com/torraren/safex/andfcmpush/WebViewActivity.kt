package com.torraren.safex.andfcmpush

import android.os.Bundle
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val wv = findViewById<WebView>(R.id.webview)


    }

}
