/*
 * Shows a privacy policy page in a WebView fitted to the screen, with a back image that closes the
 * activity.
 */
package com.miribex.controler.ui

import android.graphics.Color
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.ImageView

import com.miribex.controler.R

class PrivateActivity : BaseActivity() {

    /**
     * These lazy lookups work only after setContentView, which onCreate calls before touching
     * either view.
     */
    private val backImg:ImageView by lazy {  findViewById<ImageView>(R.id.back_img) }
    private val webView:WebView by lazy {findViewById<WebView>(R.id.webview)  }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.privacypolicy)
        webView.settings.apply {
            // Overview mode together with a wide viewport zooms the page out to fit the screen
            // width.
            setLoadWithOverviewMode(true)
            setUseWideViewPort(true)
            setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN)
            setDefaultZoom(WebSettings.ZoomDensity.FAR)
        }
        // The layout behind shows while the page loads.
        webView.setBackgroundColor(Color.TRANSPARENT)
        webView.loadUrl("http://policy.example/隐私声明-16")
        backImg.setOnClickListener { finish() }
    }
}
