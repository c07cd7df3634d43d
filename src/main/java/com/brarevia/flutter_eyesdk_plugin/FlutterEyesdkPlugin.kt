/*
 * Bridges a Flutter app to a policy SDK. Dart calls on the method channel can initialize the SDK,
 * show a privacy-policy dialog, show a real-name authentication dialog or run a game-time check.
 * The user's choices in those dialogs come back on the event channel as maps with a "method" key.
 * The method channel replies as soon as a dialog is shown, not when the user answers, so outcomes
 * have to be read from the event stream. Every SDK call reads mActivity, which is set only in
 * onAttachedToActivity, so calls must arrive after an activity is attached.
 */
package com.brarevia.flutter_eyesdk_plugin

import android.app.Activity
import android.content.Intent
import android.util.Log

import com.ixtafen.policy.EwPolicySDK
import com.ixtafen.policy.interf.OnExitListener
import com.ixtafen.policy.interf.OnPolicySupervisionDialogClickListener
import com.ixtafen.policy.interf.OnPrivatePolicyClickListener

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry

/** FlutterEyesdkPlugin */
class FlutterEyesdkPlugin : FlutterPlugin, MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
  // The MethodChannel that will the communication between Flutter and native Android
  //
  // This local reference serves to register the plugin with the Flutter Engine and unregister it
  // when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel
  private lateinit var eventChannel : EventChannel
  private lateinit var mActivity:Activity
  private val TAG = "FlutterEyesdkPlugin"
  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "flutter_eyesdk_plugin")
    channel.setMethodCallHandler(this)

    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger,"flutter_eyesdk_plugin.event")
    eventChannel.setStreamHandler(object :EventChannel.StreamHandler{
      override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        // Keeps the sink so later dialog callbacks can push events to Dart.
        eventSink = events
      }

      override fun onCancel(arguments: Any?) {

      }
    })

  }

  /**
   * Dispatches on the method name, and any name not listed gets notImplemented.
   */
  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "getPlatformVersion") {
      result.success("Android ${android.os.Build.VERSION.RELEASE}")
    }else if (call.method == "ewpolicy"){
      ewPolicy()
      // Replies with a fixed string right after show, before the user accepts or exits the dialog.
      result.success("隐私弹框")
    } else if (call.method == "realnameauth"){
      // appid is required, and a missing value fails the call with error code "RealNameAuth"
      // instead of opening the dialog.
      val appid = call.argument<String>("appid")
      if (appid != null) {
        realNameAuth(appid)
        result.success(null)
      } else {
        result.error("RealNameAuth","appid == null",null)
      }
    } else if (call.method == "init"){
      init()
      result.success(null)
    } else if (call.method == "checkgametime") {
      checkGameTime()
      result.success(null)
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
    // Ends the stream so a Dart listener sees it close when the engine detaches.
    eventSink?.endOfStream()
  }

  /**
   * 请在获取到得ActivityPluginBinding中获取当前Activity
   */
 override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // The SDK calls below use this activity and its application.
    mActivity = binding.activity
  }

  override fun onDetachedFromActivityForConfigChanges() {

  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // Re-reads the activity after a configuration change so later dialogs use the new one.
    onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivity() {

  }

  private fun init(){
    EwPolicySDK.Builder(mActivity.application).initialize()
  }

  private fun ewPolicy(){
    Log.d(TAG,"ewPolicy start")
    // Initializes the SDK again on each call, so this works even if "init" was never called.
    EwPolicySDK
      .Builder(mActivity.application)
      .initialize()
    // Publish area 2 and a hidden disagree option are passed to the SDK as given, and both
    // callbacks forward to Dart as events.
    EwPolicySDK.createPrivatePolicyDialog(mActivity)
      .setPublishArea(2)
      .setDisagreeState(EwPolicySDK.DisagreeState.Invisible)
      .setOnClickDisagreeAction(EwPolicySDK.DisagreeAction.ShowDialog)
      .setOnPrivatePolicyClickListener(object : OnPrivatePolicyClickListener {
        override fun onAccept() {
          eventSink?.success(mapOf("method" to "onPolicyAccept"))
        }

        override fun onExit() {
          eventSink?.success(mapOf("method" to "onExit"))
        }
      }).show()
    Log.d(TAG,"ewPolicy end")
  }



  /**
   * 开启实名认证
   */
  private fun realNameAuth(appid:String){
    Log.d(TAG,"RealNameAuth start")
    // Builds with server-time and real-auth options before showing the authentication dialog.
    EwPolicySDK
      .Builder(mActivity.application)
      .willRequestServerTime(1)
      .willUseRealAuthPlugin()
      .initialize()
    EwPolicySDK.createRealNameAuthDialog(mActivity)
      .setAppId(appid)
      .setListener(object : OnPolicySupervisionDialogClickListener {
        // authMode is not forwarded, so Dart only learns that authentication succeeded.
        override fun onAuthSucceed(authMode: EwPolicySDK.AuthMode) {
           eventSink?.success(mapOf("method" to "onAuthSucceed"))
        }

        override fun onSkippedAuth() {
           eventSink?.success(mapOf("method" to "onAuthSkipped"))
        }

        override fun onExit() {
           eventSink?.success(mapOf("method" to "onAuthExit"))
        }
      }).show()
    Log.d(TAG,"RealNameAuth end")
  }


  /**
   * 检查游戏时间
   */
  private fun checkGameTime(){
    EwPolicySDK.checkGameTime(mActivity, object : OnExitListener {
      override fun onExit() {
        // The event is posted just before System.exit ends the process with status -1.
        eventSink?.success(mapOf("method" to "onCheckGameTimeExit"))
        System.exit(-1)
      }
    })
  }

  /**
   * Null until Dart starts listening, and the safe calls then send nothing.
   */
  private var eventSink:EventChannel.EventSink? = null





  override fun onActivityResult(
    requestCode: Int,
    resultCode: Int,
    data: Intent?
  ): Boolean {
    // Returning false reports that this plugin consumed no activity result.
    return false;
  }
}
