/*
 * The companion start packs the title and url into intent extras under private keys, and onCreate
 * reads them back, so callers go through start to set them.
 */
package com.galsatix.vpn.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import com.jalderio.vpn.R
import com.galsatix.vpn.base.BaseActivity

/**
 * Shows the title and loads the url in a WebView; links open inside it.
 */
class WebActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        // A missing title extra gives null here, which leaves the title view empty.
        findViewById<TextView>(R.id.tv_web_title).text = intent.getStringExtra(TITLE)
        val webView = findViewById<WebView>(R.id.web_view)
        webView.webViewClient = WebViewClient()
        // A missing url extra becomes an empty string, because loadUrl takes a non-null String.
        webView.loadUrl(intent.getStringExtra(URL) ?: "")
    }

    companion object {
        private const val TITLE = "title"
        private const val URL = "url"

        fun start(context: Context, title: String?, url: String?) {
            context.startActivity(
                Intent(context, WebActivity::class.java).putExtra(TITLE, title).putExtra(URL, url)
            )
        }
    }
}
