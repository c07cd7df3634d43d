// Stand-in for the Flutter embedding: the host activity handed to plug-ins; the host delivers
// activity results to activityResultListeners.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    /**
     * Public here, while Flutter keeps these listeners private.
     */
    val activityResultListeners = mutableListOf<PluginRegistry.ActivityResultListener>()

    fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        activityResultListeners.add(listener)
    }
}
