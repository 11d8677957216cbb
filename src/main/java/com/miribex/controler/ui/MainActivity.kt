/*
 * The main screen of a locking app. It shows a four-column grid of the apps allowed by the current
 * profile and lets the user create or delete that profile, pick a background image, and switch
 * between normal mode (0) and locked mode (1). onCreate builds the views and wires their listeners
 * through initView. onResume calls initData, which reloads the profile file into appWhiteList and
 * shows or hides the hint layouts. Locking asks for the PIN, then changeLockMode(1) hides the
 * header and calls startFloatingService. That either starts LockingService or sends the user to
 * the overlay settings, whose result comes back in onActivityResult. State shared with other
 * screens lives in App.sProfile, App.sPin, App.sWhiteApps and App.sImagePath.
 */
package com.miribex.controler.ui

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.provider.MediaStore
import android.provider.Settings
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.dotools.dtcommon.privacy.AgreementActivity
import com.dotools.dtcommon.privacy.ICPActivity
import com.dotools.dtcommon.privacy.PrivacyPolicyActivity
import com.dotools.umlibrary.UMPostUtils
import com.miribex.controler.App
import com.miribex.controler.AppAdapter
import com.miribex.controler.R
import com.miribex.controler.bean.AppPackageInfo
import com.miribex.controler.onClickItem
import com.miribex.controler.onPwdListener
import com.miribex.controler.service.LockingService
import com.miribex.controler.utils.DevicesUtils_Vivo
import com.miribex.controler.utils.DialogUtils
import com.miribex.controler.utils.MobileInfoUtils
import com.miribex.controler.utils.PackageUtils
import com.miribex.controler.utils.PreferencesUtil
import com.miribex.controler.utils.ScreenUtils
import com.miribex.controler.utils.SerializableUtils
import com.miribex.controler.utils.Utils
import com.tools.permissions.library.DOPermissions

/**
 * Implements DOPermissions callbacks so that the storage or media permission request made by the
 * wallpaper button comes back through onPermissionsGranted under request code 11.
 */
class MainActivity : BaseActivity(), DOPermissions.DOPermissionsCallbacks {

    /**
     * Lock state: 0 is normal and 1 is locked. Only changeLockMode sets it. The lock button reads
     * it to choose between locking and unlocking, and onBackPressed reads it to ignore Back while
     * locked.
     */
    var curMode: Int = 0

    /**
     * Taken from the launching intent's "isResume" extra in onCreate. When true, the screen enters
     * lock mode directly, without the PIN dialog the lock button shows.
     */
    var isResume = false

    var mPackageUtils: PackageUtils? = null

    /**
     * Set true in onResume and false in onPause.
     */
    private var isActivityShow = false

    /**
     * Package names of the current profile. initData replaces this list on each call and publishes
     * the same object as App.sWhiteApps.
     */
    var mWhiteApps = ArrayList<String>()

    private var isShowHalfSplash = false

    /**
     * Created without data and given appWhiteList in initView. initData refills appWhiteList in
     * place (clear, then add) rather than assigning a new list, and its callers follow it with
     * notifyDataSetChanged.
     */
    var mAdapter = AppAdapter(null)

    /**
     * One entry per stored package name, in the order the profile file holds them.
     */
    var appWhiteList = ArrayList<AppPackageInfo>()

    private val PERMISSION_RESULTCODE = 1

