/*
 * Bridges a JavaScript layer to Android notification features through an Expo module named
 * BranoVioNotifications. The setSettings and resume functions write the endpoint, token, space id
 * and locale into NotificationStorage, then start or stop BranoVioNotificationService based on the
 * stored liveConnection flag. Each call builds a new NotificationStorage over the context, so
 * storage holds the shared state between calls. Other functions run the call service, report
 * promoted-notification support and open the system notification settings screens.
 */
package cloud.branovio.notifications

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class BranoVioNotificationsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("BranoVioNotifications")

    AsyncFunction("getSettings") {
      val storage = NotificationStorage(context())
      storage.getSettings().toMap()
    }

    AsyncFunction("setSettings") { settingsMap: Map<String, Boolean>, endpoint: String, token: String, spaceId: String, locale: String ->
      val context = context()
      val storage = NotificationStorage(context)
      // A blank endpoint skips the check, and a rejected one throws before any storage write, so
      // earlier stored values stay unchanged.
      if (endpoint.isNotBlank() && !isAllowedNotificationEndpoint(endpoint)) {
        throw IllegalArgumentException("Public servers need https://. HTTP only works on your local network.")
      }
      storage.setEndpoint(endpoint)
      storage.setToken(token)
      storage.setSpaceId(spaceId)
      storage.setLocale(locale)
      storage.setSettings(NotificationSettings.fromMap(settingsMap))

      // The settings are read back after storing, so the start or stop decision uses the values
      // just saved.
      val settings = storage.getSettings()
      if (settings.liveConnection && endpoint.isNotBlank() && token.isNotBlank()) {
        BranoVioNotificationService.start(context)
      } else {
        BranoVioNotificationService.stop(context)
      }
    }

    AsyncFunction("resume") { endpoint: String, token: String, spaceId: String, locale: String ->
      val context = context()
      // Unlike setSettings, a rejected endpoint here stops the service and returns quietly,
      // without storing anything.
      if (endpoint.isNotBlank() && !isAllowedNotificationEndpoint(endpoint)) {
        BranoVioNotificationService.stop(context)
        return@AsyncFunction
      }
      val storage = NotificationStorage(context)
      storage.setEndpoint(endpoint)
      storage.setToken(token)
      storage.setSpaceId(spaceId)
      storage.setLocale(locale)
      // resume only ever starts the service and never stops it when the conditions fail.
      if (storage.getSettings().liveConnection && endpoint.isNotBlank() && token.isNotBlank()) {
        BranoVioNotificationService.start(context)
      }
    }

    AsyncFunction("stop") { clearSession: Boolean ->
      val context = context()
      // Only the token and space id are blanked, and the endpoint, locale and settings stay
      // stored.
      if (clearSession) {
        BranoVioNotificationService.clearSession(context)
        NotificationStorage(context).let { storage ->
          storage.setToken("")
          storage.setSpaceId("")
        }
      } else {
        BranoVioNotificationService.stop(context)
      }
    }

    AsyncFunction("setOpenThread") { spaceId: String?, threadId: String? ->
      BranoVioNotificationService.setOpenThread(context(), spaceId, threadId)
    }

    // The promise is settled by ResolvePromiseCallback with the Boolean the call service passes
    // back, not by the value of this block.
    AsyncFunction("startCall") { offer: String, promise: Promise ->
      BranoVioCallService.start(context(), offer, ResolvePromiseCallback(promise))
    }

    AsyncFunction("stopCall") {
      BranoVioCallService.stop(context())
    }

    AsyncFunction("openSettings") {
      val context = context()
      context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
        .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    AsyncFunction("canPostPromotedNotifications") {
      // Below API level 36 the result is always true, and only newer devices are queried.
      if (Build.VERSION.SDK_INT < 36) return@AsyncFunction true
      val manager = context().getSystemService(NotificationManager::class.java)
      // Looked up reflectively; any failure counts as not allowed.
      runCatching {
        manager.javaClass.getMethod("canPostPromotedNotifications")
          .invoke(manager) as Boolean
      }.getOrDefault(false)
    }

    // This is synchronous and returns false below API 36, when no activity handles the promotion
    // settings action, or when any step throws.
    Function("hasPromotedSettings") {
      Build.VERSION.SDK_INT >= 36 && runCatching {
        val context = context()
        promotedSettingsIntent(context).resolveActivity(context.packageManager) != null
      }.getOrDefault(false)
    }

    AsyncFunction("openPromotedSettings") {
      val context = context()
      val intent = promotedSettingsIntent(context)
      // If starting the promotion screen throws, the general app notification settings screen
      // opens instead.
      runCatching { context.startActivity(intent) }
        .getOrElse {
          context.startActivity(Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
  }

  /**
   * FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a non-Activity context.
   */
  private fun promotedSettingsIntent(context: Context) =
    Intent("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS")
      .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

  /**
   * With no React context, this throws IllegalStateException with the given message, and that
   * exception ends the calling function.
   */
  private fun context(): Context = checkNotNull(appContext.reactContext) { "Android application context is unavailable" }
}
