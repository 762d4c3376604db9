/*
 * Drives the AdCachePreloader of a freshly launched MainActivity: storing ads, asset bookkeeping,
 * completion status, cancellation, clearing and the disk store. Suspending calls go through onMain
 * so that they run on the main thread. Results are checked both in memory and in the journal files
 * under filesDir, named draratix_cache_journal_internal_ plus "vast" for ads or "asset" for
 * assets.
 */
package com.draratix.android.sdk.preload

import android.os.Looper
import com.draratix.android.sdk.api.data.AdCacheEntry
import com.draratix.android.sdk.api.data.AssetCacheEntry
import gs.yeapp.richClick.launchApp
import gs.yeapp.richClick.onMain
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.json.JSONException
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AdCachePreloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * launchApp returns only after the startup loadCacheFromDisk has finished, so each test starts
     * from a loaded cache.
     */
    private val preloader = launchApp().get().preloader

    private fun journal(name: String) = File(context.filesDir, "draratix_cache_journal_internal_$name")

    @Test
    fun storedAdIsJournaledThenHandedToTheListenerOnMain() {
        var stored: String? = null
        var onMainThread = false
        preloader.listener = PreloadListener {
            stored = it
            onMainThread = Looper.getMainLooper().isCurrentThread
        }
        val ad = preloader.getAdCacheEntry("ad1").apply { url = "https://ads.example/vast" }
        // getAdCacheEntry returns an entry without storing it, so the map is still empty.
        assertTrue(preloader.getAdCacheMap().isEmpty())

        onMain { preloader.storeAdCacheEntry("ad1", ad) }

        assertTrue(onMainThread)
        assertEquals("https://ads.example/vast", JSONObject(stored!!).getString("url"))
        // After storing, getAdCacheEntry returns the very object that was stored, not a new one.
        assertSame(ad, preloader.getAdCacheEntry("ad1"))
        assertSame(ad, preloader.getAdCacheMap()["ad1"])
        // The ad journal is a JSON object keyed by ad id, and each value is that entry's
        // serialized form.
        assertEquals("ad1", JSONObject(journal("vast").readText()).getJSONObject("ad1").getString("identifier"))
    }

    @Test
    fun adMapIsRefusedOffTheMainThread() {
        // getAdCacheMap asserts the main thread, so calling it from an IO thread throws
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { runBlocking(Dispatchers.IO) { preloader.getAdCacheMap() } }
    }

    @Test
    fun journalThatIsNotJsonThrowsOutOfLoad() {
        journal("vast").writeText("not json")
        // Parsing a corrupt ad journal is not caught, so its JSONException escapes
        // loadCacheFromDisk.
        assertThrows(JSONException::class.java) { onMain { preloader.loadCacheFromDisk() } }
    }

    @Test
    fun assetsAreKeptInMapAndJournal() {
        val url = "https://cdn.example/video.mp4"
        // Asset journal keys are the url passed through hashUrl, not the raw url.
        val key = AdCachePreloader.hashUrl(url)
        val asset = AssetCacheEntry(url).apply {
            cacheComplete = true
            preloadedOffers.add("ad1")
        }
        fun journaled() = JSONObject(journal("asset").readText()).optJSONObject(key)
        onMain {
            preloader.putAsset(url, asset)
            assertSame(asset, preloader.getAssetByUrl(url))
            // getAssetForAd finds an asset by the ad ids in its preloadedOffers. An ad that no
            // asset lists gives null.
            assertSame(asset, preloader.getAssetForAd("ad1"))
            assertNull(preloader.getAssetForAd("ad2"))
            assertTrue(journaled()!!.getBoolean("CacheComplete"))

            // markAssetIncomplete rewrites the journal with CacheComplete false, while
            // markAssetIncompleteByUrl clears the flag on the in-memory object.
            preloader.markAssetIncomplete(url)
            assertFalse(journaled()!!.getBoolean("CacheComplete"))
            asset.cacheComplete = true
            preloader.markAssetIncompleteByUrl(url)
            assertFalse(asset.cacheComplete)

            preloader.deleteAsset(url)
            // Once an asset is deleted, getAssetByUrl returns a fresh entry instead of null, and
            // the key is gone from the journal.
            assertNotSame(asset, preloader.getAssetByUrl(url))
            assertNull(journaled())
        }
    }

    @Test
    fun adIsCompleteOnlyWhenItsAssetIsStoredAndComplete() {
        val status = onMain {
            // The four ads cover these cases: none has no media url, unknown names a url with no
            // stored asset, partial names an unfinished asset, and done names a complete one. Only
            // done counts as complete.
            mapOf("none" to null, "unknown" to "u0", "partial" to "u1", "done" to "u2").forEach { (id, media) ->
                preloader.storeAdCacheEntry(id, AdCacheEntry(id, preloader).apply { mediaAssetUrl = media })
            }
            preloader.putAsset("u1", AssetCacheEntry("u1"))
            preloader.putAsset("u2", AssetCacheEntry("u2").apply { cacheComplete = true })
            preloader.getCacheCompletionStatus()
        }
        assertEquals(mapOf("none" to false, "unknown" to false, "partial" to false, "done" to true), status)
    }

    @Test
    fun cancelDownloadStopsOneOrAllAndThePreloaderGoesOn() {
        // Both jobs run in the preloader's own scope, but only the first is registered in
        // activeJobs, under u1.
        val one = preloader.launch { delay(60_000) }
        val other = preloader.launch { delay(60_000) }
        preloader.activeJobs["u1"] = one

        // A url with no registered job cancels nothing.
        onMain { preloader.cancelDownload("u0") }
        assertFalse(other.isCancelled)
        onMain { preloader.cancelDownload("u1") }
        assertTrue(one.isCancelled)
        assertFalse(other.isCancelled)

        // A null url cancels every job in the preloader's scope, registered or not, yet putAsset
        // and getAssetByUrl still work afterwards.
        onMain { preloader.cancelDownload(null) }
        assertTrue(other.isCancelled)
        val asset = AssetCacheEntry("u2")
        onMain { preloader.putAsset("u2", asset) }
        assertSame(asset, onMain { preloader.getAssetByUrl("u2") })
    }

    @Test
    fun clearCacheEmptiesMapsJournalsAndDiskCache() {
        val cleared = onMain {
            preloader.storeAdCacheEntry("ad1", AdCacheEntry("ad1", preloader))
            preloader.putAsset("u1", AssetCacheEntry("u1").apply { preloadedOffers.add("ad1") })
            preloader.storeAssetLocked("key", "value")
            preloader.clearCache()
        }
        assertTrue(cleared)
        assertTrue(preloader.getAdCacheMap().isEmpty())
        assertNull(preloader.getAssetForAd("ad1"))
        // clearCache deletes both journal files outright rather than emptying them.
        assertFalse(journal("vast").exists())
        assertFalse(journal("asset").exists())
        // The disk store is wiped too, so the cleared key reads back as an empty string.
        assertEquals("", onMain { preloader.readJournalFile("key", context) })
    }

    @Test
    fun lockedStoreIsReadBack() {
        // storeAssetLocked writes to the same disk store that readJournalFile reads, under the
        // given key.
        assertEquals("value", onMain {
            preloader.storeAssetLocked("key", "value")
            preloader.readJournalFile("key", context)
        })
    }
}