    /**
     * These views are looked up on first access, so none of them may be read before setContentView
     * runs in onCreate.
     */
    private val coordinator_layout by lazy { findViewById<CoordinatorLayout>(R.id.coordinator_layout) }
    private val wallpaper_img by lazy { findViewById<ImageView>(R.id.wallpaper_img) }
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val layout_launcher by lazy { findViewById<LinearLayout>(R.id.layout_launcher) }
    private val layout_profile_header_locked by lazy { findViewById<RelativeLayout>(R.id.layout_profile_header_locked) }
    private val textview_locked_profile_title by lazy { findViewById<TextView>(R.id.textview_locked_profile_title) }
    private val btn_auto_reload by lazy { findViewById<ImageButton>(R.id.btn_auto_reload) }
    private val button_time_out by lazy { findViewById<ImageButton>(R.id.button_time_out) }
    private val button_unlock by lazy { findViewById<ImageButton>(R.id.button_unlock) }
    private val layout_profile_header by lazy { findViewById<LinearLayout>(R.id.layout_profile_header) }
    private val layout_profile_header_spinner by lazy { findViewById<LinearLayout>(R.id.layout_profile_header_spinner) }
    private val tv_ic_profile by lazy { findViewById<ImageView>(R.id.tv_ic_profile) }
    private val textview_profile by lazy { findViewById<TextView>(R.id.textview_profile) }
    private val spinner_profile by lazy { findViewById<Spinner>(R.id.spinner_profile) }
    private val layout_button_first_profile by lazy { findViewById<LinearLayout>(R.id.layout_button_first_profile) }
    private val button_first_profile by lazy { findViewById<Button>(R.id.button_first_profile) }
    private val button_pick_apps by lazy { findViewById<Button>(R.id.button_pick_apps) }
    private val button_hint_pick_apps by lazy { findViewById<Button>(R.id.button_hint_pick_apps) }
    private val button_pick_wallpaper by lazy { findViewById<Button>(R.id.button_pick_wallpaper) }
    private val button_lock by lazy { findViewById<Button>(R.id.button_lock) }
    private val banner by lazy { findViewById<ImageView>(R.id.banner) }
    private val grid_apps_white by lazy { findViewById<RecyclerView>(R.id.grid_apps_white) }
    private val layout_info_create_profile by lazy { findViewById<LinearLayout>(R.id.layout_info_create_profile) }
    private val btn_phone by lazy { findViewById<ImageButton>(R.id.btn_phone) }
    private val layout_hint_create_profile by lazy { findViewById<LinearLayout>(R.id.layout_hint_create_profile) }
    private val layout_profile_header_buttons by lazy { findViewById<LinearLayout>(R.id.layout_profile_header_buttons) }
    private val icp by lazy { findViewById<TextView>(R.id.icp) }

