// Stand-in for expo-modules-core's Promise (see README): what the project's modules call.
package expo.modules.kotlin

interface Promise {
  fun resolve(value: Any?)
  fun reject(code: String, message: String?, cause: Throwable?)
}
