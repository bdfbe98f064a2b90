// Stand-in for expo-modules-core's module definition DSL (see README): the builder calls that the
// project's modules make. Each function records its parameter types, so that the host can turn
// JavaScript values into them and see whether the body settles a trailing Promise itself.
@file:Suppress("FunctionName")

package expo.modules.kotlin.modules

import kotlin.reflect.KClassifier
import kotlin.reflect.typeOf

class FunctionDefinition(val types: List<KClassifier?>, val body: (Array<Any?>) -> Any?)

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, FunctionDefinition>,
  val lifecycle: Map<String, () -> Unit>,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block).build()

@Suppress("UNCHECKED_CAST")
class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = HashMap<String, FunctionDefinition>()
  private val lifecycle = HashMap<String, () -> Unit>()

  fun build() = ModuleDefinitionData(name, functions, lifecycle)

  fun Name(name: String) { this.name = name }
  /**
   * Records no names here; Expo declares them as the events the module may send.
   */
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) { lifecycle["OnCreate"] = body }
  fun OnDestroy(body: () -> Unit) { lifecycle["OnDestroy"] = body }
  fun OnActivityEntersForeground(body: () -> Unit) { lifecycle["OnActivityEntersForeground"] = body }
  fun OnActivityEntersBackground(body: () -> Unit) { lifecycle["OnActivityEntersBackground"] = body }
  fun OnActivityDestroys(body: () -> Unit) { lifecycle["OnActivityDestroys"] = body }

  @PublishedApi internal fun define(name: String, vararg types: KClassifier?, body: (Array<Any?>) -> Any?) {
    functions[name] = FunctionDefinition(types.toList(), body)
  }

  fun Function(name: String, body: () -> Any?) = define(name) { body() }
  inline fun <R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
    define(name, typeOf<P0>().classifier) { body(it[0] as P0) }
  inline fun <R, reified P0, reified P1> Function(name: String, crossinline body: (P0, P1) -> R) =
    define(name, typeOf<P0>().classifier, typeOf<P1>().classifier) { body(it[0] as P0, it[1] as P1) }
  inline fun <R, reified P0, reified P1, reified P2> Function(name: String, crossinline body: (P0, P1, P2) -> R) =
    define(name, typeOf<P0>().classifier, typeOf<P1>().classifier, typeOf<P2>().classifier) {
      body(it[0] as P0, it[1] as P1, it[2] as P2)
    }

  /**
   * AsyncFunction with up to three parameters is just Function here, with no queue of its own,
   * while Expo runs an AsyncFunction off the JavaScript thread and a Function on it.
   */
  fun AsyncFunction(name: String, body: () -> Any?) = Function(name, body)
  inline fun <R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)
  inline fun <R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) = Function(name, body)
  inline fun <R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) =
    Function(name, body)
  inline fun <R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3) -> R,
  ) = define(name, typeOf<P0>().classifier, typeOf<P1>().classifier, typeOf<P2>().classifier, typeOf<P3>().classifier) {
    body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
  }
  inline fun <R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2, P3, P4) -> R,
  ) = define(
    name, typeOf<P0>().classifier, typeOf<P1>().classifier, typeOf<P2>().classifier, typeOf<P3>().classifier,
    typeOf<P4>().classifier,
  ) { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) }
}
