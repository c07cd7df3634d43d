// Stand-in for YSDK: the sign-in platforms.
package com.tencent.ysdk.framework.common

/**
 * Only Guest exists here, while the YSDK enum also has QQ and WeChat.
 */
enum class ePlatform { Guest }
