/*
 * Fetches a recommendation record from a remote endpoint and shows the page URL it returns in a
 * WebView, under a toolbar styled from AppWallConfig.instance. onViewCreated binds the views,
 * applies the config and starts the first request. getData parses the JSON reply into an
 * AppWallBean. On success it passes the bean to loadWeb; on failure it shows the refresh button so
 * the user can retry. back() serves both the toolbar button and the system back dispatcher, and
 * the lifecycle overrides forward pause, resume and destroy to the WebView.
 */
package com.bratalia.appwall

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment

import com.dotools.umlibrary.UMPostUtils
import com.dotools.utils.NetWorkUtils
import com.dotools.utils.PackageUtils
import com.google.gson.Gson
import com.lzy.okgo.OkGo
import com.lzy.okgo.cache.CacheMode
import com.lzy.okgo.callback.StringCallback
import com.lzy.okgo.model.Response
import com.bratalia.appwall.bean.AppWallBean

import java.io.UnsupportedEncodingException
import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

/**
 * 应用墙
 *
 */
class AppWallFragment : Fragment() {

    /**
     * These lateinit views are all assigned in onViewCreated. That happens before any listener,
     * request callback or back handler that reads them is registered.
     */
    private lateinit var toolbarLayout: RelativeLayout
    private lateinit var progressBar: ProgressBar
    private lateinit var back: ImageView
    private lateinit var setting: ImageView
    private lateinit var title: TextView
    private lateinit var refresh: TextView
    private lateinit var webView: WebView
    /**
     * The base address already ends in "?", so getData appends its query string directly with no
     * separator.
     */
    private val url: String = "https://api.appwall.example/api/Recommendation/getinfo?"
    private val gson = Gson()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_app_wall, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The package name and versionNo are computed once here and captured by the refresh
        // listener, so every retry sends the same query values.
        val packageName = requireActivity().packageName
        val context: Context = requireActivity()
        val versionNo = PackageUtils.getVersionCode(context).toString()
        webView = view.findViewById(R.id.app_wall_x5)
        progressBar = view.findViewById(R.id.webview_progressbar)
        back = view.findViewById(R.id.app_wall_back)
        setting = view.findViewById(R.id.app_wall_setting)
        toolbarLayout = view.findViewById(R.id.app_wall_toolbar)

        //背景颜色
        toolbarLayout.setBackgroundColor(Color.parseColor(AppWallConfig.instance.toolbarBgColor))

        //刷新按钮
        refresh = view.findViewById(R.id.app_wall_refresh)
        refresh.setOnClickListener {
            // A refresh click reissues the request without the network check that guards the first
            // load.
            getData(Build.MANUFACTURER, versionNo, packageName)
        }
        //标题
        title = view.findViewById(R.id.app_wall_title)
        title.setTextColor(Color.parseColor(AppWallConfig.instance.titleColor))
        title.text = AppWallConfig.instance.title

        //返回按钮
        if (AppWallConfig.instance.showBack) {
            back.visibility = View.VISIBLE
            back.setImageResource(AppWallConfig.instance.toolbarBackIconID)
            // The same back() handles this click and the system back press registered below, so
            // both behave identically.
            back.setOnClickListener { back() }
        } else {
            // INVISIBLE keeps the button's layout space, unlike GONE.
            back.visibility = View.INVISIBLE
        }