    /**
     * Permissions the wallpaper picker needs. On Android 13 (TIRAMISU) and later, onCreate
     * replaces this pair with READ_MEDIA_IMAGES, because the storage permissions no longer grant
     * access to images there.
     */
    private var pers =
        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    /**
     * Registered while the activity is being constructed, as registerForActivityResult requires
     * before the activity starts. Its callback only logs the chosen URI or its absence.
     */
    val pickMedia = registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
        if (uri != null) {
            Log.d("PhotoPicker", "Selected URI: $uri")
        } else {
            Log.d("PhotoPicker", "No media selected")
        }
    }

    /**
     * The order of steps matters here. The layout must be set before initView touches the lazy
     * views, and mPackageUtils must exist before grid clicks or initData use it. Profile data is
     * not loaded here; onResume does that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launcher)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pers = arrayOf(android.Manifest.permission.READ_MEDIA_IMAGES)
        }

        mPackageUtils = PackageUtils(this)

        // getBooleanExtra returns false when the extra is absent, so only a null intent would make
        // the !! throw.
        isResume = intent?.getBooleanExtra("isResume", false)!!


        initView()

        DialogUtils.showFirstHelp(this)


        if (isResume) {
            changeLockMode(1)
        }

        showHalfSplash()

    }

    /**
     * Called from onResume, after a profile is created, and after a profile is deleted. Example: a
     * file holding ["a", "b"] with App.sProfile set gives two grid entries, hides both hint
     * layouts, and shows the spinner and header buttons.
     */
    internal fun initData() {
        // The profile file holds the whitelisted package names as an ArrayList<String>. When there
        // is no file, the lists are emptied and the create-profile hint is shown.
        val obj = SerializableUtils.readSerializableFile(App.sProfile)
        //load the white-listed apps of the current profile
        appWhiteList.clear()
        if (obj != null) {
            // Because of erasure, only the ArrayList type is checked at runtime. A non-String
            // element would fail in the loop below.
            mWhiteApps = obj as ArrayList<String>
            // Shares this same list object with App, so other components read the whitelist
            // initData just loaded.
            App.sWhiteApps = mWhiteApps
            for (package_name in mWhiteApps) {
                var pi = mPackageUtils!!.getPackageInfo(package_name)
                // Stamps the stored name onto the info that PackageUtils returns, so the grid
                // click reports the name saved in the profile.
                pi?.packageName = package_name
                appWhiteList.add(pi)
            }
        } else {
            mWhiteApps = ArrayList()
            App.sWhiteApps = mWhiteApps
        }


        // layout
        if (appWhiteList.size > 0) {
            layout_hint_create_profile.visibility = View.GONE
            layout_button_first_profile.visibility = View.GONE
        } else {
            layout_hint_create_profile.visibility = View.VISIBLE

            layout_button_first_profile.visibility = View.VISIBLE
        }

        // The spinner and header buttons depend only on whether a profile name is set, not on how
        // many apps it holds.
        if (!TextUtils.isEmpty(App.sProfile)) {
            spinner_profile.visibility = View.VISIBLE
            layout_profile_header_buttons.visibility = View.VISIBLE
        } else {
            spinner_profile.visibility = View.GONE

            layout_profile_header_buttons.visibility = View.GONE
        }
    }

    /**
     * Wires every listener once and is called only from onCreate. Data is filled in later by
     * initData in onResume.
     */
    private fun initView() {

        toolbar.setBackgroundColor(Color.parseColor("#323c9c"))
        toolbar.setTitleTextColor(Color.parseColor("#ffffff"))
        setSupportActionBar(toolbar)

        /****************** ProfileApps *******************/

        val layoutManager = GridLayoutManager(this, 4)
        grid_apps_white.layoutManager = layoutManager
        mAdapter.setAdapter(appWhiteList)
        grid_apps_white.adapter = mAdapter

        // Tapping a tile launches that package through PackageUtils.RunApp. The position/selection
        // callback does nothing on this screen.
        mAdapter.setOnClickListener(object : onClickItem {
            override fun setOnClickItem(packname: String) {
                if (mPackageUtils != null) {
                    mPackageUtils!!.RunApp(
                        this@MainActivity,
                        packname, false
                    )
                }
            }

            override fun setOnClickItem(position: Int, isSelected: Boolean) {

            }


        })

        button_pick_apps.setOnClickListener {

            startActivity(Intent(this, AppSelectionActivity::class.java))
            UMPostUtils.onEvent(this, "applist_click")
        }

        // Checks run in a fixed order: a PIN must exist, then at least one app, then
        // DialogUtils.showUSAGEDialog must return true. Example: with no PIN only the set-PIN
        // dialog appears. With a PIN but an empty grid, only the toast appears.
        button_lock.setOnClickListener {


            //pin required
            if (TextUtils.isEmpty(App.sPin)) {
                DialogUtils.showSetPinDialog(this)
                return@setOnClickListener
            }

            // no apps picked
            if (appWhiteList.size == 0) {
                Utils.showToast(this@MainActivity, R.string.toast_error_req_pick_apps)
                return@setOnClickListener
            }

            if(DialogUtils.showUSAGEDialog(this)){
                // From normal mode, locking needs the PIN again. In any other mode a press returns
                // straight to mode 0. The PIN test always passes here, because an empty PIN
                // already returned above.
                if (curMode == 0 && !TextUtils.isEmpty(App.sPin)) {
                    DialogUtils.showInputPinDialog(DialogUtils.DIALOG_PWD_LOCK, this,object : onPwdListener{
                        override fun onSuccess() {
                            changeLockMode(1)
                        }
                    })
                } else {
                    changeLockMode(0)
                }
            }


            // Recorded for every press that gets past the two early returns, whatever the dialogs
            // decide.
            UMPostUtils.onEvent(this, "lock_click")
        }

        // Unlocking needs the PIN. On success, the UI returns to mode 0 and LockingService is
        // stopped. changeLockMode(0) alone does not stop the service.
        button_unlock.setOnClickListener {
            DialogUtils.showInputPinDialog(DialogUtils.DIALOG_PWD_UNLOCK, this,object : onPwdListener{
                override fun onSuccess() {
                    changeLockMode(0)
                    stopService(
                        Intent(
                            applicationContext,
                            LockingService::class.java
                        )
                    )
                }
            })


        }

        button_pick_wallpaper.setOnClickListener {
            UMPostUtils.onEvent(this, "paper_click");

            // Request code 11 matches the case in onPermissionsGranted, which opens the picker
            // once the permissions are granted.
            val dop = DOPermissions.getInstance()
            if (!dop.hasPermission(this, *pers)) {
                dop.getPermissions(this, "设置壁纸需要用到存储权限", 11, *pers)
            } else {
                setWallpaper()
            }

        }
        // Launches the named package if it is installed, otherwise opens its store page. If no
        // activity handles either intent, the exception ends in the toast. The banner is set to
        // GONE at the end of initView.
        banner.setOnClickListener {
            try {
                if (Utils.checkAppInstalled(this, "com.idostudy.picturebook")) {
                    startActivity(packageManager.getLaunchIntentForPackage("com.idostudy.picturebook"))
                } else {
                    UMPostUtils.onEvent(this, "banner_click");
                    val uri = Uri.parse("market://details?id=com.idostudy.picturebook")
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                }

            } catch (e: Exception) {
                Toast.makeText(this, "未找到应用商店", Toast.LENGTH_SHORT).show()
            }
        }

        // The input callback runs when the dialog's input is confirmed. If createProfile rejects
        // the name it changes nothing, and initData and initSpinner just redraw the current state.
        button_first_profile.setOnClickListener { v ->
            MaterialDialog.Builder(this@MainActivity)
                .title(R.string.dialog_title_create_profile)
                .content(R.string.dialog_msg_new_profile)
                .negativeText(R.string.button_cancel)
                .positiveText(R.string.button_ok)
                .input("", "") { dialog1, input ->
                    createProfile(input.toString())
                    initData()
                    initSpinner()
                }
                .onPositive { dialog1, which -> }
                .show()


        }

        // Returns at once when no profile name is set. In that case the spinner is filled only
        // after a profile is created.
        initSpinner()

        // If the stored path does not decode to a bitmap, the layout's default background stays.
        setBackgroundImg(App.sImagePath)


          // Runs on the main thread one second after setup. It increments the launch counter saved
          // under "run_time". Example: the first launch saves 1 and shows nothing. The second
          // saves 2 and shows the market dialog, and every later launch shows it too.
          Handler().postDelayed({

            var run_time = PreferencesUtil.getInt("run_time", 0);
            run_time = run_time + 1
            PreferencesUtil.saveValue("run_time",run_time)
            if(PreferencesUtil.getInt("run_time",0) >=2){
                DialogUtils.showAppMarketDialog(this)
            }
        },1000)

        banner.visibility = View.GONE

        // Html.fromHtml renders the underline markup, and tapping the text opens ICPActivity.
        icp.setText(Html.fromHtml("备案号：<u>京ICP备18060885号-20A</u>"))
        icp.setOnClickListener {

            startActivity(Intent(this@MainActivity, ICPActivity::class.java))
        }
    }

    /**
     * Builds two entries: the profile name without its "whiteapps_" prefix, then the delete
     * option. Example: "whiteapps_Kids" shows as "Kids". The spinner reports entry 0 when it is
     * first laid out, which triggers nothing. Only picking the last entry asks for deletion.
     */
    fun initSpinner() {
        if (TextUtils.isEmpty(App.sProfile)) return
        val filename = App.sProfile!!.replace("whiteapps_", "")
        val ss = arrayOf(filename, getString(R.string.spinner_option_delete_profile))
        val adapter = ArrayAdapter(this, R.layout.spinner_item_select, ss)
        adapter.setDropDownViewResource(R.layout.spinner_item_drop)
        spinner_profile.adapter = adapter
        spinner_profile.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // the last entry is the "delete profile" option
                if (ss.size == position + 1) {

                   MaterialDialog.Builder(this@MainActivity)
                        .title(getString(R.string.dialog_title_delete_profile, filename))
                        .content(
                            R.string.dialog_msg_delete_profile,
                            filename
                        )
                        .positiveText(R.string.button_ok)
                        .negativeText(R.string.button_cancel)
                        .onPositive { dialog1, which ->
                            SerializableUtils.delSerializableFile(
                                App.sProfile
                            )
                            // The file, the "profile" preference and App.sProfile are all cleared
                            // before initData runs. initData then finds no file, empties the
                            // lists, hides the spinner and shows the create hint.
                            PreferencesUtil.remove("profile")
                            App.sProfile = ""
                            Log.e("aaaaaa", "onItemSelected: " + App.sProfile)

                            initData()
                            mAdapter.notifyDataSetChanged()
                        }
                        .onNegative { dialog1, which -> spinner_profile.setAdapter(adapter) }

                        .show()


                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {

            }
        }

    }

    /**
     * Rejects a null or empty name and any name longer than 20 characters, each with a toast.
     * Example: "Kids" (4 characters) becomes "whiteapps_Kids" and is saved under the "profile"
     * preference. No profile file is written here, so initData shows the new profile as empty.
     */
    private fun createProfile(name: String?) {

        if (TextUtils.isEmpty(name)) {
            Toast.makeText(this@MainActivity, "用户名不能为空", Toast.LENGTH_LONG).show()
            return
        }

        if (name!!.length > 20) {
            Toast.makeText(this@MainActivity, "用户名不能大于20个字符", Toast.LENGTH_LONG).show()
            return
        }

        App.sProfile = "whiteapps_$name"
        PreferencesUtil.saveValue("profile", App.sProfile!!)
    }


    /**
     * Starts LockingService directly when overlay drawing is allowed (always before Android M) and
     * also one of these holds: DevicesUtils_Vivo.isVivoDevice() is false, getFloatPermissionStatus
     * is not 1, or the SDK is 23 or lower. Otherwise a dialog sends the user to the settings
     * screen. That result returns under MANAGE_OVERLAY.
     */
    private fun startFloatingService(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this)){
            if(!DevicesUtils_Vivo.isVivoDevice() || DevicesUtils_Vivo.getFloatPermissionStatus(this) !=1 || Build.VERSION.SDK_INT <= 23){
                startService(Intent(this,LockingService::class.java))
                return
            }

        }
        MaterialDialog.Builder(this)
            .title(R.string.dialog_title_usage_access)
            .content(getContentForFloatView())
            .positiveText(R.string.button_ok)
            .onPositive { dialog, which ->
                startActivityForResult(getIntentForFloatView(), MANAGE_OVERLAY)
            }
            .show()
    }

    /**
     * MobileInfoUtils.isMIUI() is checked first, so its message wins if both device checks match.
     */
    private fun getContentForFloatView(): String {
        if(MobileInfoUtils.isMIUI()){

            return getString(R.string.dialog_msg_warning_enable_floatview_access_2)
        }

        if(DevicesUtils_Vivo.isVivoDevice()){
            return getString(R.string.dialog_msg_warning_enable_floatview_access_3)
        }


        return getString(R.string.dialog_msg_warning_enable_floatview_access)
    }

    /**
     * Uses the intent from DevicesUtils_Vivo when isVivoDevice() is true. Otherwise it opens the
     * system overlay-permission page for this package.
     */
    private fun getIntentForFloatView(): Intent {
        if (DevicesUtils_Vivo.isVivoDevice()) {
            return DevicesUtils_Vivo.openVIVOSettingIntent(this)
        }
        return Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:" + this.packageName)
        )
    }


    /**
     * Handles only 0 and 1; any other value changes nothing. Both modes apply full screen and save
     * the state through Utils.saveLocalLockingState. Mode 1 also starts the service check and
     * collapses the status bar on every system UI visibility change. Mode 0 removes that listener
     * again.
     */
    fun changeLockMode(mode: Int) {
        when (mode) {
            0 -> {
                curMode = 0
                ScreenUtils.setFullScreen(window)
                layout_profile_header.visibility = View.VISIBLE
                toolbar.visibility = View.VISIBLE
                layout_profile_header_locked.visibility = View.GONE
                Utils.saveLocalLockingState(false) //save current mode
                window.decorView.setOnSystemUiVisibilityChangeListener(null)
            }
            1 -> {
                curMode = 1
                ScreenUtils.setFullScreen(window)
                layout_profile_header.visibility = View.GONE
                toolbar.visibility = View.GONE
                layout_profile_header_locked.visibility = View.VISIBLE
                textview_locked_profile_title.setText(R.string.app_name)
                startFloatingService()
                Utils.saveLocalLockingState(true) //save current mode
                val decorView = window.decorView
                decorView.setOnSystemUiVisibilityChangeListener { i ->
                    Utils.collapseStatusBar(this)
                }
            }
        }

    }

    /**
     * While locked, Back is ignored and the activity stays open.
     */
    public override fun onBackPressed() {
        if (curMode != 1) {
            super.onBackPressed()
        }
    }

    /**
     * The app wall entry is inflated but always hidden.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_launcher, menu)
        menu.findItem(R.id.menu_appwall).isVisible = false

        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.menu_feedback -> {
                com.dotools.dtcommon.utils.Utils.sendEmail(this, "feedback@app.example", "意见反馈")
            }
            R.id.menu_help -> MaterialDialog.Builder(this@MainActivity)
                .title(R.string.dialog_title_faq)
                .content(R.string.dialog_msg_help)
                .positiveText(R.string.button_ok)
                .negativeText(R.string.button_cancel)
                .show()
            R.id.menu_launcher -> UMPostUtils.onEvent(this, "more_click")
            // Settings are guarded by the PIN the same way locking is. With no PIN set, the user
            // is asked to create one first.
            R.id.menu_prefs -> {
                UMPostUtils.onEvent(this, "settings_click")
                if (TextUtils.isEmpty(App.sPin)) {
                    DialogUtils.showSetPinDialog(this)
                } else {
                    DialogUtils.showInputPinDialog(DialogUtils.DIALOG_PWD_SETTING, this,object : onPwdListener{
                        override fun onSuccess() {
                            startActivity(Intent(this@MainActivity,SettingActivity::class.java))
                        }
                    })
                }
            }

            R.id.menu_rate_app -> {
                Utils.appMarket(this)
            }

            R.id.menu_policy ->
                startActivity(Intent(this, PrivacyPolicyActivity::class.java))

            R.id.menu_xieyi ->
                startActivity(Intent(this,AgreementActivity::class.java))

        }
        return false
    }

    /**
     * Opens the image picker. The chosen image returns to onActivityResult under WALLPAPER.
     */
    fun setWallpaper() {
        val pickIntent =
            Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(pickIntent,
            WALLPAPER)
    }

    /**
     * For WALLPAPER, the picked URI is turned into a file path through the MediaStore DATA column,
     * and that path goes to setBackgroundImg. For MANAGE_OVERLAY, permission is checked again
     * directly, because resultCode is not used.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == WALLPAPER) {

            if (null == data || null == data.data) {
                return
            }

            //获取选中图片的URI
            val uri = data.data
            val filePathColumn = arrayOf(MediaStore.Images.Media.DATA)

            if (null != uri) {
                // 从数据库中查询指定的URI对应的图片
                val cursor =
                    contentResolver.query(uri, filePathColumn, null, null, null)
                if (null != cursor) {
                    //游标移至数据库表的第一个条目
                    cursor.moveToFirst()
                    //读取在数据库表中的指定列的索引值
                    val columnIndex = cursor.getColumnIndex(filePathColumn[0])

                    val path = cursor.getString(columnIndex)
                    cursor.close()
                    setBackgroundImg(path)
                }
            }
        } else if (requestCode == MANAGE_OVERLAY) {
            // Stays true on versions before M, where no overlay permission exists. From M on, it
            // follows Settings.canDrawOverlays, and only true starts LockingService.
            val canBack: Boolean
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(this)) {
                    canBack = false
                    Toast.makeText(this, "授权失败", Toast.LENGTH_SHORT).show()
                } else {
                    canBack = true
                }
            } else {
                canBack = true
            }
            if (canBack) {
                Toast.makeText(this, "授权成功", Toast.LENGTH_SHORT).show()
                startService(Intent(this, LockingService::class.java))

                UMPostUtils.onEvent(this,"overlay_ok")
            }
        }

    }

    /**
     * Request codes that onActivityResult uses to tell the wallpaper picker from the overlay
     * settings screen.
     */
    val WALLPAPER = 1
    val MANAGE_OVERLAY = 2
    /**
     * Decodes the whole file. Only when decoding succeeds is the path saved to App.sImagePath and
     * the "imagepath" preference, so a bad path leaves the previous choice in place.
     */
    fun setBackgroundImg(imagePath: String) {
        val bitmap = BitmapFactory.decodeFile(imagePath, null)
        if (bitmap != null) {
            App.sImagePath = imagePath
            PreferencesUtil.saveValue("imagepath", imagePath)
            wallpaper_img.setImageBitmap(bitmap)
        }

    }

    /**
     * Reloads the profile each time the screen returns, for example after AppSelectionActivity
     * edits the whitelist.
     */
    override fun onResume() {
        super.onResume()
        isActivityShow = true
        initData()
        mAdapter.notifyDataSetChanged()
    }

    override fun onPause() {
        super.onPause()
        isActivityShow = false
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Passes the result to DOPermissions so it can dispatch to the callback methods below.
        DOPermissions.getInstance().setRequestPermission(this, requestCode, permissions, grantResults)
    }

    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

        when (requestCode) {
            // 11 is the request code the wallpaper button uses.
            11 -> setWallpaper()
        }

    }

    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so showHalfSplash reads the new extras instead of those from
        // the launch.
        setIntent(intent)
        showHalfSplash()
    }


    /**
     * Reads the "isShowHalfSplash" extra, which is false when absent. If the intent is null, the
     * previous value is kept.
     */
    private fun showHalfSplash() {

        if (intent != null) {
            isShowHalfSplash = intent.getBooleanExtra("isShowHalfSplash", false)

        }
        Log.e("aabb", "showHalfInteraction")
    }
}
