// Stand-in for the Flutter embedding: the engine's channel registry. send and listen play the
// Dart side.
package io.flutter.plugin.common

/**
 * Flutter messages are encoded bytes, but here objects pass directly.
 */
class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    internal val streams = HashMap<String, EventChannel.StreamHandler?>()

    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }

    fun listen(channel: String, sink: EventChannel.EventSink, arguments: Any? = null) {
        streams[channel]?.onListen(arguments, sink)
    }
}
