// Stand-in for YSDK: a wake-up result (unused by the plug-in).
package com.tencent.ysdk.module.user

class WakeupRet
