/*
 * Connects a Flutter app to the YSDK for guest login and anti-addiction prompts. The "init" method
 * call registers three listeners on YSDKApi and then starts a guest login. The SDK reports the
 * outcome to the user listener, which confirms it through the login record and pushes an event to
 * Dart through the event channel. Anti-addiction notices are shown as dialogs or a web popup over
 * the attached Activity. A shared flag keeps these prompts from stacking on top of one another.
 * The Activity must be attached before any of these prompts can appear.
 */
package com.brarevia.flutter_ysdk_plugin

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.PopupWindow
import com.tencent.ysdk.api.YSDKApi
import com.tencent.ysdk.framework.common.ePlatform
import com.tencent.ysdk.module.antiaddiction.listener.AntiAddictListener
import com.tencent.ysdk.module.antiaddiction.listener.AntiRegisterWindowCloseListener
import com.tencent.ysdk.module.antiaddiction.model.AntiAddictRet
import com.tencent.ysdk.module.user.UserListener
import com.tencent.ysdk.module.user.UserLoginRet
import com.tencent.ysdk.module.user.UserRelationRet
import com.tencent.ysdk.module.user.WakeupRet
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import kotlin.system.exitProcess

class FlutterYsdkPlugin: FlutterPlugin, MethodCallHandler, ActivityAware,
  PluginRegistry.ActivityResultListener {

  private lateinit var channel: MethodChannel
  private lateinit var eventChannel: EventChannel
  /**
   * This stays null until Dart starts listening on the event channel; every send goes through a
   * safe call, so an event raised before that is silently not delivered.
   */
  private var eventSink: EventSink? = null
  /**
   * This is set in onAttachedToActivity and is used as the context for every dialog, the popup and
   * the debug icon.
   */
  private lateinit var mActivity: Activity
  private val TAG = "FlutterYsdkPlugin"

  /**
   * This is true while an anti-addiction prompt is on screen. Each prompt branch returns early
   * while it is set, so a notice that arrives during a prompt is neither shown nor reported. It is
   * cleared only by the prompt's own button.
   */
  private var mAntiAddictExecuteState = false

  private val myAntiRegisterWindowCloseListener: AntiRegisterWindowCloseListener? = object : AntiRegisterWindowCloseListener {
    override fun onWindowClose() {
      val dataret = UserLoginRet()
      YSDKApi.getLoginRecord(dataret)
      Log.d(TAG, "flag: " + dataret.flag)
      Log.d(TAG, "platform: " + dataret.platform)
      // A record whose ret is 0 needs nothing further; any other value blocks play with a dialog
      // that cannot be cancelled, and its button logs out and ends the process.
      if (dataret.ret == 0)
      {}
      else
      {
        val builder = AlertDialog.Builder(mActivity)
        builder.setTitle("游戏温馨提示")
        builder.setMessage("根据国家防沉迷通知的相关要求和腾讯最新强化的" +
                "防沉迷策略，所有用户必须使用真实有效身份信息进行实名认证，" +
                "建议您完成实名认证再登录进行游戏。")
        builder.setPositiveButton("知道了") { _, _ ->
          YSDKApi.logout()
          mAntiAddictExecuteState = false
          exitProcess(0)
        }
        builder.setCancelable(false)
        builder.show()
      }
    }
  }

  private val myAntiAddictListener: AntiAddictListener? = object : AntiAddictListener {
    override fun onTimeLimitNotify(ret: AntiAddictRet?) {
      executeInstruction(ret)
    }

    override fun onLoginLimitNotify(ret: AntiAddictRet?) {
      executeInstruction(ret)
    }

    // A null ret, or one whose ret is non-zero, is ignored. Type 1 shows a dialog that only
    // closes, type 2 shows a dialog whose button logs out and exits, and type 3 opens ret.url in a
    // popup. Any other type does nothing. Every prompt that is shown is reported to the SDK with
    // the current time in milliseconds.
    private fun executeInstruction(ret: AntiAddictRet?) {
      if (ret != null) {
        if (ret.ret != 0) {
          return
        }

        // This is captured for the close button of the type 3 popup: when modal is 1, closing logs
        // out and exits; for any other value, closing dismisses the popup and clears the state
        // flag.
        val modal = ret.modal

        when (ret.type) {
          1 -> {
            if (mAntiAddictExecuteState) {
              return
            }
            mAntiAddictExecuteState = true
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle(ret.title)
            builder.setMessage(ret.content)
            builder.setPositiveButton("知道了") { _, _ ->
              mAntiAddictExecuteState = false
            }
            builder.setCancelable(false)
            builder.show()
            YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis())
          }
          2 -> {
            if (mAntiAddictExecuteState) {
              return
            }
            mAntiAddictExecuteState = true
            val builder = AlertDialog.Builder(mActivity)
            builder.setTitle(ret.title)
            builder.setMessage(ret.content)
            builder.setPositiveButton("知道了") { _, _ ->
              YSDKApi.logout()
              mAntiAddictExecuteState = false
              exitProcess(0)
            }
            builder.setCancelable(false)
            builder.show()
            YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis())
          }
          3 -> {
            if (mAntiAddictExecuteState) {
              return
            }
            mAntiAddictExecuteState = true
            val contentView: View = View.inflate(mActivity, R.layout.pop_window_web_layout, null)
            val webView: WebView = contentView.findViewById(R.id.pop_window_webview)
            val settings: WebSettings = webView.settings
            settings.javaScriptEnabled = true
            webView.webViewClient = WebViewClient()
            webView.loadUrl(ret.url)
            // The popup size is a fixed 1000 by 1000 pixels, whatever the size of the screen.
            val h = 1000
            val w = 1000
            val window = PopupWindow(contentView, w, h)
            window.isTouchable = true
            // With outside touches off, the close button is the only way out of the popup.
            window.isOutsideTouchable = false
            window.setBackgroundDrawable(BitmapDrawable())
            val close: Button = contentView.findViewById(R.id.pop_window_close)
            close.setOnClickListener {
              if (modal == 1) {
                YSDKApi.logout()
                exitProcess(0)
              } else {
                window.dismiss()
                mAntiAddictExecuteState = false
              }
            }
            window.showAtLocation(contentView, Gravity.CENTER, 0, 0)
            YSDKApi.reportAntiAddictExecute(ret, System.currentTimeMillis())
          }
        }
      }
    }
  }


  private val myUserListener: UserListener? = object : UserListener {
    //处理登录回调，游戏逻辑编写在此实现即可
    override fun OnLoginNotify(ret: UserLoginRet?) {
      Log.d(TAG, "YSDKCallback#OnLoginNotify>>>$ret")
      if (ret != null) {
        Log.d(TAG, "called")
        Log.d(TAG, ret.accessToken)
        Log.d(TAG, ret.payToken)
        Log.d(TAG, "ret.flag " + ret.flag)
        Log.d(TAG, this.toString())
        // Flag 0 confirms the login and starts anti-addiction timing, unless loginType is 2. Every
        // other flag, including 3101, 3103 and 3105, logs the user out.
        when (ret.flag) {

          //登录成功
          0 -> {
            userLoginSuccess()
            if (ret.loginType != 2) {
              YSDKApi.setAntiAddictGameStart()
            }
          }
          3101 -> {
            Log.d(TAG, "您的账号没有进行实名认证")
            YSDKApi.logout()
          }
          3103 -> {
            Log.d(TAG, "您的账号没有进行实名认证，请完成实名认证后重试")
            YSDKApi.logout()
          }
          3105 -> {
            Log.d(TAG, "您已退出登录，请重新登录")
            YSDKApi.logout()
          }
          else ->
            YSDKApi.logout()
        }
      }
    }

    //对拉起好友界面的回调，游戏应该不会使用到此回调，所以可以忽略
    override fun OnWakeupNotify(ret: WakeupRet?) {}

    //对关系链的回调，游戏应该不会使用到此回调，所以可以忽略
    override fun OnRelationNotify(ret: UserRelationRet?) {}
  }

  /**
   * The method channel "flutter_ysdk_plugin" carries calls from Dart, and
   * "flutter_ysdk_plugin.event" carries events back.
   */
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_ysdk_plugin")
    channel.setMethodCallHandler(this)
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "flutter_ysdk_plugin.event")
    eventChannel.setStreamHandler(object: StreamHandler {
      override fun onListen(arguments: Any?, events: EventSink?) {
        eventSink = events
      }

      override fun onCancel(arguments: Any?) {

      }
    })
  }

  /**
   * Each handled method replies success(null) as soon as the SDK call has been made. The login
   * outcome arrives later, and only as an event, not through this result. Unknown methods get
   * notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    when(call.method) {
      "init" -> {
        init()
        result.success(null)
      }
      "showDebugIcon" -> {
        showDebugIcon()
        result.success(null)
      }
      "guestLogin" -> {
        guestLogin()
        result.success(null)
      }
      "setAntiAddictLogEnable" -> {
        // If the "enable" argument is missing, or is not a Boolean, it falls back to false.
        val enable = call.argument<Boolean>("enable")
        setAntiAddictLogEnable(enable ?: false)
        result.success(null)
      }
      else -> {
        result.notImplemented()
      }
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // Ending the stream tells a Dart listener that no further events will come.
    eventSink?.endOfStream()
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    mActivity = binding.activity
    // This registration is what lets onActivityResult forward results to the SDK.
    binding.addActivityResultListener(this)
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // A new Activity after a configuration change goes through the same path, which replaces
    // mActivity and registers the result listener again.
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {

  }

  /**
   * The listeners are registered before login(ePlatform.Guest), so that the login result and any
   * anti-addiction notices have somewhere to go. This means a call to "init" already performs a
   * guest login.
   */
  private fun init() {
    YSDKApi.init()
    YSDKApi.setUserListener(myUserListener)
    YSDKApi.setAntiAddictListener(myAntiAddictListener)
    YSDKApi.setAntiRegisterWindowCloseListener(myAntiRegisterWindowCloseListener)
    YSDKApi.login(ePlatform.Guest)
  }

  private fun setAntiAddictLogEnable(enable: Boolean) {
    YSDKApi.setAntiAddictLogEnable(enable)
  }

  private fun guestLogin() {
    YSDKApi.login(ePlatform.Guest)
  }

  /**
   * The login record is read again here. A non-zero ret logs out without sending any event, and
   * only a zero ret sends {"method": "onUserLoginSuccess"} to Dart.
   */
  private fun userLoginSuccess() {
    val dataret = UserLoginRet()
    YSDKApi.getLoginRecord(dataret)
    Log.d(TAG, "flag: " + dataret.flag)
    Log.d(TAG, "platform: " + dataret.platform)
    if (dataret.ret == 0)
    {}
    else
    {
      Log.d(TAG, "UserLogin error!!!")
      YSDKApi.logout()
      return
    }
    Log.d(TAG, "用户登录成功")
    eventSink?.success(mapOf("method" to "onUserLoginSuccess"))
  }

  private fun showDebugIcon() {
    YSDKApi.showDebugIcon(mActivity)
  }

  /**
   * Every activity result is passed to the SDK, and returning false leaves the result unclaimed,
   * so other listeners registered with the binding still receive it.
   */
  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
    YSDKApi.onActivityResult(requestCode, resultCode, data)
    return false
  }

}
