package com.tornerex.fieldops.data.sync

import android.content.Context
import android.net.ConnectivityManager

/**
 * Asks ConnectivityManager on every call, so the answer follows the device as it goes on and off
 * line. No connectivity service counts as no network.
 */
class AndroidNetworkMonitor(context: Context) : NetworkMonitor {
    private val connectivityManager =
        context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager

    @Suppress("DEPRECATION")
    override fun isNetworkAvailable(): Boolean =
        connectivityManager?.activeNetworkInfo?.isConnected == true
}
