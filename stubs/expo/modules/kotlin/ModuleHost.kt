// The host's part of the Expo runtime stand-in (see README): creates a module on an AppContext,
// calls its functions by name with JavaScript-like values (String, Double, Int, Boolean, Map,
// null), settles their promises and fires its lifecycle. Events reach AppContext.onEvent.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

class ModuleHost(val appContext: AppContext, className: String) {
  val module = Class.forName(className).getDeclaredConstructor().newInstance() as Module
  private val definition = module.also { it.appContext = appContext }.definition()

  init { fire("OnCreate") }

  fun fire(event: String) { definition.lifecycle[event]?.invoke() }

  fun call(name: String, vararg args: Any?): JsPromise {
    val function = checkNotNull(definition.functions[name]) { "$name is not a function of ${definition.name}" }
    val promise = JsPromise()
    // A trailing Promise parameter means that the body settles the promise itself.
    val settles = function.types.lastOrNull() == Promise::class
    val values = Array(function.types.size) { i ->
      when {
        settles && i == function.types.lastIndex -> promise
        // Only Int and Double are converted, and other arguments pass through unchecked, whereas
        // Expo converts and validates each argument against its type.
        function.types[i] == Int::class -> (args[i] as Number?)?.toInt()
        function.types[i] == Double::class -> (args[i] as Number?)?.toDouble()
        else -> args[i]
      }
    }
    try {
      // Runs the body on the calling thread and settles before returning, whereas Expo runs an
      // AsyncFunction on a background queue.
      val result = function.body(values)
      if (!settles) promise.resolve(result.takeUnless { it == Unit })
    } catch (error: Exception) {
      promise.reject("ERR_FUNCTION_CALL", error.message, error)
    }
    return promise
  }
}

class JsPromise : Promise {
  private val settled = CountDownLatch(1)
  @Volatile private var result: Result<Any?>? = null

  override fun resolve(value: Any?) = settle(Result.success(value))

  override fun reject(code: String, message: String?, cause: Throwable?) = settle(Result.failure(Exception(message, cause)))

  @Synchronized private fun settle(value: Result<Any?>) {
    if (result == null) result = value
    settled.countDown()
  }

  /** What JavaScript's await would give: the value, or the rejection with its message. */
  fun await(seconds: Long = 5): Result<Any?> =
    if (settled.await(seconds, TimeUnit.SECONDS)) result!! else Result.failure(TimeoutException("not settled"))
}
