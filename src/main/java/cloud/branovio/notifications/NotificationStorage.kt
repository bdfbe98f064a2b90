/*
 * Stores the live-connection flag and the endpoint, token, spaceId and locale strings in one
 * private preferences file.
 */
package cloud.branovio.notifications

import android.content.Context

/**
 * Everything the live service needs to reconnect on its own, kept in one preferences file so that
 * Android can restart the service without JavaScript.
 */
class NotificationStorage(context: Context) {
  private val preferences = context.getSharedPreferences("branovio_notifications", Context.MODE_PRIVATE)

  fun getSettings() = NotificationSettings(preferences.getBoolean("liveConnection", false))
  fun setSettings(settings: NotificationSettings) = preferences.edit().putBoolean("liveConnection", settings.liveConnection).apply()

  fun getEndpoint() = get("endpoint")
  fun setEndpoint(value: String) = set("endpoint", value)
  fun getToken() = get("token")
  fun setToken(value: String) = set("token", value)
  fun getSpaceId() = get("spaceId")
  fun setSpaceId(value: String) = set("spaceId", value)
  fun getLocale() = get("locale")
  fun setLocale(value: String) = set("locale", value)

  /**
   * A missing key reads as an empty string, never null, so the service always builds a URL and
   * headers from strings.
   */
  private fun get(key: String) = preferences.getString(key, "").orEmpty()
  /**
   * apply writes to disk in the background, but the new value is visible to readers at once.
   */
  private fun set(key: String, value: String) = preferences.edit().putString(key, value).apply()
}
