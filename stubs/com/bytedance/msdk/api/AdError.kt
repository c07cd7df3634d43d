// Stand-in for the GroMore ad SDK: an error code and message.
package com.bytedance.msdk.api

class AdError(val code: Int, val message: String)
