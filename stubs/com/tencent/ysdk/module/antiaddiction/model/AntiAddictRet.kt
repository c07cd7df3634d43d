// Stand-in for YSDK: an anti-addiction instruction (type 1 notice, 2 notice and exit, 3 web page).
package com.tencent.ysdk.module.antiaddiction.model

class AntiAddictRet {
    var ret = 0
    var type = 0
    var title = ""
    var content = ""
    var url = ""
    var modal = 0
}
