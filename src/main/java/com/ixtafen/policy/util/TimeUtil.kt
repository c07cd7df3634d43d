/*
 * Estimates server time from the Date header of one HEAD request made on a background thread. It
 * keeps the difference from the device clock, so curTime can add it.
 */
package com.ixtafen.policy.util

import android.content.Context
import com.ixtafen.policy.EwPolicySDK
import java.net.HttpURLConnection
import java.net.URL

object TimeUtil {

    /**
     * Server time minus device time, 0 until a server answered.
     */
    @Volatile
    private var offset = 0L

    /**
     * Reads the Date header of the publish area's server off the main thread.
     */
    fun inspectTime(context: Context) {
        if (!PolicyHttpUtil.getNetworkState(context)) return
        // The host is chosen by the publish area set in EwPolicySDK.
        val url = if (EwPolicySDK.publishArea == EwPolicySDK.CN_CHINA) "https://www.baidu.com"
        else "https://www.google.com"
        Thread {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.requestMethod = "HEAD"
                conn.connectTimeout = 3000
                conn.readTimeout = 3000
                // conn.date is 0 when there is no Date header. That case, and any failure, keep
                // the previous offset.
                val date = conn.date
                conn.disconnect()
                // For example, a header of 1,000,000 ms against a device reading of 999,400 gives
                // an offset of 600, so curTime runs 600 ms ahead of the device clock.
                if (date > 0) offset = date - System.currentTimeMillis()
            } catch (e: Exception) {
            }
        }.start()
    }

    /**
     * Until the thread has stored an offset, or when there is no network, this is the plain device
     * clock.
     */
    fun curTime(): Long = System.currentTimeMillis() + offset
}
