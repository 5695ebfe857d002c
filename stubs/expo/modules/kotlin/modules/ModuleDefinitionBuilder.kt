// Stand-in for Expo modules core's module definition DSL and its components: the module's name,
// events, lifecycle hooks and functions. A function declares each argument's type as a
// `() -> KType` provider; a Promise-typed argument is the call's promise, not a JS argument.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import expo.modules.kotlin.Promise
import kotlin.reflect.KType

class FunctionComponent(
  val name: String,
  val argTypes: List<KType>,
  val body: (Array<Any?>, Promise) -> Any?,
)

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onForeground: List<() -> Unit>,
  val onBackground: List<() -> Unit>,
  val functions: Map<String, FunctionComponent>,
)

class ModuleDefinitionBuilder(val module: Module) {
  private var name: String = module.javaClass.simpleName
  private val events = LinkedHashSet<String>()
  private val onCreate = ArrayList<() -> Unit>()
  private val onDestroy = ArrayList<() -> Unit>()
  private val onForeground = ArrayList<() -> Unit>()
  private val onBackground = ArrayList<() -> Unit>()
  private val functions = LinkedHashMap<String, FunctionComponent>()

  fun Name(name: String) {
    this.name = name
  }

  fun Events(vararg names: String) {
    events.addAll(names)
  }

  fun OnCreate(body: () -> Unit) {
    onCreate.add(body)
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy.add(body)
  }

  fun OnActivityEntersForeground(body: () -> Unit) {
    onForeground.add(body)
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onBackground.add(body)
  }

  /** Runs on the JS thread; its return value is the call's result. */
  fun Function(name: String, vararg argTypes: () -> KType, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionComponent(name, argTypes.map { it() }) { args, _ -> body(args) }
  }

  /** Its return value resolves the promise, unless it takes the promise as an argument. */
  fun AsyncFunction(name: String, vararg argTypes: () -> KType, body: (Array<Any?>) -> Any?) {
    // Runs on the caller's thread here; Expo runs async functions off the JS thread.
    functions[name] = FunctionComponent(name, argTypes.map { it() }) { args, _ -> body(args) }
  }

  /** The body settles the promise it is handed. */
  fun AsyncFunction(name: String, vararg argTypes: () -> KType, body: (Array<Any?>, Promise) -> Unit) {
    functions[name] = FunctionComponent(name, argTypes.map { it() } + PROMISE) { args, promise ->
      body(args.copyOfRange(0, args.size - 1), promise)
    }
  }

  fun build() = ModuleDefinitionData(
    name, events, onCreate, onDestroy, onForeground, onBackground, functions,
  )

  private companion object {
    val PROMISE: KType = kotlin.reflect.typeOf<Promise>()
  }
}
