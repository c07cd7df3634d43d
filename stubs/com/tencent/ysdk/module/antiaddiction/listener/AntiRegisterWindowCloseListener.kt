// Stand-in for YSDK: told when the real-name registration window closes.
package com.tencent.ysdk.module.antiaddiction.listener

interface AntiRegisterWindowCloseListener {
    fun onWindowClose()
}
