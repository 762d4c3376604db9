/*
 * Provides the onMain and launchApp helpers shared by the Robolectric tests. It also checks that
 * an ad and an asset stored by one MainActivity are loaded, field for field, by the next one after
 * the first is destroyed.
 */
package gs.yeapp.richClick

import android.os.Looper
import com.draratix.android.sdk.api.data.AdCacheEntry
import com.draratix.android.sdk.api.data.AssetCacheEntry
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/** Runs block in a main-thread coroutine, turning the main looper until it is done. */
fun <T> onMain(block: suspend CoroutineScope.() -> T): T {
    // Robolectric runs the test on the main looper's thread, so work dispatched to Main only runs
    // when that looper is idled, and blocking on it directly would hang.
    val result = MainScope().async(block = block)
    // Work may reach the looper from other threads, for example after IO dispatch. The loop
    // therefore keeps idling, with a 1 ms sleep each pass, until the block completes, rather than
    // idling once.
    while (!result.isCompleted) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(1)
    }
    // result is already complete, so await returns at once or rethrows the block's exception,
    // which lets assertThrows see it.
    return runBlocking { result.await() }
}

/** Starts the app and waits until its cache has loaded. */
fun launchApp(): ActivityController<MainActivity> {
    val app = Robolectric.buildActivity(MainActivity::class.java).setup()
    // Joins every child of the activity's scope, which is the loadCacheFromDisk job launched in
    // onCreate.
    onMain { app.get().scope.coroutineContext.job.children.forEach { it.join() } }
    return app
}

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Before
    fun showLog() {
        ShadowLog.stream = System.out
    }

    @Test
    fun nextLaunchLoadsTheStoredAdAndAsset() {
        val first = launchApp()
        val preloader = first.get().preloader
        val media = "https://cdn.example/video.mp4"
        val ad = AdCacheEntry("ad1", preloader).apply {
            url = "https://ads.example/vast"
            lastParseDate = 42
            tagParseFailures = 1
            tagDownloadFailures = 2
            vastJsonString = "<VAST/>"
            mediaAssetUrl = media
        }
        val asset = AssetCacheEntry(media).apply {
            length = 100
            mediaDownloadFailures = 3
            lastCacheDate = 7
            cacheComplete = true
            preloadedOffers.add("ad1")
        }
        onMain {
            preloader.storeAdCacheEntry("ad1", ad)
            preloader.putAsset(media, asset)
        }
        // destroy closes the preloader and cancels its scope, while the journal files stay on disk
        // for the next launch.
        first.destroy()

        val next = launchApp().get().preloader
        // Comparing serialize() strings checks every ad field at once, including the nullable
        // mediaAssetUrl.
        assertEquals(ad.serialize().toString(), next.getAdCacheMap().getValue("ad1").serialize().toString())
        val loaded = onMain { next.getAssetByUrl(media) }
        // The expected list is compared field by field against the reloaded asset, in the same
        // order, with Long and Int types matching the properties.
        assertEquals(
            listOf(media, 100L, 3, 7L, true, listOf("ad1")),
            with(loaded) { listOf(mediaAssetUrl, length, mediaDownloadFailures, lastCacheDate, cacheComplete, preloadedOffers) },
        )
    }
}
