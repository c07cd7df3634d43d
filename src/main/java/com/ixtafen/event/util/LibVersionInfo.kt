/*
 * Records which versions of the analytics library have run on this device and works out the
 * first-used and upgraded-from versions. initializeLib must run first. It sets the version
 * constants, reads the stored current version and a per-version bitmask from the
 * "ew_analytics_event" preferences, and fills the public fields. applyLibVersionInfo then saves
 * the first and current versions from those fields, and isUsedLibVersion reads the bitmask that
 * initializeLib loaded.
 */
package com.ixtafen.event.util

import android.content.Context
import android.content.SharedPreferences
import com.ixtafen.remote_config.shared_preferences.AnalyticsSafeSharedPreferences
import com.ixtafen.remote_config.util.AnalyticsVersionInfo

object LibVersionInfo {
    var LIB_VERSION_CODE = 0
    /**
     * lateinit, so reading it before initializeLib throws UninitializedPropertyAccessException.
     */
    lateinit var LIB_VERSION_NAME: String

    var libFirstVersion = 0
    var libUpgradeFromVersion = 0
    /**
     * Holds one bit per version code, 64 codes per Long; initializeLib replaces it, and until then
     * it is a single zero word.
     */
    var libVersionCodes: LongArray = longArrayOf(0)
    var libFirstUse = false

    fun initializeLib(context: Context) {
        LIB_VERSION_CODE = 46
        LIB_VERSION_NAME = "1.3.19"

        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("ew_analytics_event", Context.MODE_PRIVATE)
        val spf = AnalyticsSafeSharedPreferences(sharedPreferences)

        var curVersion = spf.getInt("libCurrentVersion", -1)
        // When no version was stored and AnalyticsVersionInfo.firstOpen is false, the version
        // becomes 1, which takes the upgrade branch below with libUpgradeFromVersion = 1.
        val isFirstUse = curVersion == -1 && !AnalyticsVersionInfo.firstOpen
        if (isFirstUse) {
            //第一次加载版本信息而且并不是第一次启动应用，说明可能是旧分析库升级为新分析库，角色默认为用户
            curVersion = 1
        }

        val editor = spf.edit()
        // Must run before addLibRecordCurVersion so the array is sized and loaded; the zero
        // entries it puts for missing keys are saved only when addLibRecordCurVersion calls apply
        // on this editor.
        getLibRecordVersions(spf, editor)

        if (curVersion == -1) {
            libFirstUse = true
            //第一次启用版本检查,由于第一次使用的不一定为最新版本，我们会设置first为当前版本作为首次启用版本
            libFirstVersion = LIB_VERSION_CODE
            //认为当前已是最新版本
            libUpgradeFromVersion = LIB_VERSION_CODE
            addLibRecordCurVersion(editor)
        } else if (curVersion != LIB_VERSION_CODE) {
            //发现上次使用的版本与这次版本不一样，开发者同时认为升级了新版本
            libFirstUse = false
            libUpgradeFromVersion = curVersion
            // Falls back to the previous version when no first version was stored, so the remapped
            // case gives libFirstVersion = 1.
            libFirstVersion = spf.getInt("libFirstVersion", curVersion)
            addLibRecordCurVersion(editor)
        } else {
            //无变化就按原先的版本信息即可
            libFirstUse = false
            libUpgradeFromVersion = LIB_VERSION_CODE
            libFirstVersion = spf.getInt("libFirstVersion", curVersion)
        }
    }

    private fun getLibRecordVersions(
        spf: AnalyticsSafeSharedPreferences,
        editor: SharedPreferences.Editor
    ) {
        //如果LIB_VERSION_CODE大于64则需多个Long记录
        val longSize = (LIB_VERSION_CODE + 63) / 64
        libVersionCodes = LongArray(longSize)
        for (i in libVersionCodes.indices) {
            if (spf.contains("lib_version_codes$i")) {
                libVersionCodes[i] =
                    spf.getLong("lib_version_codes$i", 0L)
            } else {
                editor.putLong("lib_version_codes$i", 0L)
            }
        }
    }

    private fun addLibRecordCurVersion(editor: SharedPreferences.Editor) {
        val index = LIB_VERSION_CODE / 64
        val offset = LIB_VERSION_CODE % 64
        if (index < libVersionCodes.size) {
            // For code 46, index 0 and offset 46 set bit 45 of lib_version_codes0, and
            // isUsedLibVersion reads it back with the same offset - 1 mapping.
            libVersionCodes[index] = libVersionCodes[index] or (1L shl (offset - 1))
            editor.putLong("lib_version_codes$index", libVersionCodes[index])
        }
        editor.apply()
    }

    fun applyLibVersionInfo(context: Context) {
        val sharedPreferences = context.getSharedPreferences("ew_analytics_event", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // First use and an upgrade store both first and current version, so a first version taken
        // from the legacy default is kept. An unchanged version returns without writing.
        when {
            libFirstUse -> {
                editor.putInt("libFirstVersion", libFirstVersion)
                editor.putInt("libCurrentVersion", LIB_VERSION_CODE)
            }
            LIB_VERSION_CODE != libUpgradeFromVersion -> {
                editor.putInt("libFirstVersion", libFirstVersion)
                editor.putInt("libCurrentVersion", LIB_VERSION_CODE)
            }
            else -> {
                return
            }
        }

        editor.apply()
    }

    fun isUsedLibVersion(versionCode: Int): Boolean {
        val index = versionCode / 64
        val offset = versionCode % 64
        // Returns false for a version whose word lies past the loaded array instead of indexing
        // out of range.
        return index < libVersionCodes.size && libVersionCodes[index] and (1L shl offset - 1) != 0L
    }

}
