/*
 * An enum of error types with a single constant, HYPRErrorTypeCacheJournal.
 */
package com.draratix.android.sdk.utility

enum class ErrorType {
    HYPRErrorTypeCacheJournal,
}
