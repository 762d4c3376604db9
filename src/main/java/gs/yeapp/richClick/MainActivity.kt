/*
 * Creates an AdCachePreloader bound to the activity's MainScope and starts loading the stored
 * cache in that scope. On destroy it closes the preloader before cancelling the scope. Tests read
 * scope and preloader directly, which is why both are internal.
 */
package gs.yeapp.richClick

import android.app.Activity
import android.os.Bundle
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.preload.AdCachePreloader
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class MainActivity : Activity() {
    internal val scope = MainScope()
    internal lateinit var preloader: AdCachePreloader

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        preloader = AdCachePreloader(
            ClientErrorController(),
            applicationContext,
            NetworkController(),
            scope = scope,
            assert = ThreadAssert(),
        )
        // The load runs as a child of scope, so launchApp can join it. Destroying the activity
        // before the load finishes cancels it.
        scope.launch { preloader.loadCacheFromDisk() }
    }

    override fun onDestroy() {
        preloader.close()
        scope.cancel()
        super.onDestroy()
    }
}
