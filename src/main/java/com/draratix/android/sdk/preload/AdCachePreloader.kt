/*
 * Keeps an in-memory index of cached ads and media assets, saves each index as a JSON journal
 * through its own CacheSerializer, and hands asset contents to a DiskLruCacheHelper.
 * loadCacheFromDisk must run first: it opens the disk cache, parses both journals on the IO scope,
 * then replaces both maps on the main thread and rewrites the journals. Most changes update a map
 * and then rewrite the whole matching journal. Assets are keyed by the lowercase hex MD5 of their
 * URL. Ads point to assets through mediaAssetUrl, and assets list ad ids in preloadedOffers.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.api.data.AdCacheEntry
import com.draratix.android.sdk.api.data.AssetCacheEntry
import com.draratix.android.sdk.assert_.ThreadAssert
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.utility.CacheFileStore
import com.draratix.android.sdk.utility.CacheSerializer
import com.draratix.android.sdk.utility.ErrorType
import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.JournalSerializer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.newCoroutineContext
import kotlinx.coroutines.plus
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import kotlin.coroutines.CoroutineContext

/**
 * ad cache preloader
 */
@Suppress("SpellCheckingInspection")
internal class AdCachePreloader(
    private val clientErrorController: ClientErrorController,
    private val appContext: Context,
    private val networkController: NetworkController,
    private val diskLruCacheHelper: DiskLruCacheHelper = DefaultDiskLruCacheHelper(appContext),
    private val adCacheSerializer: CacheSerializer = JournalSerializer(
        "draratix_cache_journal_internal_vast",
        clientErrorController
    ),
    private val assetCacheSerializer: CacheSerializer = JournalSerializer(
        "draratix_cache_journal_internal_asset",
        clientErrorController
    ),
    scope: CoroutineScope,
    private val assert: ThreadAssert,
    private val supervisorJob: Job = SupervisorJob(),
) : PreloadInterface, CoroutineScope {

    /**
     * Receives onAdStored on the main dispatcher. While this is null, stored ads send no
     * notification.
     */
    override var listener: PreloadListener? = null
    /**
     * Adding the given context replaces the Job element with supervisorJob and the dispatcher with
     * IO. Work started here becomes a child of supervisorJob, which is what cancelDownload(null)
     * cancels, and a failing child does not cancel its siblings.
     */
    private val scope = scope + scope.newCoroutineContext(supervisorJob + Dispatchers.IO)

    /**
     * In a property initializer the constructor parameter shadows the property, so this store gets
     * the caller's original scope, not the IO supervisor scope.
     */
    private val cacheFileStore =
        CacheFileStore(appContext, clientErrorController, networkController, diskLruCacheHelper, scope)

    // Ad cache entries keyed by ad id.
    private val adCacheMap: ConcurrentMap<String, AdCacheEntry> = ConcurrentHashMap()

    // Asset cache entries keyed by the MD5 hash of the asset URL.
    private val assetCacheMap: ConcurrentMap<String, AssetCacheEntry> = ConcurrentHashMap()

    /**
     * Makes launch or async on this instance use the IO supervisor context built above.
     */
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    companion object {
        /**
         * The URL's UTF-8 bytes give a 16-byte digest, and each byte becomes two lowercase hex
         * digits, so keys are always 32 characters. Other methods repeat this computation inline,
         * and their results must match it for lookups to hit.
         */
        fun hashUrl(url: String): String {
            val digest = MessageDigest.getInstance("MD5").digest(url.toByteArray())
            return digest.joinToString("") { "%02x".format(it) }
        }
    }

    /**
     * An unknown id gets a fresh entry that is not added to the map.
     */
    override fun getAdCacheEntry(adId: String): AdCacheEntry {
        return adCacheMap[adId] ?: AdCacheEntry(adId, this)
    }

    override suspend fun storeAdCacheEntry(adId: String, adCacheEntry: AdCacheEntry) {
        // The map is updated before the journal write, so the saved journal already includes this
        // entry.
        assert.runningOnMainThread()
        adCacheMap[adId] = adCacheEntry
        saveCacheJournal()

        // putOpt leaves out mediaAssetURL when it is null, so the listener sees no key rather than
        // a null value.
        val serializedAd = JSONObject()
            .put("url", adCacheEntry.url)
            .put("identifier", adCacheEntry.identifier)
            .put("last_parse_date", adCacheEntry.lastParseDate)
            .put("tag_parse_failures", adCacheEntry.tagParseFailures)
            .put("tag_download_failures", adCacheEntry.tagDownloadFailures)
            .put("vastJSONString", adCacheEntry.vastJsonString)
            .putOpt("mediaAssetURL", adCacheEntry.mediaAssetUrl)
            .toString()

        withContext(Dispatchers.Main) {
            listener?.onAdStored(serializedAd)
        }
    }

    /**
     * This is a linear scan. The map order is undefined, so if several assets list the same ad id,
     * which one is returned is unspecified.
     */
    override fun getAssetForAd(adId: String): AssetCacheEntry? {
        return assetCacheMap.values.find {
            return@find it.preloadedOffers.contains(adId)
        }
    }

    override suspend fun getCacheCompletionStatus(): Map<String, Boolean> {
        val cacheCompletionStatus = mutableMapOf<String, Boolean>()
        // getAdCacheMap asserts the main thread, so this must be called on the main thread too.
        getAdCacheMap().forEach { (adId, adCacheEntry) ->
            val mediaAssetUrl = adCacheEntry.mediaAssetUrl
            // An ad with no media URL always counts as incomplete. For an unknown asset, the
            // result is the cacheComplete of a new AssetCacheEntry built for that URL.
            val status = if (mediaAssetUrl == null) {
                false
            } else {
                val hashedAssetUrl = hashUrl(mediaAssetUrl)
                val assetCacheEntry = assetCacheMap[hashedAssetUrl] ?: AssetCacheEntry(mediaAssetUrl)
                assetCacheEntry.cacheComplete
            }
            cacheCompletionStatus[adId] = status
        }
        return cacheCompletionStatus
    }

    override suspend fun markAssetIncompleteByUrl(url: String) {
        // Only the in-memory flag changes here. Unlike markAssetIncomplete, the asset journal is
        // not rewritten.
        withContext(scope.coroutineContext) {
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(url.toByteArray())
            val assetFileName = md5.digest().joinToString("") { "%02x".format(it) }
            withContext(scope.coroutineContext) {
                assetCacheMap[assetFileName]?.cacheComplete = false
            }
        }
    }

    /**
     * With a URL, only the job in activeJobs for that URL is cancelled; a missing key does
     * nothing, and the entry stays in the map. With null, each child of supervisorJob is logged
     * and then all of them are cancelled.
     */
    override suspend fun cancelDownload(url: String?) {
        if (url != null) {
            activeJobs[url]?.cancel()
        } else {
            DraraTixLog.d("cancelDownloads()")
            DraraTixLog.d("Jobs being cancelled:")
            supervisorJob.children.forEach {
                DraraTixLog.d(it.toString())
            }
            supervisorJob.cancelChildren()
        }
    }

    override suspend fun markAssetIncomplete(url: String) {
        val md5 = MessageDigest.getInstance("MD5")
        md5.update(url.toByteArray())
        val assetFileName = md5.digest().joinToString("") { "%02x".format(it) }

        // The journal is rewritten only when an entry exists for this URL's hash.
        val assetCacheEntry = assetCacheMap[assetFileName]
        assetCacheEntry?.apply {
            this.cacheComplete = false
            saveAssetCacheJournal()
        }
    }

    /**
     * Writes the ad cache map to the ad cache journal.
     */
    private suspend fun saveCacheJournal() {
        // The whole map is serialized on every call, so the journal always mirrors the current map
        // rather than a list of changes. The background-thread assertion holds because the scope's
        // dispatcher is IO.
        withContext(scope.coroutineContext) {
            val jsonLibraryMap = JSONObject()
            adCacheMap.forEach {
                jsonLibraryMap.put(it.key, it.value.serialize())
            }
            val adCacheString = jsonLibraryMap.toString()
            assert.runningOnBackgroundThread()
            if (adCacheSerializer.save(appContext, adCacheString)) {
                DraraTixLog.d("Cache Journal saved to file")
            } else {
                DraraTixLog.e("There was an error saving the Ad cache journal")
                clientErrorController.reportError(
                    ErrorType.HYPRErrorTypeCacheJournal,
                    "There was an error saving the Ad cache journal",
                    4
                )
            }
        }
    }

    /**
     * Writes the asset cache map to the asset cache journal.
     */
    private suspend fun saveAssetCacheJournal() {
        // Each asset becomes a JSON object. wrap turns the preloadedOffers collection into a
        // JSONArray.
        withContext(scope.coroutineContext) {
            val jsonLibraryMap = JSONObject()
            assetCacheMap.forEach {
                jsonLibraryMap.put(it.key, JSONObject().apply {
                    put("Length", it.value.length)
                    put("media_download_failures", it.value.mediaDownloadFailures)
                    put("LastCacheDate", it.value.lastCacheDate)
                    put("CacheComplete", it.value.cacheComplete)
                    put("mediaAssetURL", it.value.mediaAssetUrl)
                    put("PreloadedOffers", JSONObject.wrap(it.value.preloadedOffers))
                })
            }
            // The output is indented by two spaces, which makes the debug log below readable.
            val assetCacheString = jsonLibraryMap.toString(2)
            DraraTixLog.d(
                """writing the following to asset cache
                    |$assetCacheString""".trimMargin()
            )

            if (assetCacheSerializer.save(appContext, assetCacheString)) {
                DraraTixLog.d("Cache Journal saved to file")
            } else {
                DraraTixLog.e("There was an error saving the Asset cache journal")
                clientErrorController.reportError(
                    ErrorType.HYPRErrorTypeCacheJournal,
                    "There was an error saving the Asset cache journal",
                    4
                )
            }
        }
    }

    suspend fun removeAsset(asset: AssetCacheEntry) {
        withContext(scope.coroutineContext) {
            // The entry is marked incomplete before it is removed, so a caller still holding it
            // sees cacheComplete false. The key comes from mediaAssetUrl, so an entry stored under
            // a different URL's hash is left in place.
            markAssetIncompleteByUrl(asset.mediaAssetUrl)
            val md5 = MessageDigest.getInstance("MD5")
            md5.update(asset.mediaAssetUrl.toByteArray())
            val cacheKey = md5.digest().joinToString("") { "%02x".format(it) }
            assetCacheMap.remove(cacheKey)
            saveAssetCacheJournal()
        }
    }

    /**
     * Opens the disk cache and loads the ad and asset cache journals into memory.
     */
    override suspend fun loadCacheFromDisk() {
        // The disk cache is opened before the journals are read. A journal that load returns as
        // null gives an empty map. Malformed journal JSON throws out of this method.
        diskLruCacheHelper.openCache()
        val adJournalCache = withContext(scope.coroutineContext) {
            val adCache = mutableMapOf<String, AdCacheEntry>()
            adCacheSerializer.load(appContext)?.let { journal ->
                val json = JSONObject(journal)
                json.keys().forEach { adId ->
                    adCache[adId] = AdCacheEntry.fromJson(adId, json.getJSONObject(adId), this@AdCachePreloader)
                }
            }
            adCache
        }
        val assetJournalCache = withContext(scope.coroutineContext) {
            val assetCache = mutableMapOf<String, AssetCacheEntry>()
            assetCacheSerializer.load(appContext)?.let { journal ->
                val json = JSONObject(journal)
                json.keys().forEach { key ->
                    assetCache[key] = AssetCacheEntry.fromJson(json.getJSONObject(key))
                }
            }
            assetCache
        }
        // withContext returns to the caller's dispatcher, so the caller must be on the main
        // thread. Between clear and putAll, readers may briefly see an empty map.
        assert.runningOnMainThread()
        DraraTixLog.d("setCacheStateToMemory")

        adCacheMap.clear()
        adCacheMap.putAll(adJournalCache)

        assetCacheMap.clear()
        assetCacheMap.putAll(assetJournalCache)

        // Both journals are rewritten from the maps just loaded, which normalizes the files to the
        // current serialization.
        withContext(Dispatchers.IO) {
            saveCacheJournal()
            saveAssetCacheJournal()
        }
    }

    /**
     * Clears the cache map from memory and the disk.
     */
    override suspend fun clearCache(): Boolean = withContext(Dispatchers.IO) {
        // Downloads are cancelled first so they cannot write into the maps after they are cleared.
        // The empty journals are saved before the files are deleted, so a failed delete still
        // leaves an empty journal.
        DraraTixLog.d("clearCache")
        // Stop any download jobs happening
        cancelDownload(null)
        adCacheMap.clear()
        assetCacheMap.clear()
        saveCacheJournal()
        saveAssetCacheJournal()
        val deleteDiskCache = diskLruCacheHelper.deleteDiskCache()
        // Journal delete failures are only logged. The return value reflects only the disk cache
        // deletion.
        if (!adCacheSerializer.delete(appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }
        if (!assetCacheSerializer.delete(appContext)) {
            DraraTixLog.e("Error deleting file in internal storage")
        }
        deleteDiskCache
    }

    override fun getAdCacheMap(): Map<String, AdCacheEntry> {
        assert.runningOnMainThread()

        // This is a read-only live view, not a copy, so later changes to the concurrent map show
        // through it.
        return Collections.unmodifiableMap(adCacheMap)
    }

    /**
     * Closes the disk lru cache.
     */
    override fun close() {
        diskLruCacheHelper.close()
    }

    /**
     * An unknown URL gets a fresh entry that is not stored.
     */
    override suspend fun getAssetByUrl(url: String): AssetCacheEntry {
        val hashedAssetUrl = hashUrl(url)
        return assetCacheMap[hashedAssetUrl] ?: AssetCacheEntry(url)
    }

    override suspend fun putAsset(url: String, assetCacheEntry: AssetCacheEntry) {
        withContext(Dispatchers.IO) {
            // The key comes from the url argument, not from the entry's mediaAssetUrl. removeAsset
            // hashes mediaAssetUrl, so the two must agree for the entry to be found later.
            assetCacheMap[hashUrl(url)] = assetCacheEntry
            saveAssetCacheJournal()
        }
    }

    override suspend fun deleteAsset(url: String) {
        withContext(Dispatchers.IO) {
            // Does nothing when no asset is stored for the URL.
            assetCacheMap[hashUrl(url)]?.let { removeAsset(it) }
        }
    }

    override suspend fun readJournalFile(fileName: String, context: Context): String {
        return withContext(scope.coroutineContext) {
            diskLruCacheHelper.readString(fileName, context)
        }
    }

    /**
     * Serializes disk cache writes made through storeAssetLocked. No other method here takes this
     * lock.
     */
    private val assetMutex = Mutex()
    override suspend fun storeAssetLocked(key: String, value: String) {
        coroutineScope {
            assetMutex.withLock {
                withContext(Dispatchers.IO) {
                    diskLruCacheHelper.put(key, value)
                }
            }
        }
    }

    /**
     * Maps a URL to its job. cancelDownload reads this map but never removes entries.
     */
    override val activeJobs: MutableMap<String, Job> = ConcurrentHashMap()
}
