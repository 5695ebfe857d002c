/*
 * Exposes native Android features to JavaScript as the Expo module ObsazoNative: session values,
 * notifications, sound choices and ringing, the call service, activity window settings, screen
 * share, the push token, APK updates and the last stored crash. Each function declares its
 * argument types with the small KType objects, casts the positional argument array to those types,
 * and passes the values with the application context to the Obsazo helper objects. ObsazoState is
 * the shared hub: OnCreate attaches this instance to it, and its prefs hold token, decline_url,
 * fcm_token and the last_crash keys read or written here. Work that needs the activity goes
 * through onUi.
 */
package com.obsazo.nativebridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.UiThreadUtil
import com.google.firebase.messaging.FirebaseMessaging
import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/** JS tarafının çağırdığı yerel modül: "ObsazoNative". */
class ObsazoNativeModule : Module() {
  /**
   * Application context taken from the React context; requireNotNull throws if the React context
   * is gone, so any function that touches ctx fails instead of running without one.
   */
  val ctx: Context
    get() = requireNotNull(appContext.reactContext).applicationContext

  /**
   * Null when no activity is current, for example while the app runs only in the background; onUi
   * then drops its work.
   */
  val activity: Activity?
    get() = appContext.currentActivity

  /**
   * Public wrapper over sendEvent so code that is handed this module can send events; the body map
   * becomes the event payload that JS listeners receive.
   */
  fun emit(name: String, body: Map<String, Any?>) = sendEvent(name, body)

  // UI work runs on the main thread and only while an activity is there.
  private fun onUi(make: (Activity) -> Runnable) {
    // The activity is read once and passed to make, so the Runnable keeps that instance even if
    // the current activity changes before it runs; with no activity, make is never called and the
    // JS call still returns normally.
    activity?.let { UiThreadUtil.runOnUiThread(make(it)) }
  }

  /**
   * Turns a JS key into an ObsazoSounds.Cat, or rejects the call with BAD_CATEGORY, so functions
   * that use cat never pass an unknown category on; soundCategory calls Cat.of directly and gets
   * null instead.
   */
  private fun cat(key: String) = ObsazoSounds.Cat.of(key)
    ?: throw CodedException("BAD_CATEGORY", "Bilinmeyen ses kategorisi: $key", null)

