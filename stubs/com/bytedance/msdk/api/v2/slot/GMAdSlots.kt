// Stand-in for the GroMore ad SDK: ad request slots and their builders; the stand-in ignores
// their values.
package com.bytedance.msdk.api.v2.slot

class GMAdSlotBanner {
    class Builder {
        fun setBannerSize(size: Int) = this
        fun setAllowShowCloseBtn(allow: Boolean) = this
        fun build() = GMAdSlotBanner()
    }
}

abstract class GMVideoSlotBuilder<S>(private val slot: S) {
    fun setGMAdSlotGDTOption(option: GMAdSlotGDTOption) = this
    fun setGMAdSlotBaiduOption(option: GMAdSlotBaiduOption) = this
    fun setUserID(userId: String) = this
    fun setOrientation(orientation: Int) = this
    fun build() = slot
}

class GMAdSlotFullVideo {
    class Builder : GMVideoSlotBuilder<GMAdSlotFullVideo>(GMAdSlotFullVideo())
}

class GMAdSlotRewardVideo {
    class Builder : GMVideoSlotBuilder<GMAdSlotRewardVideo>(GMAdSlotRewardVideo())
}

class GMAdSlotGDTOption {
    class Builder {
        fun build() = GMAdSlotGDTOption()
    }
}

class GMAdSlotBaiduOption {
    class Builder {
        fun build() = GMAdSlotBaiduOption()
    }
}

object GMAdOptionUtil {
    fun getGMAdSlotGDTOption() = GMAdSlotGDTOption.Builder()
    fun getGMAdSlotBaiduOption() = GMAdSlotBaiduOption.Builder()
}
