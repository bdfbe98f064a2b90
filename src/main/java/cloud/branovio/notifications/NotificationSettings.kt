/*
 * Holds the single live-connection switch and converts it to and from the map form that module
 * calls pass.
 */
package cloud.branovio.notifications

data class NotificationSettings(val liveConnection: Boolean) {
  fun toMap(): Map<String, Any?> = mapOf("liveConnection" to liveConnection)

  companion object {
    /** A missing key counts as off. */
    fun fromMap(map: Map<String, Boolean>) = NotificationSettings(map["liveConnection"] ?: false)
  }
}
