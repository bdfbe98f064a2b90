// Stand-in for expo-modules-core's Module (see README): what the project's modules call.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  /**
   * Goes to onEvent, not to JavaScript as in Expo.
   */
  fun sendEvent(name: String, body: Map<String, Any?>) = appContext.onEvent(name, body)
}
