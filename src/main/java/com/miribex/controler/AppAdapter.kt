/*
 * Shows one icon and one name for each AppPackageInfo, and reports a tap on the icon as that
 * entry's package name through the onClickItem listener. The list is taken from AppPackageInfos at
 * construction and can be replaced later with setAdapter.
 */
package com.miribex.controler

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.miribex.controler.bean.AppPackageInfo
import com.miribex.controler.bean.AppPackageInfos
import java.util.ArrayList

class AppAdapter(appinfo : AppPackageInfos?) : RecyclerView.Adapter<AppAdapter.item>() {

    var appinfo : List<AppPackageInfo>? = appinfo?.getInfos()
    private var onClickItem : onClickItem? = null

    /**
     * Only replaces the list reference; no notify call is made here.
     */
    fun setAdapter(list : ArrayList<AppPackageInfo>){
        this.appinfo = list
    }

    fun setOnClickListener(onClickItem : onClickItem){
        this.onClickItem = onClickItem
    }


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter.item {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.layout_launcher_app_item, parent, false)
        return item(view)
    }

    override fun getItemCount(): Int {
        // A null list, as when null was passed to the constructor, shows zero rows instead of
        // failing.
        return appinfo?.size ?: 0
    }

    override fun onBindViewHolder(holder: AppAdapter.item, position: Int) {
        holder.iv_icon?.setImageDrawable(appinfo!![position].appIcon)
        holder.tv_name?.text = appinfo!![position].name
        // The click reads appinfo at the bound position at the moment of the tap, so it uses
        // whichever list is current then.
        holder.iv_icon?.setOnClickListener {
            onClickItem?.setOnClickItem(appinfo!![position].packageName)
        }
    }

    class item(v : View) :  RecyclerView.ViewHolder(v){

        var iv_icon : ImageView? = null
        var tv_name : TextView? = null

        init {
            iv_icon = v.findViewById(R.id.iv_icon)
            tv_name = v.findViewById(R.id.tv_name)

        }

    }

}
