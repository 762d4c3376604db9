/*
 * Declares the cache contract: ad entries keyed by ad id, asset entries looked up by media url,
 * the journal and disk store, and activeJobs, the url-keyed download Jobs that cancelDownload
 * stops. Most members suspend. getAssetForAd is the only lookup that may return null.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.draratix.android.sdk.api.data.AdCacheEntry
import com.draratix.android.sdk.api.data.AssetCacheEntry
import kotlinx.coroutines.Job

/**
 * The ad and asset cache that AdCachePreloader keeps.
 */
interface PreloadInterface {
    var listener: PreloadListener?
    val activeJobs: MutableMap<String, Job>
    fun getAdCacheEntry(adId: String): AdCacheEntry
    suspend fun storeAdCacheEntry(adId: String, adCacheEntry: AdCacheEntry)
    fun getAssetForAd(adId: String): AssetCacheEntry?
    suspend fun getCacheCompletionStatus(): Map<String, Boolean>
    suspend fun markAssetIncompleteByUrl(url: String)
    suspend fun cancelDownload(url: String?)
    suspend fun markAssetIncomplete(url: String)
    suspend fun loadCacheFromDisk()
    suspend fun clearCache(): Boolean
    fun getAdCacheMap(): Map<String, AdCacheEntry>
    fun close()
    suspend fun getAssetByUrl(url: String): AssetCacheEntry
    suspend fun putAsset(url: String, assetCacheEntry: AssetCacheEntry)
    suspend fun deleteAsset(url: String)
    suspend fun readJournalFile(fileName: String, context: Context): String
    suspend fun storeAssetLocked(key: String, value: String)
}
