// Stand-in for YSDK: a login record; ret and flag 0 mean a good login.
package com.tencent.ysdk.module.user

import com.tencent.ysdk.framework.common.ePlatform

class UserLoginRet {
    var ret = 0
    var flag = 0
    var platform: ePlatform? = null
    var accessToken = ""
    var payToken = ""
    var loginType = 0
}
