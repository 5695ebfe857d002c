// Stand-in for Expo modules core's AppContext: makes the app's modules, runs their lifecycle hooks,
// carries their events to JS listeners, and lets a JS-side caller call a module function by name.
// JS arguments are JSON-like (numbers as Double); each is converted to the declared KType.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactContext
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KType

class AppContext(
  reactContext: ReactContext,
  modulesProvider: ModulesProvider,
) : NativeModule, LifecycleEventListener {
  private val reactContextRef = WeakReference(reactContext)
  private val listeners = CopyOnWriteArrayList<(module: String, event: String, body: Map<String, Any?>?) -> Unit>()
  private val modules: Map<String, Pair<Module, ModuleDefinitionData>>

  val reactContext: Context?
    get() = reactContextRef.get()

  val currentActivity: Activity?
    get() = reactContextRef.get()?.currentActivity

  init {
    modules = modulesProvider.getModulesList().associate { type ->
      val module = type.getDeclaredConstructor().newInstance()
      module._appContext = this
      val definition = module.definition()
      definition.name to (module to definition)
    }
    runHooks { it.onCreate }
    reactContext.addLifecycleEventListener(this)
  }

  private fun runHooks(hooks: (ModuleDefinitionData) -> List<() -> Unit>) =
    modules.values.forEach { (_, d) -> hooks(d).forEach { it() } }

  override fun onHostResume() = runHooks { it.onForeground }

  override fun onHostPause() = runHooks { it.onBackground }

  override fun onHostDestroy() {}

  override fun invalidate() = runHooks { it.onDestroy }

  internal fun sendEvent(module: Module, name: String, body: Map<String, Any?>?) {
    val (moduleName, definition) = modules.entries.first { it.value.first === module }.let { it.key to it.value.second }
    if (name in definition.events) listeners.forEach { it(moduleName, name, body) }
  }

  /** JS side: listens to the events of every module. */
  fun addEventListener(listener: (module: String, event: String, body: Map<String, Any?>?) -> Unit) {
    listeners.add(listener)
  }

  /**
   * JS side: calls [function] of [module]. A sync function's result, an async function's return
   * value, or what it settles, reaches [promise]; a bad call is rejected.
   */
  fun callFunction(module: String, function: String, args: List<Any?>, promise: Promise) {
    try {
      val component = modules[module]?.second?.functions?.get(function)
        ?: throw CodedException("ERR_FUNCTION_NOT_FOUND", "$module.$function is not a function", null)
      val jsTypes = component.argTypes.filter { it.classifier != Promise::class }
      if (args.size > jsTypes.size) {
        throw CodedException("ERR_INVALID_ARGS_NUMBER", "$function takes ${jsTypes.size} arguments, got ${args.size}", null)
      }
      var next = 0
      val converted = component.argTypes.map { t ->
        if (t.classifier == Promise::class) promise else convert(function, t, args.getOrNull(next++))
      }.toTypedArray()
      val result = component.body(converted, promise)
      // A function that takes the promise settles it itself.
      if (jsTypes.size == component.argTypes.size) promise.resolve(result.takeIf { it != Unit })
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Throwable) {
      promise.reject(CodedException("ERR_UNEXPECTED", e.message ?: e.toString(), e))
    }
  }

  private fun convert(function: String, type: KType, value: Any?): Any? {
    if (value == null) {
      if (type.isMarkedNullable) return null
      throw CodedException("ERR_NULL_ARGUMENT", "$function: null passed for a non-null $type", null)
    }
    val out: Any? = when (type.classifier) {
      Int::class -> (value as? Number)?.toInt()
      Double::class -> (value as? Number)?.toDouble()
      String::class -> value as? String
      Boolean::class -> value as? Boolean
      Map::class -> (value as? Map<*, *>)?.entries?.associate { (k, v) ->
        k.toString() to convert(function, type.arguments[1].type!!, v)
      }
      else -> value
    }
    return out ?: throw CodedException("ERR_ARGUMENT_CAST", "$function: $value can't be cast to $type", null)
  }
}
