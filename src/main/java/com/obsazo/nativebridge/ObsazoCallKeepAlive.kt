package com.obsazo.nativebridge

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.UiThreadUtil
import com.facebook.react.jstasks.HeadlessJsTaskConfig
import com.facebook.react.jstasks.HeadlessJsTaskContext
import java.lang.ref.WeakReference

// Arama sürerken JS tarafında bir headless görev açık tutar; arama bitince görevi kapatır.
object ObsazoCallKeepAlive {

    const val TASK = "ObsazoCallKeepAlive"

    // Görevin başlatıldığı context ve görev numarası; stop() bunlarla görevi bitirir.
    @Volatile
    private var ctxRef: WeakReference<ReactContext>? = null
    @Volatile
    private var taskId: Int = 0

    // Önce uygulamanın ReactHost'undan, yoksa ObsazoState'ten React context'i alır.
    private fun reactContext(ctx: Context): ReactContext? {
        val appCtx = ctx.applicationContext
        val rCtx = try {
            (appCtx as? ReactApplication)?.reactHost?.currentReactContext
        } catch (_: Throwable) { null }
        // ReactHost access is wrapped in try because it can throw; either failure falls back to
        // ObsazoState.
        return rCtx ?: ObsazoState.reactContext() as? ReactContext
    }

    fun start(ctx: Context) {
        // HeadlessJsTaskContext is used on the UI thread, so both start and stop post their work
        // there.
        UiThreadUtil.runOnUiThread {
            try {
                val rctx = reactContext(ctx) ?: return@runOnUiThread
                val hctx = HeadlessJsTaskContext.getInstance(rctx)
                // Aynı context'te görev zaten çalışıyorsa yenisini başlatma.
                if (taskId != 0 && ctxRef?.get() === rctx && hctx.isTaskRunning(taskId)) return@runOnUiThread
                if (!rctx.hasActiveReactInstance()) return@runOnUiThread
                // Timeout 0 with the last argument true lets the task keep running while the app
                // is in the foreground.
                val id = hctx.startTask(HeadlessJsTaskConfig(TASK, Arguments.createMap(), 0L, true))
                taskId = id
                ctxRef = WeakReference(rctx)
            } catch (e: Throwable) {}
        }
    }

    fun stop() {
        // State is read and cleared in work posted after any earlier start's, so a task that start
        // has not yet launched is still finished, and a later start's new task id is not wiped.
        UiThreadUtil.runOnUiThread {
            val id = taskId
            val ctx = ctxRef?.get()
            taskId = 0
            ctxRef = null
            if (id != 0 && ctx != null) {
                try { HeadlessJsTaskContext.getInstance(ctx).finishTask(id) } catch (e: Throwable) {}
            }
        }
    }
}
