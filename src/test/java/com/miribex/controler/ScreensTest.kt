/*
 * Covers two simple screens. FeedbackActivity must refuse blank text with a toast and stay open,
 * then send non-blank text as a feedback event map and finish. The event is read back from the log
 * lines that the stub UMPostUtils writes as onEventMap, then the id, then the map. PrivateActivity
 * must load its policy page in the WebView and close from its back image.
 */
package com.miribex.controler

import android.view.View
import android.webkit.WebView
import android.widget.EditText
import com.miribex.controler.ui.FeedbackActivity
import com.miribex.controler.ui.PrivateActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class ScreensTest : AppTest() {

    @Test
    fun feedbackIsSentAsAnAnalyticsEventAndEmptyTextIsRefused() {
        val activity = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val send = activity.findViewById<View>(R.id.grid_txt)
        // Text made only of spaces must count as empty.
        activity.findViewById<EditText>(R.id.edit_feedback).setText("  ")
        send.performClick()
        assertEquals("请输入您的意见或建议", toast())
        assertFalse(activity.isFinishing)

        activity.findViewById<EditText>(R.id.edit_feedback).setText("more apps")
        send.performClick()
        // The map's value is matched only by its end, ":more apps", so anything may come before
        // that colon.
        assertTrue(loggedEvents().any { it.startsWith("onEventMap feedback {feedback=") && it.endsWith(":more apps}") })
        assertEquals("提交成功", toast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun privacyPolicyShowsItsPageAndBackClosesIt() {
        val activity = Robolectric.buildActivity(PrivateActivity::class.java).setup().get()
        // The shadow WebView records the URL last passed to loadUrl.
        assertEquals("http://policy.example/隐私声明-16", shadowOf(activity.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        activity.findViewById<View>(R.id.back_img).performClick()
        assertTrue(activity.isFinishing)
    }
}
