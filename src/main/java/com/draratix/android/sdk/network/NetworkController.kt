/*
 * An empty class with no state or methods.
 */
package com.draratix.android.sdk.network

class NetworkController
