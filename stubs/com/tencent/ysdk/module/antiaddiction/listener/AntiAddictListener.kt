// Stand-in for YSDK: receives anti-addiction instructions.
package com.tencent.ysdk.module.antiaddiction.listener

import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet

interface AntiAddictListener {
    fun onTimeLimitNotify(ret: AntiAddictRet?)
    fun onLoginLimitNotify(ret: AntiAddictRet?)
}
