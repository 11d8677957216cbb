/*
 * Tests AppSelectionActivity, the picker for the profile named by App.sProfile, against three
 * installed apps, one of them a system app. Picks are stored through SerializableUtils under the
 * profile name. The tests check that a saved list loads as picked and that tapping a tile changes
 * the count in the toolbar title. Saving should fill App.sWhiteApps and the file, and MainActivity
 * then shows and starts those apps. A pick uninstalled later stays as an unnamed tile, and saving
 * with nothing picked only toasts.
 */
package com.miribex.controler

import android.content.ComponentName
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.miribex.controler.ui.AppSelectionActivity
import com.miribex.controler.utils.SerializableUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AppSelectionTest : AppTest() {

    @Before
    fun installedApps() {
        // Also the file name the picks are saved under.
        App.sProfile = "whiteapps_kid"
        installApp("com.example.game", "Game")
        installApp("com.example.books", "Books")
        // Installed as a system app; its tile is expected to show the alert view, and the others'
        // to hide it.
        installApp("com.android.dialer", "Phone", system = true)
    }

    private fun open(): Pair<AppSelectionActivity, RecyclerView> {
        val activity = Robolectric.buildActivity(AppSelectionActivity::class.java).setup().get()
        val grid = activity.findViewById<RecyclerView>(R.id.grid_apps_selection)
        // Waits for laid-out children as well as adapter items, since item() searches only child
        // views.
        idleUntil { grid.adapter!!.itemCount > 0 && grid.childCount > 0 }
        return activity to grid
    }

    /**
     * Only attached children are searched, so a tile off screen isn't found; first throws when no
     * label matches.
     */
    private fun RecyclerView.item(name: String): View = (0 until childCount).map { getChildAt(it) }
        .first { it.findViewById<android.widget.TextView>(R.id.tv_name).text == name }

    @Test
    fun pickedAppsAreSavedAndShownOnMainWhereATapStartsThem() {
        SerializableUtils.inputSerializableFile(arrayListOf("com.example.books"), App.sProfile)
        val (activity, grid) = open()
        assertEquals(4, grid.adapter!!.itemCount)
        assertEquals(View.VISIBLE, grid.item("Books").findViewById<View>(R.id.ll_picked).visibility)
        assertEquals(View.VISIBLE, grid.item("Phone").findViewById<View>(R.id.ll_alert).visibility)
        assertEquals(View.GONE, grid.item("Game").findViewById<View>(R.id.ll_alert).visibility)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // The count starts at 1 from the list written before the activity opened.
        assertEquals(app.getString(R.string.activity_title_pick_apps, "1"), toolbar.title.toString())

        // Tapping an icon toggles the pick, so the count goes from 1 to 2; tapping twice, as in
        // the last test, returns to none.
        grid.item("Game").findViewById<View>(R.id.iv_icon).performClick()
        assertEquals(app.getString(R.string.activity_title_pick_apps, "2"), toolbar.title.toString())
        shadowOf(activity).clickMenuItem(R.id.menu_save)
        assertTrue(activity.isFinishing)
        // Compared as sets, so the order of saved packages isn't asserted.
        assertEquals(setOf("com.example.books", "com.example.game"), App.sWhiteApps.toSet())
        assertEquals(App.sWhiteApps, SerializableUtils.readSerializableFile(App.sProfile))

        val main = main()
        val apps = main.findViewById<RecyclerView>(R.id.grid_apps_white)
        // Measuring and laying out by hand gives the grid child views for item() to find.
        apps.measure(0, 0)
        apps.layout(0, 0, 1000, 1000)
        assertEquals(2, apps.adapter!!.itemCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.layout_hint_create_profile).visibility)
        apps.item("Game").findViewById<View>(R.id.iv_icon).performClick()
        // The installed app's only launcher activity is com.example.game.Main, so the started
        // intent names that package.
        assertEquals("com.example.game", nextActivity()!!.component!!.packageName)
    }

    @Test
    fun aPickedAppUninstalledLaterKeepsAnEmptyTileThatStartsNothing() {
        SerializableUtils.inputSerializableFile(arrayListOf("com.example.books"), App.sProfile)
        val (activity, grid) = open()
        grid.item("Game").findViewById<View>(R.id.iv_icon).performClick()
        shadowOf(activity).clickMenuItem(R.id.menu_save)
        // Both the activity and the package are removed, so getPackageInfo falls back to an info
        // with only the package name.
        shadowOf(app.packageManager).apply {
            removeActivity(ComponentName("com.example.books", "com.example.books.Main"))
            removePackage("com.example.books")
        }

        val apps = main().findViewById<RecyclerView>(R.id.grid_apps_white)
        apps.measure(0, 0)
        apps.layout(0, 0, 1000, 1000)
        assertEquals(2, apps.adapter!!.itemCount)
        // That info has no label, so the tile is found by empty text; there is no launch intent,
        // so RunApp returns without starting anything.
        apps.item("").findViewById<View>(R.id.iv_icon).performClick()
        assertEquals(null, nextActivity())
        apps.item("Game").findViewById<View>(R.id.iv_icon).performClick()
        assertEquals("com.example.game", nextActivity()!!.component!!.packageName)
    }

    @Test
    fun savingWithNothingSelectedOnlyToasts() {
        val (activity, grid) = open()
        grid.item("Game").findViewById<View>(R.id.iv_icon).performClick()
        grid.item("Game").findViewById<View>(R.id.iv_icon).performClick()
        shadowOf(activity).clickMenuItem(R.id.menu_save)
        assertEquals("请选择一个您孩子可以使用的APP软件", toast())
        assertFalse(activity.isFinishing)
        // Nothing was written for the profile, so reading it gives null.
        assertEquals(null, SerializableUtils.readSerializableFile(App.sProfile))
    }
}
