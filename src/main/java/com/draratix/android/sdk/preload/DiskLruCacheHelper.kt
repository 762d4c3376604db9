/*
 * Stores strings in a DiskLruCache in the app cache dir, with app version 1, one value per key and
 * a 50 MiB limit. Every read, write and delete goes through cache(), which reopens the cache
 * whenever it is missing or closed. Callers therefore need not call openCache first, and the cache
 * works again after close or deleteDiskCache.
 */
package com.draratix.android.sdk.preload

import android.content.Context
import com.jakewharton.disklrucache.DiskLruCache
import java.io.File
import java.io.IOException

interface DiskLruCacheHelper {
    fun openCache()
    fun deleteDiskCache(): Boolean
    fun close()
    fun readString(fileName: String, context: Context): String
    fun put(key: String, value: String)
}

/**
 * Keeps strings in a DiskLruCache under the app's cache dir.
 */
class DefaultDiskLruCacheHelper(context: Context) : DiskLruCacheHelper {
    private val directory = File(context.cacheDir, "draratix_disk_cache")
    private var cache: DiskLruCache? = null

    @Synchronized
    override fun openCache() {
        // The test `!= false` is true both when cache is null and when it has been closed.
        if (cache?.isClosed != false) {
            cache = DiskLruCache.open(directory, 1, 1, 50L * 1024 * 1024)
        }
    }

    @Synchronized
    private fun cache(): DiskLruCache {
        openCache()
        return cache!!
    }

    /**
     * DiskLruCache.delete closes the cache and removes its files, so the next cache() call opens
     * an empty one.
     */
    override fun deleteDiskCache(): Boolean = try {
        cache().delete()
        true
    } catch (e: IOException) {
        false
    }

    override fun close() {
        cache?.close()
    }

    /**
     * A key with no entry reads as an empty string.
     */
    override fun readString(fileName: String, context: Context): String =
        cache().get(fileName)?.use { it.getString(0) } ?: ""

    override fun put(key: String, value: String) {
        // edit gives null while another edit of this key is in progress, and in that case nothing
        // is written.
        cache().edit(key)?.run {
            set(0, value)
            commit()
        }
    }
}
