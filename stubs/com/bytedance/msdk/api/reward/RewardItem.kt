// Stand-in for the GroMore ad SDK: the reward of a rewarded ad.
package com.bytedance.msdk.api.reward

class RewardItem(private val verified: Boolean) {
    fun rewardVerify() = verified
}
