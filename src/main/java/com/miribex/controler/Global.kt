/*
 * Holds two fixed numeric splash IDs as compile-time constants in a companion object.
 */
package com.miribex.controler

class Global {

    companion object {
        const val ttSplashId = 831560040
        const val gdtAppSplashId = 7090353008936147L
    }
}
