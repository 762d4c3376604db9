/*
 * Saves, loads and deletes one journal string as a text file named fileName under filesDir. save
 * turns an IOException into false. load gives null when the file does not exist. delete returns
 * File.delete's result, which is false when there was no file.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import java.io.File
import java.io.IOException

interface CacheSerializer {
    fun save(context: Context, data: String): Boolean
    /** Null when there is no journal yet. */
    fun load(context: Context): String?
    fun delete(context: Context): Boolean
}

/**
 * Keeps a journal in a file of the app's internal files dir.
 */
class JournalSerializer(private val fileName: String, clientErrorController: ClientErrorController) : CacheSerializer {
    private fun file(context: Context) = File(context.filesDir, fileName)

    override fun save(context: Context, data: String) = try {
        file(context).writeText(data)
        true
    } catch (e: IOException) {
        false
    }

    override fun load(context: Context) = file(context).takeIf { it.exists() }?.readText()

    override fun delete(context: Context) = file(context).delete()
}
