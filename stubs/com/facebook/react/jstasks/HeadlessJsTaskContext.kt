// Stand-in for React Native's HeadlessJsTaskContext: keeps the headless JS tasks of one React
// context. No JS runs here, so a task runs until it is finished or its timeout passes.
package com.facebook.react.jstasks

import android.os.Handler
import android.os.Looper
import com.facebook.react.bridge.ReactContext
import java.util.WeakHashMap

class HeadlessJsTaskContext private constructor(private val reactContext: ReactContext) {
  private val running = HashMap<Int, HeadlessJsTaskConfig>()
  private val main = Handler(Looper.getMainLooper())
  private var lastId = 0

  /** Must run on the UI thread; refused in the foreground unless the task allows it. */
  fun startTask(config: HeadlessJsTaskConfig): Int {
    check(Looper.myLooper() == Looper.getMainLooper()) { "startTask must run on the UI thread" }
    check(!reactContext.isResumed || config.isAllowedInForeground) {
      "Tried to start task ${config.taskKey} while in foreground, but this is not allowed."
    }
    val id = ++lastId
    running[id] = config
    if (config.timeout > 0) main.postDelayed({ finishTask(id) }, config.timeout)
    return id
  }

  fun isTaskRunning(taskId: Int): Boolean = running.containsKey(taskId)

  fun hasActiveTasks(): Boolean = running.isNotEmpty()

  /**
   * Only drops the id; React Native's also tells its task event listeners the task finished.
   */
  fun finishTask(taskId: Int) {
    running.remove(taskId)
  }

  companion object {
    private val instances = WeakHashMap<ReactContext, HeadlessJsTaskContext>()

    @JvmStatic
    fun getInstance(context: ReactContext): HeadlessJsTaskContext =
      synchronized(instances) { instances.getOrPut(context) { HeadlessJsTaskContext(context) } }
  }
}
