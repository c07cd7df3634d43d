// Stand-in for YSDK (sign-in and anti-addiction service): guest login kept in memory. The host
// reaches the registered listeners to deliver what the service would.
package com.tencent.ysdk.api

import android.app.Activity
import android.content.Intent
import android.util.Log
import com.tencent.ysdk.framework.common.ePlatform
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet
import com.tencent.ysdk.module.user.UserListener
import com.tencent.ysdk.module.user.UserLoginRet
import java.util.UUID

object YSDKApi {
    private const val TAG = "YSDK"
    private var record: UserLoginRet? = null
    var registeredUserListener: UserListener? = null
        private set
    var registeredAntiAddictListener: AntiAddictListener? = null
        private set
    var registeredWindowCloseListener: AntiRegisterWindowCloseListener? = null
        private set

    fun init() {
        Log.d(TAG, "init")
    }

    fun setUserListener(listener: UserListener?) {
        registeredUserListener = listener
    }

    fun setAntiAddictListener(listener: AntiAddictListener?) {
        registeredAntiAddictListener = listener
    }

    fun setAntiRegisterWindowCloseListener(listener: AntiRegisterWindowCloseListener?) {
        registeredWindowCloseListener = listener
    }

    /**
     * Login finishes at once and tells the listener synchronously, with a fresh random token,
     * while the real YSDK signs in through its own flow and reports the result later.
     */
    fun login(platform: ePlatform) {
        val token = UUID.randomUUID().toString()
        val ret = UserLoginRet()
        ret.platform = platform
        ret.loginType = 1
        ret.accessToken = token
        ret.payToken = token
        record = ret
        registeredUserListener?.OnLoginNotify(ret)
    }

    fun getLoginRecord(ret: UserLoginRet) {
        val r = record
        if (r == null) {
            ret.ret = 1
            return
        }
        ret.ret = r.ret
        ret.flag = r.flag
        ret.platform = r.platform
        ret.accessToken = r.accessToken
        ret.payToken = r.payToken
        ret.loginType = r.loginType
    }

    fun logout() {
        record = null
    }

    fun setAntiAddictGameStart() {
        Log.d(TAG, "setAntiAddictGameStart")
    }

    fun setAntiAddictLogEnable(enable: Boolean) {
        Log.d(TAG, "setAntiAddictLogEnable $enable")
    }

    fun reportAntiAddictExecute(ret: AntiAddictRet, time: Long) {
        Log.d(TAG, "reportAntiAddictExecute type ${ret.type} at $time")
    }

    /**
     * Only logs here, while the real call shows a debug icon over the activity.
     */
    fun showDebugIcon(activity: Activity) {
        Log.d(TAG, "showDebugIcon $activity")
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        Log.d(TAG, "onActivityResult $requestCode $resultCode $data")
    }
}
