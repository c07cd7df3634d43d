// Stand-in for the Flutter embedding: the interface of a plug-in the engine loads.
package io.flutter.embedding.engine.plugins

import io.flutter.plugin.common.BinaryMessenger

interface FlutterPlugin {
    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)

    /**
     * Only the messenger here, while Flutter's binding also gives the application context.
     */
    class FlutterPluginBinding(val binaryMessenger: BinaryMessenger)
}
