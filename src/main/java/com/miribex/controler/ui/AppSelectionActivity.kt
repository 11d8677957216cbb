/*
 * Lets the user pick which installed apps go on a saved whitelist, shown as a four-column grid of
 * icons. On create, a progress dialog opens and an RxJava chain reads the stored whitelist and the
 * installed package list on an IO thread. It marks apps already whitelisted and seeds
 * appSelectList with them, then hands the list to the adapter on the main thread. Taps in the
 * adapter flip each item's isSelected and call back here to add or remove the app and refresh the
 * toolbar count. The save menu item writes the chosen package names back to the file and to
 * App.sWhiteApps, then closes the screen.
 */
package com.miribex.controler.ui

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.afollestad.materialdialogs.MaterialDialog
import com.dotools.umlibrary.UMPostUtils
import com.miribex.controler.App
import com.miribex.controler.R
import com.miribex.controler.bean.AppPackageInfo
import com.miribex.controler.bean.AppPackageInfos
import com.miribex.controler.onClickItem
import com.miribex.controler.utils.PackageUtils
import com.miribex.controler.utils.SerializableUtils
import com.miribex.controler.utils.Utils

import io.reactivex.Observable
import io.reactivex.ObservableOnSubscribe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import java.text.Collator
import java.util.Collections
import java.util.HashMap
import java.util.Locale

class AppSelectionActivity : BaseActivity() {

