/*
 * Callback for item clicks, either by position with a selection state or by package name.
 */
package com.miribex.controler

interface onClickItem {

    fun setOnClickItem(position : Int, isSelected: Boolean)

    fun setOnClickItem(packname : String)
}
