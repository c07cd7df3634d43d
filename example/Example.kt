// Plays the Flutter engine's part: attaches the three plug-ins to a FragmentActivity under
// Robolectric, sends them method calls and prints every reply and event. Run: mvn -q test -Pexample
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.brarevia.flutter_eyesdk_plugin.FlutterEyesdkPlugin
import com.brarevia.flutter_gromore_plugin.FlutterGromorePlugin
import com.brarevia.flutter_ysdk_plugin.FlutterYsdkPlugin
import com.ixtafen.policy.R
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class Example {
    /**
     * The same messenger instance goes to every plug-in's binding and is used by both send and
     * listen below. The channel name string is what tells the three plug-ins apart.
     */
    private val messenger = BinaryMessenger()

    /**
     * Wraps the method and arguments in a MethodCall and hands it to the messenger under the
     * channel name. Whichever of success, error or notImplemented the plug-in calls, the outcome
     * is printed with the channel and method as a prefix.
     */
    private fun send(channel: String, method: String, arguments: Any? = null) {
        messenger.send(channel, MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = println("$channel $method -> $result")
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                println("$channel $method -> error $errorCode: $errorMessage")
            override fun notImplemented() = println("$channel $method -> not implemented")
        })
        // Runs the tasks queued on Robolectric's main looper, so work a plug-in posted to the main
        // thread finishes before the next send. Without this, replies and events could print late
        // or not at all.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun run() {
        // setup() takes the activity through create, start and resume, so plug-ins and dialogs get
        // a live activity.
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        // mapOf keeps insertion order, so the plug-ins are attached and listened to in this order.
        val plugins = mapOf(
            "flutter_eyesdk_plugin" to FlutterEyesdkPlugin(),
            "flutter_gromore_plugin" to FlutterGromorePlugin(),
            "flutter_ysdk_plugin" to FlutterYsdkPlugin(),
        )
        // Each plug-in is cast to both FlutterPlugin and ActivityAware, and one missing either
        // interface throws ClassCastException. The engine binding comes before the activity
        // binding, and every plug-in gets an event listener on "<channel>.event".
        for ((channel, plugin) in plugins) {
            (plugin as FlutterPlugin).onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(messenger))
            (plugin as ActivityAware).onAttachedToActivity(ActivityPluginBinding(activity))
            messenger.listen("$channel.event", object : EventChannel.EventSink {
                override fun success(event: Any?) = println("$channel event: $event")
                override fun endOfStream() = println("$channel event stream ends")
            })
        }
        send("flutter_eyesdk_plugin", "getPlatformVersion")
        send("flutter_eyesdk_plugin", "init")
        send("flutter_eyesdk_plugin", "ewpolicy")
        println("the user taps accept on the privacy-policy dialog")
        // If no dialog has been shown, getLatestDialog() returns null and this line throws. The
        // same happens if the dialog lacks that view id.
        ShadowDialog.getLatestDialog().findViewById<View>(R.id.ew_policy_accept).performClick()
        send("flutter_gromore_plugin", "registerConfigCallback")
        // Each ad kind is loaded before its show call.
        send("flutter_gromore_plugin", "loadBannerAd", mapOf("adUnitId" to "banner-demo"))
        send("flutter_gromore_plugin", "showBannerAd")
        send("flutter_gromore_plugin", "loadRewardedAd", mapOf("adUnitId" to "rewarded-demo"))
        send("flutter_gromore_plugin", "showRewardedAd")
        send("flutter_ysdk_plugin", "init")
        // A name none of the calls above use, so the printed reply shows how the plug-in answers a
        // method it may not handle.
        send("flutter_ysdk_plugin", "unknownMethod")
    }
}
