package com.ixtafen.policy.interf

import com.ixtafen.policy.EwPolicySDK

/**
 * 第三方在线实名认证
 */
interface OnlineAuthControlProvider {

    /**
     * @param callback 认证达到的 AuthMode，null 表示未通过；可在任意线程调用
     */
    fun onlineAuth(appId: String?, channel: String?, name: String, idCardNo: String, callback: (EwPolicySDK.AuthMode?) -> Unit)
}
