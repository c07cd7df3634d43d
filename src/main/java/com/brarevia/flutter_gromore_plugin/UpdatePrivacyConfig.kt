package com.brarevia.flutter_gromore_plugin

import com.bytedance.msdk.api.v2.GMPrivacyConfig

/**
 * The privacy config handed to GroMore by "updatePrivacyConfig": the SDK's defaults.
 */
class UpdatePrivacyConfig : GMPrivacyConfig()
