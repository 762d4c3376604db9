/*
 * A single-method callback, so a lambda can implement it.
 */
package com.draratix.android.sdk.preload

fun interface PreloadListener {
    /** Called on the main thread with the stored ad's JSON. */
    fun onAdStored(ad: String)
}
