/*
 * Holds one ad's cached state (source url, last parse time, failure counts, VAST JSON text,
 * optional media asset url) and converts it to and from a JSONObject. serialize and fromJson must
 * use the same keys. fromJson takes the identifier from its adId argument rather than from the
 * stored "identifier" field, and throws JSONException when a required key is missing.
 */
package com.draratix.android.sdk.api.data

import com.draratix.android.sdk.preload.PreloadInterface
import org.json.JSONObject

/**
 * A cached ad, keyed by its ad id.
 */
class AdCacheEntry(val identifier: String, preloader: PreloadInterface) {
    var url = ""
    var lastParseDate = 0L
    var tagParseFailures = 0
    var tagDownloadFailures = 0
    var vastJsonString = ""
    var mediaAssetUrl: String? = null

    fun serialize(): JSONObject = JSONObject()
        .put("url", url)
        .put("identifier", identifier)
        .put("last_parse_date", lastParseDate)
        .put("tag_parse_failures", tagParseFailures)
        .put("tag_download_failures", tagDownloadFailures)
        .put("vastJSONString", vastJsonString)
        .putOpt("mediaAssetURL", mediaAssetUrl)

    companion object {
        fun fromJson(adId: String, json: JSONObject, preloader: PreloadInterface) =
            AdCacheEntry(adId, preloader).apply {
                url = json.getString("url")
                lastParseDate = json.getLong("last_parse_date")
                tagParseFailures = json.getInt("tag_parse_failures")
                tagDownloadFailures = json.getInt("tag_download_failures")
                vastJsonString = json.getString("vastJSONString")
                // serialize uses putOpt, which leaves the key out when the url is null, so a
                // missing key reads back as null.
                mediaAssetUrl = if (json.has("mediaAssetURL")) json.getString("mediaAssetURL") else null
            }
    }
}
