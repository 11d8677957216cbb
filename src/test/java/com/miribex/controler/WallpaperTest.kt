/*
 * Checks wallpaper picking on MainActivity. Before each test the pick button is clicked, and
 * exactly one permission, READ_MEDIA_IMAGES, must be requested. Each test then answers that
 * request itself by calling onRequestPermissionsResult with request code 11. On a grant the
 * activity must start an ACTION_PICK for a result, which the test answers with a content URI
 * served by the Gallery provider. The activity must then show the image and store its path in
 * App.sImagePath and the imagepath preference.
 */
package com.miribex.controler

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import com.miribex.controler.ui.MainActivity
import com.miribex.controler.utils.PreferencesUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import java.io.File

class WallpaperTest : AppTest() {
    private lateinit var activity: MainActivity

    @Before
    fun openMain() {
        activity = main()
        activity.findViewById<android.view.View>(R.id.button_pick_wallpaper).performClick()
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
    }

    /**
     * Drains every activity started for a result and keeps only the picks.
     * nextStartedActivityForResult removes what it returns, and the sequence ends at the first
     * null.
     */
    private fun picks() = generateSequence { shadowOf(activity).nextStartedActivityForResult }
        .filter { it.intent.action == Intent.ACTION_PICK }.toList()

    /** A gallery that answers one picked image with its file path. */
    class Gallery(private val path: String) : ContentProvider() {
        override fun onCreate() = true
        // Any query, whatever the URI or projection, returns one row whose MediaStore DATA column
        // holds the path; the other operations do nothing.
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media.DATA)).apply { addRow(arrayOf(path)) }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    @Test
    fun aGrantedPermissionLetsThePickedImageShowAndBeRemembered() {
        // The grant is recorded in the shadow first, so any later permission check by the activity
        // also passes.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES)
        activity.onRequestPermissionsResult(11, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val pick = picks().single()

        val image = File(app.cacheDir, "wall.png")
        // An 8 by 8 PNG written to the cache dir gives the activity a real, decodable file at that
        // path.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The authority "gallery" matches the host of the content URI sent back in the result
        // below.
        ShadowContentResolver.registerProviderInternal("gallery", Gallery(image.path))
        // receiveResult delivers RESULT_OK with that URI to the activity, as the answer to the
        // pick intent it started.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.parse("content://gallery/images/1")))

        assertNotNull(activity.findViewById<ImageView>(R.id.wallpaper_img).drawable)
        assertEquals(image.path, App.sImagePath)
        assertEquals(image.path, PreferencesUtil.getString("imagepath"))
    }

    @Test
    fun aDeniedPermissionPicksNothing() {
        // A denied result, with no grant recorded, must start no pick and leave sImagePath empty.
        activity.onRequestPermissionsResult(11, arrayOf(Manifest.permission.READ_MEDIA_IMAGES), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(0, picks().size)
        assertEquals("", App.sImagePath)
    }
}
