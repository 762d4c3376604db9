/*
 * A class whose constructor takes a context, an error controller, a network controller, a disk
 * cache helper and a coroutine scope as plain parameters, and which has no members.
 */
package com.draratix.android.sdk.utility

import android.content.Context
import com.draratix.android.sdk.analytics.ClientErrorController
import com.draratix.android.sdk.network.NetworkController
import com.draratix.android.sdk.preload.DiskLruCacheHelper
import kotlinx.coroutines.CoroutineScope

class CacheFileStore(
    context: Context,
    clientErrorController: ClientErrorController,
    networkController: NetworkController,
    diskLruCacheHelper: DiskLruCacheHelper,
    scope: CoroutineScope,
)