        //右侧按钮
        if (AppWallConfig.instance.showSetting) {
            setting.visibility = View.VISIBLE
            setting.setImageResource(AppWallConfig.instance.toolbarSettingIconID)
            setting.setOnClickListener {
                // The activity is started by class name inside the host package. Any exception,
                // such as ActivityNotFoundException when no such activity is declared, is printed
                // and the click does nothing.
                try {
                    val intent = Intent()
                    intent.setClassName(packageName, "com.idoabout.body.AboutActivity")
                    startActivity(intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } else {
            setting.visibility = View.INVISIBLE
        }

        // Without a network only a toast appears, and the refresh button keeps whatever visibility
        // the layout gives it.
        if (NetWorkUtils.isNetworkAvaialble(context)) {
            getData(Build.MANUFACTURER, versionNo, packageName)
        } else {
            Toast.makeText(context, "网络连接错误", Toast.LENGTH_SHORT).show()
        }

        // Registering against viewLifecycleOwner removes the callback when the view is destroyed.
        // Passing true means it intercepts every back press while the view exists.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    back()
                }
            })
    }

    private fun getData(phoneName: String?, version: String, packageName: String) {
        try {
            // These 20-second timeouts apply only to this request, because the built client is
            // passed in through .client().
            val build = OkHttpClient.Builder()
            build.readTimeout(20L, TimeUnit.SECONDS)
                .connectTimeout(20L, TimeUnit.SECONDS)
                .writeTimeout(20L, TimeUnit.SECONDS)
            // Values are inserted as they are. For example, package com.a.b, version 12 and
            // manufacturer Xiaomi give getinfo?bname=com.a.b&edition=12&cname=Xiaomi.
            val cn = "bname=$packageName&edition=$version&cname=$phoneName"
            Log.e("AppWall", "cname:$phoneName version:$version packageName:$packageName")
            // NO_CACHE together with retryCount(0) means each call hits the network exactly once.
            OkGo.get<String>("$url$cn")
                .cacheMode(CacheMode.NO_CACHE)
                .retryCount(0)
                .client(build.build())
                .execute(object : StringCallback() {
                    override fun onSuccess(response: Response<String>?) {
                        try {
                            // The reply can arrive after the fragment is detached, and
                            // requireActivity would then throw, so the handler returns early.
                            if (!isAdded) {
                                return
                            }
                            if (response?.body() != null) {
                                val cacheModel =
                                    gson.fromJson(response.body(), AppWallBean::class.java)
                                // Status 1 is the only success value. Any other status shows the
                                // server's msg and offers refresh.
                                if (cacheModel.status == 1) {
                                    refresh.visibility = View.GONE
                                    loadWeb(cacheModel)
                                } else {
                                    refresh.visibility = View.VISIBLE
                                    Toast.makeText(
                                        requireActivity(),
                                        cacheModel.msg,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            } else {
                                refresh.visibility = View.VISIBLE
                                Toast.makeText(
                                    requireActivity(),
                                    "服务繁忙 请稍后再试",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            // JSON that fails to parse, or a reply missing its fields, ends up
                            // here and is treated like an empty body.
                            refresh.visibility = View.VISIBLE
                            Toast.makeText(
                                requireActivity(),
                                "服务繁忙 请稍后再试",
                                Toast.LENGTH_SHORT
                            ).show()
                            e.printStackTrace()
                        }
                    }

                    override fun onError(response: Response<String>?) {
                        // An error reply only shows a toast and leaves the refresh button's
                        // visibility unchanged.
                        super.onError(response)
                        if (!isAdded) {
                            return
                        }
                        Toast.makeText(requireActivity(), "服务繁忙 请稍后再试", Toast.LENGTH_SHORT)
                            .show()
                    }
                })
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }
    }


    private fun loadWeb(data: AppWallBean) {
        // The clients are reassigned on every successful load before the page URL from the bean's
        // data is opened.
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()
        webView.loadUrl(data.data.url)
    }

    /**
     * 返回键监听，实现网页返回效果
     */
    private fun back() {
        // Back first walks the WebView's own history. The host activity is finished only when
        // there is no earlier page.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            requireActivity().finish()
        }
    }

    //自定义webViewClient
    inner class MyWebViewClient : WebViewClient() {

        override fun onPageFinished(view: WebView, url: String) {
            super.onPageFinished(view, url)
            view.canGoBack()
        }

        /**
         * The market: and weixin: schemes are handed to the system with ACTION_VIEW and logged as
         * an in_app_wall_click event carrying the url. Returning true stops the WebView from
         * loading them itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            try {
                if (url != null) {
                    if (url.startsWith("market:") ||
                        url.startsWith("weixin:")
                    ) { //处理自定义scheme协议
                        //以下固定写法
                        val intent = Intent(Intent.ACTION_VIEW)
                        // NEW_TASK lets the target app open in its own task rather than on top of
                        // this one.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                        intent.data = Uri.parse(url)
                        startActivity(intent)
                        val map = HashMap<String, String>()
                        map["url"] = url
                        //手机应用墙点击量
                        UMPostUtils.onEventMap(requireActivity().applicationContext,
                            "in_app_wall_click",
                            map)
                        return true
                    }
                }
            } catch (e: Exception) { //防止crash
                // If no installed app handles the scheme, startActivity throws. Control then falls
                // through to the default handling below.
                e.printStackTrace()
            }
            //处理http和https开头的url
            return super.shouldOverrideUrlLoading(view, url)
        }
    }

    //自定义webChromeClient
    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(webView: WebView, newProgress: Int) {
            super.onProgressChanged(webView, newProgress)
            // Only a value of 100 hides the bar. Any lower value, such as 40, shows it and sets
            // the progress to 40.
            if (newProgress == 100) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
                progressBar.progress = newProgress
            }
        }
    }

    override fun onDestroy() {
        // The WebView is destroyed before the fragment's own teardown, because the fragment owns
        // it.
        webView.destroy()
        super.onDestroy()
    }

    override fun onPause() {
        // WebView.onPause and onResume pause and restart the page's processing together with the
        // fragment.
        webView.onPause()
        super.onPause()
    }

    override fun onResume() {
        webView.onResume()
        super.onResume()
    }
}
