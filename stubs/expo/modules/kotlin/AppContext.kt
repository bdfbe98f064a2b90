// Stand-in for expo-modules-core's AppContext (see README): what the project's modules call, and
// the listener through which the host receives their events.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(val reactContext: Context?, var currentActivity: Activity?) {
  /**
   * Defaults to dropping events; Expo has no such listener and emits events to JavaScript.
   */
  var onEvent: (name: String, body: Map<String, Any?>) -> Unit = { _, _ -> }
}
