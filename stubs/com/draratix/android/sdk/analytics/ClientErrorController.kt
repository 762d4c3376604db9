// Stand-in for the ad network's client error service, which is not rebuilt here: reports go to the log.
package com.draratix.android.sdk.analytics

import com.draratix.android.sdk.utility.DraraTixLog
import com.draratix.android.sdk.utility.ErrorType

class ClientErrorController {
    fun reportError(type: ErrorType, message: String, severity: Int) {
        DraraTixLog.e("$type: $message (severity $severity)")
    }
}
