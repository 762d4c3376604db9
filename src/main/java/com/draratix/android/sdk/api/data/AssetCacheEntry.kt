/*
 * Records one media asset's download state: its length, failure count, cache date, whether caching
 * finished, and the ids of the ads that use it. fromJson rebuilds an entry from a journal object.
 * Its mixed-case key names must match exactly, and it throws JSONException if any key is absent.
 */
package com.draratix.android.sdk.api.data

import org.json.JSONObject

/**
 * A cached media asset and the ids of the ads that use it.
 */
class AssetCacheEntry(val mediaAssetUrl: String) {
    var length = 0L
    var mediaDownloadFailures = 0
    var lastCacheDate = 0L
    var cacheComplete = false
    val preloadedOffers = mutableListOf<String>()

    companion object {
        fun fromJson(json: JSONObject) = AssetCacheEntry(json.getString("mediaAssetURL")).apply {
            length = json.getLong("Length")
            mediaDownloadFailures = json.getInt("media_download_failures")
            lastCacheDate = json.getLong("LastCacheDate")
            cacheComplete = json.getBoolean("CacheComplete")
            val offers = json.getJSONArray("PreloadedOffers")
            for (i in 0 until offers.length()) preloadedOffers.add(offers.getString(i))
        }
    }
}
