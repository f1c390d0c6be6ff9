// Stand-in for Expo's module API (expo-modules-core), the host program: its npm package is Gradle and C++
// source that does not build here. The host keeps the definition that `definition()` returns, calls its
// functions by name with JavaScript values and starts or stops its observing; `sendEvent` hands an event
// to the JavaScript side that the host set in `appContext.onEvent`.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import android.os.Bundle

class AppContext {
  var reactContext: Context? = null
  var currentActivity: Activity? = null
  var onEvent: (String, Bundle?) -> Unit = { _, _ -> }
}

abstract class Module {
  val appContext = AppContext()

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Bundle?) = appContext.onEvent(name, body)
}

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val events: List<String>,
  val onStartObserving: () -> Unit,
  val onStopObserving: () -> Unit,
)

/** A JavaScript number arrives as Double; it is converted to the declared parameter type, as Expo's bridge does. */
inline fun <reified T> fromJs(value: Any?): T = (if (value is Double && T::class == Int::class) value.toInt() else value) as T

class ModuleDefinitionBuilder {
  private var name = ""
  private var events = listOf<String>()
  private var onStartObserving = {}
  private var onStopObserving = {}
  val functions = mutableMapOf<String, (List<Any?>) -> Any?>()

  fun Name(name: String) { this.name = name }
  fun Function(name: String, body: () -> Any?) { functions[name] = { body() } }
  inline fun <reified P0> Function(name: String, crossinline body: (P0) -> Any?) {
    // Only Double to Int is converted and a missing argument throws IndexOutOfBoundsException,
    // while Expo's bridge converts many more types and checks the argument count.
    functions[name] = { args -> body(fromJs(args[0])) }
  }
  inline fun <reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> Any?) {
    functions[name] = { args -> body(fromJs(args[0]), fromJs(args[1])) }
  }
  inline fun <reified P0, reified P1, reified P2, reified P3> Function(name: String, crossinline body: (P0, P1, P2, P3) -> Any?) {
    functions[name] = { args -> body(fromJs(args[0]), fromJs(args[1]), fromJs(args[2]), fromJs(args[3])) }
  }
  /** The host answers a JavaScript promise with the value. */
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
  fun Events(vararg names: String) { events = names.toList() }
  fun OnStartObserving(body: () -> Unit) { onStartObserving = body }
  fun OnStopObserving(body: () -> Unit) { onStopObserving = body }

  fun build() = ModuleDefinitionData(name, functions, events, onStartObserving, onStopObserving)
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()