  override fun definition() = ModuleDefinition {
    Name("ObsazoNative")
    Events("onPush", "onPushToken", "onCallAction", "onApkProgress")

    // Hands this instance to ObsazoState as soon as the module is created; the other lifecycle
    // hooks are separate handler objects.
    OnCreate { ObsazoState.attach(this@ObsazoNativeModule) }
    OnDestroy(ObsazoNativeModuleOnDestroy())
    OnActivityEntersForeground(ObsazoNativeModuleOnEnterForeground())
    OnActivityEntersBackground(ObsazoNativeModuleOnEnterBackground())

    // ── Oturum ve bildirimler ──
    Function("setSession", ObsazoNativeModuleSessionTokenType, ObsazoNativeModuleDeclineUrlType) {
      // Both values may be null, and putString with null removes that key; apply writes in the
      // background, so a read right after this sees the new values in memory.
      ObsazoState.prefs(ctx).edit()
        .putString("token", it[0] as String?)
        .putString("decline_url", it[1] as String?)
        .apply()
    }
    Function("setActiveConversation", ObsazoNativeModuleActiveConversationType) {
      // Only updates ObsazoState's field; nothing is written to prefs here.
      ObsazoState.activeConversation = it[0] as Int
    }
    Function("clearConversation", ObsazoNativeModuleClearedConversationType) {
      ObsazoNotifications.clearConversation(ctx, it[0] as Int)
    }
    Function("cancelCallNotification", ObsazoNativeModuleCancelledCallType) {
      ObsazoNotifications.cancelCall(ctx, it[0] as Int)
    }
    Function("clearAllNotifications") { ObsazoNotifications.clearAll(ctx) }
    Function("canPostNotifications") { ObsazoNotifications.canPost(ctx) }
    // An async function, so channel setup runs off the JS thread; the Boolean is passed straight
    // through to ensureChannels.
    AsyncFunction("ensureChannels", ObsazoNativeModuleForceChannelsType) {
      ObsazoNotifications.ensureChannels(ctx, it[0] as Boolean)
    }
    @Suppress("UNCHECKED_CAST")
    Function("showMessage", ObsazoNativeModuleMessageDataType) {
      // The unchecked cast relies on the declared Map<String, String> type, and the values are not
      // checked again here.
      ObsazoNotifications.showMessage(ctx, it[0] as Map<String, String>)
    }
    AsyncFunction(
      "showDownloaded",
      ObsazoNativeModuleDownloadedNameType,
      ObsazoNativeModuleDownloadedUriType,
      ObsazoNativeModuleDownloadedMimeType,
    ) {
      // The second argument is a URI string; Uri.parse does not validate it, so a malformed string
      // still reaches showDownloaded.
      ObsazoNotifications.showDownloaded(ctx, it[0] as String, Uri.parse(it[1] as String), it[2] as String)
    }

    // ── Sesler ──
    Function("getSoundChoices") { ObsazoSounds.choices(ctx) }
    Function("soundCategory", ObsazoNativeModuleChannelIdType) {
      // Returns the category key, or null for an unknown or null channel id, without throwing.
      ObsazoSounds.Cat.of(it[0] as String?)?.key
    }
    Function("setSoundChoice", ObsazoNativeModuleChoiceCategoryType, ObsazoNativeModuleChoiceType) {
      ObsazoSounds.setChoice(ctx, cat(it[0] as String), it[1] as String)
    }
    AsyncFunction(
      "soundUri",
      ObsazoNativeModuleSoundUriCategoryType,
      ObsazoNativeModuleSoundUriChoiceType,
    ) {
      // JS receives null when soundUri finds no Uri, otherwise the Uri's string form.
      ObsazoSounds.soundUri(ctx, cat(it[0] as String), it[1] as String)?.toString()
    }
    Function("previewSound", ObsazoNativeModulePreviewCategoryType, ObsazoNativeModulePreviewChoiceType) {
      ObsazoSounds.preview(ctx, cat(it[0] as String), it[1] as String)
    }
    Function("stopPreview", body = ObsazoNativeModuleStopPreview())
    Function("startRinging", ObsazoNativeModuleRingSecondsType) { ObsazoSounds.startRinging(ctx, it[0] as Int) }
    Function("stopRinging", body = ObsazoNativeModuleStopRinging())

    // ── Arama ──
    Function(
      "startCallService",
      ObsazoNativeModuleCallTitleType,
      ObsazoNativeModuleCallTextType,
      ObsazoNativeModuleCallUrlType,
      ObsazoNativeModuleCallVideoType,
    ) {
      // Starts CallService as a foreground service using only the application context, with extras
      // title, text, url and video.
      ContextCompat.startForegroundService(
        ctx,
        Intent(ctx, CallService::class.java)
          .putExtra("title", it[0] as String)
          .putExtra("text", it[1] as String)
          .putExtra("url", it[2] as String)
          .putExtra("video", it[3] as Boolean),
      )
    }
    Function("stopCallService") { ctx.stopService(Intent(ctx, CallService::class.java)) }
    // The argument array is named args so that it, inside the onUi lambda, can mean the Activity.
    Function("setCallLockFlags", ObsazoNativeModuleLockFlagsType) { args ->
      onUi { SetLockFlagsRunnable(it, args[0] as Boolean) }
    }
    Function("moveTaskToBack") { onUi { MoveTaskToBackRunnable(it) } }

    // ── Ekran ──
    Function("setOrientation", ObsazoNativeModuleOrientationType) { args ->
      onUi { SetOrientationRunnable(it, args[0] as String) }
    }
    Function("setImmersive", ObsazoNativeModuleImmersiveType) { args ->
      onUi { SetImmersiveRunnable(it, args[0] as Boolean) }
    }
    Function("isScreenShareSupported", body = ObsazoNativeModuleIsScreenShareSupported())
    Function("prepareScreenShare", body = ObsazoNativeModulePrepareScreenShare())
    Function(
      "showScreenShareNotification",
      ObsazoNativeModuleShareTitleType,
      ObsazoNativeModuleShareTextType,
      ObsazoNativeModuleShareUrlType,
    ) {
      ObsazoScreenShare.showNotification(ctx, it[0] as String, it[1] as String, it[2] as String)
    }

    // ── Bildirim anahtarı ──
    AsyncFunction("getPushToken", ObsazoNativeModuleGetTokenPromiseType) {
      // The Promise arrives as a declared argument, and PushTokenListener receives it with the
      // Firebase task; the body returns before the token is known.
      FirebaseMessaging.getInstance().token.addOnCompleteListener(PushTokenListener(this@ObsazoNativeModule, it[0] as Promise))
    }
    // The body is the invoke of a new ObsazoNativeModuleDeletePushToken, which resolves false if
    // starting the deletion throws.
    AsyncFunction(
      "deletePushToken",
      ObsazoNativeModuleDeleteTokenPromiseType,
      body = ObsazoNativeModuleDeletePushToken()::invoke,
    )
    // Null when no fcm_token has been stored.
    Function("storedPushToken") { ObsazoState.prefs(ctx).getString("fcm_token", null) }

    // ── Güncelleme ──
    AsyncFunction(
      "downloadApk",
      ObsazoNativeModuleApkUrlType,
      ObsazoNativeModuleApkHashType,
      ObsazoNativeModuleApkSizeType,
    ) { args: Array<Any?>, promise: Promise ->
      val job = DownloadApkRunnable(ctx, args[0] as String, args[1] as String, args[2] as Double, promise, this@ObsazoNativeModule)
      // The download runs on a new thread named obsazo-apk with the promise and this module, so
      // this body returns as soon as the thread starts. The size is a Double because JS numbers
      // arrive as doubles.
      Thread(job, "obsazo-apk").start()
    }
    Function("cancelApkDownload", body = ObsazoNativeModuleCancelUpdater())
    AsyncFunction("installApk", ObsazoNativeModuleInstallPathType) {
      try {
        // An UpdateException becomes a CodedException with the same code, so JS sees that code
        // when the call is rejected.
        ObsazoUpdater.install(ctx, File(it[0] as String), StartIntentAction(this@ObsazoNativeModule))
      } catch (e: ObsazoUpdater.UpdateException) {
        throw CodedException(e.code, e.message, e)
      }
    }
    Function("canInstallApks") { ObsazoUpdater.canInstall(ctx) }
    Function("openInstallPermission") {
      // The permission settings intent gets FLAG_ACTIVITY_NEW_TASK before StartIntentAction starts
      // it.
      StartIntentAction(this@ObsazoNativeModule)(
        ObsazoUpdater.permissionIntent(ctx).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
      )
    }
    Function("clearApkCache") { ObsazoUpdater.clear(ctx) }

    Function("lastCrash") {
      val prefs = ObsazoState.prefs(ctx)
      // With no last_crash text, JS gets null. Otherwise it gets text and at, where at is the
      // stored Long as a Double, or 0 if last_crash_at is missing.
      prefs.getString("last_crash", null)?.let {
        mapOf("text" to it, "at" to prefs.getLong("last_crash_at", 0L).toDouble())
      }
    }
  }
}
