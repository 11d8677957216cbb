/*
 * Declares one callback, onSuccess, which takes no arguments.
 */
package com.miribex.controler

interface onPwdListener {
    fun onSuccess()
}
