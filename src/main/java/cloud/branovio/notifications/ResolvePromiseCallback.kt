/*
 * Adapts an Expo Promise into a Boolean callback that resolves it.
 */
package cloud.branovio.notifications

import expo.modules.kotlin.Promise

internal class ResolvePromiseCallback(private val promise: Promise) : (Boolean) -> Unit {
  override fun invoke(supported: Boolean) { promise.resolve(supported) }
}
