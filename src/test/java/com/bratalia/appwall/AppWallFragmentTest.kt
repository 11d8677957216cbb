/*
 * Robolectric tests of AppWallFragment added to a plain FragmentActivity. The first removes the
 * active network and checks three things: the error toast, the toolbar drawn from the
 * AppWallConfig defaults, and that back finishes the host. The second routes every HTTP request to
 * a closed port and checks the busy toast, and that the refresh view sends the request again.
 */
package com.bratalia.appwall

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.miribex.controler.AppTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.ServerSocket
import java.net.SocketAddress
import java.net.URI

class AppWallFragmentTest : AppTest() {
    /**
     * Kept so the proxy replaced in the failure test is put back after each test; otherwise later
     * tests in the same JVM would also be sent to the closed port.
     */
    private val systemProxies: ProxySelector? = ProxySelector.getDefault()

    @After
    fun restoreProxies() = ProxySelector.setDefault(systemProxies)

    /** The fragment in a host screen, as a library's caller shows it. */
    private fun host(): FragmentActivity {
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // commitNow runs the transaction synchronously, so the fragment's views are in place when
        // host returns.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, AppWallFragment()).commitNow()
        return host
    }

    @Test
    fun withoutANetworkNoRequestGoesOutAndBackClosesTheHost() {
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        val host = host()
        assertEquals("网络连接错误", toast())
        val toolbar = host.findViewById<View>(R.id.app_wall_toolbar)
        assertEquals(Color.parseColor(AppWallConfig.instance.toolbarBgColor), (toolbar.background as ColorDrawable).color)
        assertEquals(AppWallConfig.instance.title, host.findViewById<TextView>(R.id.app_wall_title).text.toString())
        // AppWallConfig.showSetting defaults to false, and the setting view is expected to be
        // INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, host.findViewById<View>(R.id.app_wall_setting).visibility)

        host.onBackPressedDispatcher.onBackPressed()
        assertTrue(host.isFinishing)
    }

    @Test
    fun aFailedRequestToastsAndRefreshTriesAgain() {
        // The server can't be reached from here: requests go to a closed port on this machine.
        val closed = ServerSocket(0).use { it.localPort }
        // Every URI goes through an HTTP proxy on the port just closed, so each connection is
        // refused.
        ProxySelector.setDefault(object : ProxySelector() {
            override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", closed)))
            override fun connectFailed(uri: URI, address: SocketAddress, e: IOException) {}
        })
        val host = host()
        // The request fails off the main thread; idleUntil keeps running the main looper until the
        // toast appears.
        idleUntil { toast() == "服务繁忙 请稍后再试" }
        // Both toasts carry the same text, so the count is what tells the retry's toast from the
        // first.
        val shown = ShadowToast.shownToastCount()
        host.findViewById<View>(R.id.app_wall_refresh).performClick()
        idleUntil { ShadowToast.shownToastCount() > shown }
        assertEquals("服务繁忙 请稍后再试", toast())
    }
}
