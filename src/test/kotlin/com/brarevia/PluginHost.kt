/*
 * Attaches one plug-in to its own messenger and activity binding, engine first and then activity.
 * Tests can then send calls and read the outcome in a single step. call sends, idles the main
 * looper so posted work runs, and returns what the Result object last received. Events on
 * "<channel>.event" are kept in arrival order as maps, and methods() reduces them to their
 * "method" values.
 */
package com.brarevia

import android.app.Activity
import android.os.Looper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Plays the Flutter engine for one plug-in in tests: attaches it as the example does, records replies and events. */
class PluginHost(plugin: FlutterPlugin, private val channel: String, activity: Activity) {
    /**
     * Private to each host, so separate hosts do not share channels.
     */
    private val messenger = BinaryMessenger()
    /**
     * Public so tests can reach what the plug-in registered on it, such as activity-result
     * listeners.
     */
    val binding = ActivityPluginBinding(activity)
    val events = mutableListOf<Map<*, *>>()

    init {
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
        (plugin as ActivityAware).onAttachedToActivity(binding)
        messenger.listen("$channel.event", object : EventChannel.EventSink {
            override fun success(event: Any?) {
                // An event that is not a map throws ClassCastException inside the sink.
                events += event as Map<*, *>
            }

            override fun endOfStream() {}
        })
    }

    /** The "method" of each event so far. */
    fun methods() = events.map { it["method"] }

    /** Sends a call, runs the main looper, and returns the reply: the value, "error CODE", or "notImplemented". */
    fun call(method: String, arguments: Any? = null): Any? {
        // Stays null if nothing answers before the looper is idle, which looks the same as a
        // success with null.
        var reply: Any? = null
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // Only the code is kept, as in "error RealNameAuth". The message and details are
                // dropped.
                reply = "error $errorCode"
            }

            override fun notImplemented() {
                reply = "notImplemented"
            }
        })
        // Runs work the plug-in posted, so replies given later on the main thread still arrive
        // before the return.
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }
}
