package com.brarevia.flutter_eyesdk_plugin

import androidx.fragment.app.FragmentActivity
import com.brarevia.PluginHost
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FlutterEyesdkPluginTest {
    private val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
    private val host = PluginHost(FlutterEyesdkPlugin(), "flutter_eyesdk_plugin", activity)

    @Test
    fun platformVersionAndUnknownMethod() {
        assertEquals("Android 15", host.call("getPlatformVersion"))
        assertEquals("notImplemented", host.call("nothing"))
    }
}
