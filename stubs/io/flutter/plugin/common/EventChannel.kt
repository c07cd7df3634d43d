// Stand-in for the Flutter embedding: a named stream of events to Dart.
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler?) {
        messenger.streams[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }

    /**
     * Lacks error, which Flutter's EventSink also has.
     */
    interface EventSink {
        fun success(event: Any?)
        fun endOfStream()
    }
}
