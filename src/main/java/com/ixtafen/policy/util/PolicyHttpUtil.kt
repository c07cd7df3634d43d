/*
 * Offers a connectivity check and a reachability probe. The probe consults the check first, then
 * tries a URL up to a given number of times.
 */
package com.ixtafen.policy.util

import android.content.Context
import android.net.ConnectivityManager
import java.net.HttpURLConnection
import java.net.URL

object PolicyHttpUtil {

    @Suppress("DEPRECATION")
    fun getNetworkState(context: Context): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, which is not equal to true, so the result is
        // false.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * True on the first of at most [tries] requests to [url] that gets an answer.
     */
    fun isServerEnable(url: String, tries: Int, context: Context): Boolean {
        if (!getNetworkState(context)) return false
        // A tries value of zero or less makes no request and returns false. The call blocks, and
        // each try may wait 3 s to connect and 3 s to read.
        repeat(tries) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // Reading responseCode forces the request. Any status, even an error status,
                // counts as an answer, and only an exception moves on to the next try.
                conn.responseCode
                conn.disconnect()
                return true
            } catch (e: Exception) {
            }
        }
        return false
    }
}