    private var linearlayoutAppSelection: LinearLayout? = null
    private var toolbar: Toolbar? = null
    private var gridAppsSelection: RecyclerView? = null
    /**
     * Starts with no data, so getItemCount returns 0 until updateListUi supplies the scanned list.
     */
    var mAppAdapter = appAdapter(null)
    var mLoadingDialog: MaterialDialog? = null
    /**
     * Kept so onDestroy can dispose the scan, dropping any result still waiting to be delivered to
     * the main thread.
     */
    private var mScan: Disposable? = null
    // 以前允许使用的app集合
    var appSelectList = ArrayList<AppPackageInfo>()
    var mPackageUtils: PackageUtils? = null
    /**
     * Package names read from App.sProfile; saveAppList clears and refills this same list and then
     * assigns it to App.sWhiteApps, so both refer to one list afterwards.
     */
    var mWhiteApps = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_selection)
        linearlayoutAppSelection = findViewById(R.id.linearlayout_app_selection)
        toolbar = findViewById(R.id.toolbar)
        gridAppsSelection = findViewById(R.id.grid_apps_selection)
        mPackageUtils = PackageUtils(this)
        initView()
        // Four icons per row.
        val gridLayoutManager = GridLayoutManager(this, 4)
        gridAppsSelection?.layoutManager = gridLayoutManager
        gridAppsSelection?.adapter = mAppAdapter
    }

    fun initView() {
        // The title shows an empty count until the scan finishes.
        updateToolbar(0)
        mLoadingDialog = MaterialDialog.Builder(this).title(R.string.dialog_title_scanning_apps)
                .content(R.string.dialog_msg_scanning).progress(true, 0).show()

        // The dialog must be assigned first, because the completion and error callbacks of the
        // scan dismiss it through mLoadingDialog.
        initData()
    }

    private fun initData() {
        //首先读取白名单app列表
        var observable = Observable.create(ObservableOnSubscribe<AppPackageInfos> { emitter ->
            val whiteAppObj = SerializableUtils.readSerializableFile(App.sProfile)
            if (whiteAppObj != null)
                // The cast expects the ArrayList<String> that saveAppList writes; when nothing is
                // read, the empty list from the field stays.
                mWhiteApps = whiteAppObj as ArrayList<String>

            val allAppInfo = mPackageUtils?.allPackageInfos
            //检查已经存在白名单列表的app
            checkSelected(allAppInfo!!, mWhiteApps)
            emitter.onNext(allAppInfo!!)
            emitter.onComplete()
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
        // Because of observeOn, both callbacks run on the main thread. The scanning dialog closes
        // only after the list has been handed to the adapter, or when the scan fails.
        mScan = observable.doOnNext {
            updateListUi(it)
        }.doOnComplete {
            mLoadingDialog?.dismiss()
        }.subscribe({}, { mLoadingDialog?.dismiss() })
    }

    override fun onDestroy() {
        super.onDestroy()
        mScan?.dispose()
    }

    private fun updateListUi(allAppInfo: AppPackageInfos) {
        // A result with null infos leaves the grid empty and installs no click listener.
        if (allAppInfo.infos != null) {
            mAppAdapter.setAdapter(allAppInfo)
            mAppAdapter.notifyDataSetChanged()
            // The listener closes over this allAppInfo, so a position indexes the same list the
            // adapter was given.
            mAppAdapter.setOnClickListener(object : onClickItem {
                override fun setOnClickItem(position: Int, isSelected: Boolean) {
                    if (isSelected) {
                        appSelectList.add(allAppInfo.infos.get(position))
                    } else {
                        if (appSelectList.size > 0) {
                            // Removes the first entry equal to the tapped item; the entries from
                            // checkSelected are the same objects the adapter holds.
                            appSelectList.remove(allAppInfo.infos.get(position))
                        }
                    }
                    // Example: two whitelisted apps loaded plus one tap to select gives a count of
                    // 3 in the title.
                    updateToolbar(appSelectList.size)

                }

                override fun setOnClickItem(packname: String) {
                }
            })
            updateToolbar(appSelectList.size)
        }
    }

    private fun saveAppList() {
        // An empty selection is refused with a toast, so this screen never stores an empty
        // whitelist and stays open.
        if (appSelectList.size > 0) {
            // Rebuilt from the current selection rather than appended to, so deselected apps drop
            // out.
            mWhiteApps.clear()
            for (item in appSelectList) {
                mWhiteApps.add(item.packageName)
            }
            // Written to the same file initData reads the next time the screen opens.
            SerializableUtils.inputSerializableFile(mWhiteApps, App.sProfile)
            App.sWhiteApps.clear()
            App.sWhiteApps = mWhiteApps
            Toast.makeText(this, "保存成功", Toast.LENGTH_LONG).show()
            val hashMap = HashMap<String, String>()
            hashMap["app_selected_num"] = mWhiteApps.size.toString()
            // Only the number of selected apps is reported in the analytics event.
            UMPostUtils.onEventMap(this, "app_selected_num", hashMap)
            finish()
        } else {
            Utils.showToast(this, "请选择一个您孩子可以使用的APP软件")
        }
    }

    /**
     * The loops compare every app against every name; a name listed twice adds its app to
     * appSelectList twice, so the count would be one higher.
     */
    private fun checkSelected(apps: AppPackageInfos, whiteList: ArrayList<String>) {
        for (i in apps.infos) {
            for (name in whiteList) {
                if (i.packageName == name) {
                    i.isSelected = true
                    appSelectList.add(i)
                }
            }
        }
    }

    private fun updateToolbar(size: Int) {
        if (toolbar != null) {
            // The size only chooses between the two titles; the number shown is read from
            // appSelectList itself.
            if (size > 0) {
                toolbar?.title = getString(R.string.activity_title_pick_apps, appSelectList.size.toString())
            } else {
                toolbar?.title = getString(R.string.activity_title_pick_apps, "")
            }
            toolbar?.setBackgroundColor(Color.parseColor("#323c9c"))
            toolbar?.setTitleTextColor(Color.parseColor("#ffffff"))
            toolbar?.setNavigationIcon(R.drawable.md_nav_back)
            // Runs on every update, registering the toolbar as the action bar again and replacing
            // the back-arrow handler each time.
            setSupportActionBar(toolbar)
            toolbar?.setNavigationOnClickListener {
                finish()
            }
        }

    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_app_selection, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Dispatches on the menu item's order rather than its id; order 0 is treated as save.
        when (item.order) {
            0 -> {
                saveAppList()
            }
        }
        return false
    }

    private fun appsort(packageInfos: AppPackageInfos) {
        val cmp = Collator.getInstance(Locale.CHINA)
        Collections.sort(packageInfos.infos, cmp)

    }

    /**
     * Reads and writes isSelected directly on the AppPackageInfo objects, so the selection
     * survives view recycling and matches what the activity tracks.
     */
    class appAdapter(appinfo: AppPackageInfos?) : RecyclerView.Adapter<item>() {
        var appinfo: List<AppPackageInfo>? = appinfo?.infos
        private var onClickItem: onClickItem? = null
        fun setAdapter(appinfo: AppPackageInfos?) {
            // Throws if given null; it only replaces the list reference, so the caller must also
            // call notifyDataSetChanged.
            this.appinfo = appinfo!!.infos
        }

        fun setOnClickListener(listener: onClickItem) {
            onClickItem = listener
        }

        override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): item {
            val view = LayoutInflater.from(viewGroup.context).inflate(R.layout.layout_grid_app_item, viewGroup, false)
            return item(view)
        }

        override fun getItemCount(): Int {
            if (appinfo != null) {
                return appinfo?.size!!
            } else {
                return 0
            }
        }

        override fun onBindViewHolder(viewHolder: item, position: Int) {
            viewHolder?.iv_icon?.setImageDrawable(appinfo?.get(position)?.appIcon)
            viewHolder?.tv_name?.text = appinfo?.get(position)?.name
            // Items flagged as system apps show the alert overlay.
            if (appinfo?.get(position)?.isSystem!!) {
                viewHolder?.ll_alert?.visibility = View.VISIBLE
            } else {
                viewHolder?.ll_alert?.visibility = View.GONE
            }
            //onbinde时就是根据当前应用的状态判断是否选中
            if (appinfo?.get(position)?.isSelected!!) {
                viewHolder?.ll_picked?.visibility = View.VISIBLE
            } else {
                viewHolder?.ll_picked?.visibility = View.GONE
            }
            // The handler captures this bind's position and takes the current state from the
            // picked overlay's visibility, not from the item's flag.
            viewHolder?.iv_icon?.setOnClickListener {
                var isSelect = if (viewHolder?.ll_picked != null && viewHolder.ll_picked?.visibility == View.VISIBLE) {
                    //已经打钩
                    viewHolder.ll_picked?.visibility = View.GONE
                    false
                } else {
                    viewHolder?.ll_picked?.visibility = View.VISIBLE
                    // Selecting hides the alert; deselecting does not bring it back until the item
                    // is bound again.
                    viewHolder?.ll_alert?.visibility = View.GONE
                    true
                }
                // Stores the new state in the data so that a later rebind shows the same overlay,
                // then informs the activity.
                appinfo?.get(position)?.isSelected = isSelect
                onClickItem?.setOnClickItem(position, isSelect)
            }
        }
    }

    /**
     * Holds the four views of layout_grid_app_item, looked up once for each inflated view.
     */
    class item(v: View) : RecyclerView.ViewHolder(v) {
        var iv_icon: ImageView? = null
        var tv_name: TextView? = null
        var ll_picked: LinearLayout? = null
        var ll_alert: LinearLayout? = null

        init {
            iv_icon = v.findViewById(R.id.iv_icon)
            ll_picked = v.findViewById(R.id.ll_picked)
            ll_alert = v.findViewById(R.id.ll_alert)
            tv_name = v.findViewById(R.id.tv_name)
        }

    }
}
