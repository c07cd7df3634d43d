// Stand-in for YSDK: receives sign-in results.
package com.tencent.ysdk.module.user

interface UserListener {
    fun OnLoginNotify(ret: UserLoginRet?)
    fun OnWakeupNotify(ret: WakeupRet?)
    fun OnRelationNotify(ret: UserRelationRet?)
}
