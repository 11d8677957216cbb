/*
 * Walks through profile handling on MainActivity: creating a profile from the first-profile
 * button, showing it in the spinner and deleting it by choosing the spinner's second entry.
 * createProfile types a name into the input dialog and presses its positive action. A created
 * profile's key is whiteapps_ followed by the name, held in App.sProfile and in the profile
 * preference. firstMain builds MainActivity directly with Robolectric, and the first test calls it
 * twice to see the getting-started dialog on the first launch only.
 */
package com.miribex.controler

import android.view.View
import android.widget.Spinner
import com.afollestad.materialdialogs.DialogAction
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.utils.PreferencesUtil
import com.miribex.controler.utils.SerializableUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric

class ProfileTest : AppTest() {

    private fun firstMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun createProfile(activity: MainActivity, name: String) {
        activity.findViewById<View>(R.id.button_first_profile).performClick()
        val dialog = materialDialog()
        dialog.inputEditText!!.setText(name)
        dialog.click(DialogAction.POSITIVE)
    }

    @Test
    fun helpShowsOnceThenAProfileIsCreatedShownAndDeleted() {
        firstMain()
        assertEquals(app.getString(R.string.dialog_title_getting_started), materialDialog().titleView.text.toString())
        materialDialog().click(DialogAction.POSITIVE)

        val activity = firstMain()
        assertNull(dialog())
        createProfile(activity, "kid")
        assertEquals("whiteapps_kid", App.sProfile)
        assertEquals("whiteapps_kid", PreferencesUtil.getString("profile"))
        val spinner = activity.findViewById<Spinner>(R.id.spinner_profile)
        assertEquals(View.VISIBLE, spinner.visibility)
        assertEquals("kid", spinner.selectedItem)

        // Writing an allowed-apps list under the profile key gives the delete step a file to
        // remove.
        SerializableUtils.inputSerializableFile(arrayListOf("com.example.game"), App.sProfile)
        // Index 0 holds the profile name, and choosing index 1 must ask to delete the kid profile.
        spinner.setSelection(1)
        idle()
        val confirm = materialDialog()
        assertEquals(app.getString(R.string.dialog_title_delete_profile, "kid"), confirm.titleView.text.toString())
        confirm.click(DialogAction.POSITIVE)
        assertEquals("", App.sProfile)
        assertEquals("", PreferencesUtil.getString("profile"))
        // Deleting must clear the key, the preference and the saved list, hide the spinner and
        // bring back the first-profile button's layout.
        assertNull(SerializableUtils.readSerializableFile("whiteapps_kid"))
        assertEquals(View.GONE, spinner.visibility)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.layout_button_first_profile).visibility)
    }

    @Test
    fun emptyAndOverLongNamesAreRefused() {
        val activity = main()
        createProfile(activity, "")
        assertEquals("用户名不能为空", toast())
        // Twenty characters is the longest name accepted. A name of 21 gives a toast and leaves
        // sProfile empty, and a name of 20 becomes whiteapps_ plus the name.
        createProfile(activity, "a".repeat(21))
        assertEquals("用户名不能大于20个字符", toast())
        assertEquals("", App.sProfile)
        createProfile(activity, "b".repeat(20))
        assertEquals("whiteapps_" + "b".repeat(20), App.sProfile)
    }
}
