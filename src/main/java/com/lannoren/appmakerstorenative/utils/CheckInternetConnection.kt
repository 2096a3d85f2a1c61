/*
 * Reports whether the active network is connected; a null context, a missing service or no active
 * network all give false.
 */
package com.lannoren.appmakerstorenative.utils

import android.content.Context
import android.net.ConnectivityManager

object CheckInternetConnection {
    @JvmStatic fun isConnected(context: Context?): Boolean {
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return cm?.activeNetworkInfo?.isConnected == true
    }
}
