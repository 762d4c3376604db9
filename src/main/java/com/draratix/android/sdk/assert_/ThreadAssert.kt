/*
 * Compares the current thread with the main looper's thread and throws IllegalStateException, via
 * check, when they do not match.
 */
package com.draratix.android.sdk.assert_

import android.os.Looper

class ThreadAssert {
    fun runningOnMainThread() = check(onMainThread()) { "Expected to run on the main thread" }

    fun runningOnBackgroundThread() = check(!onMainThread()) { "Expected to run on a background thread" }

    private fun onMainThread() = Looper.getMainLooper().thread == Thread.currentThread()
}
