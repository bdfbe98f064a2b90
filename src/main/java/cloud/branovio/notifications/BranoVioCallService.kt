/*
 * Holds a voice call in a foreground service with the microphone type and tells one waiting caller
 * whether the foreground start worked. start stores the callback before asking Android to start
 * the service, so onStartCommand can find it. onStartCommand posts the ongoing call notification,
 * tries startForeground and settles with the outcome. stop, a failed start request or a refused
 * startForeground settle with false. settle takes the callback out under the lock, so it runs at
 * most once whichever path comes first.
 */
package cloud.branovio.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Bundle
import android.os.IBinder

/** Holds the microphone in the foreground for a voice call, with its ongoing call notification. */
class BranoVioCallService : Service() {
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    manager().createNotificationChannel(
      NotificationChannel(CHANNEL, getString(R.string.branovio_call_channel), NotificationManager.IMPORTANCE_DEFAULT))
    // The offer from the start intent rides in the notification's launch intent extras; a null
    // intent gives a null offer.
    val notification = appNotification(CHANNEL, 0, Bundle().apply { putString(EXTRA_OFFER, intent?.getStringExtra(EXTRA_OFFER)) })
      .setContentTitle(getString(R.string.branovio_call_title))
      .setContentText(getString(R.string.branovio_call_text))
      .setCategory(Notification.CATEGORY_CALL)
      .setOngoing(true)
      .build()
    // startForeground can throw when the app may not enter the foreground, so a failure becomes
    // false instead of crashing the service.
    val started = runCatching { startForegroundCompat(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE) }.isSuccess
    settle(started)
    if (!started) stopSelf()
    // Not restarted after Android kills it, so a call never comes back without a new start.
    return START_NOT_STICKY
  }

  companion object {
    private const val CHANNEL = "branovio_call"
    private const val EXTRA_OFFER = "offer"
    private const val NOTIFICATION_ID = 100
    /**
     * At most one pending callback; a later start replaces the stored one.
     */
    private var callback: ((Boolean) -> Unit)? = null

    /** The callback learns whether the service reached the foreground. */
    fun start(context: Context, offer: String, callback: (Boolean) -> Unit) {
      // Stored before the start request so onStartCommand cannot run before the callback exists.
      synchronized(this) { this.callback = callback }
      try {
        context.startForegroundService(Intent(context, BranoVioCallService::class.java).putExtra(EXTRA_OFFER, offer))
      } catch (error: Exception) {
        settle(false)
      }
    }

    /** A callback still waiting gets false. */
    fun stop(context: Context) {
      context.stopService(Intent(context, BranoVioCallService::class.java))
      settle(false)
    }

    private fun settle(value: Boolean) {
      // Takes and clears the callback under the lock, then invokes it outside the lock; a second
      // settle finds null and does nothing.
      val waiting = synchronized(this) { callback.also { callback = null } }
      waiting?.invoke(value)
    }
  }
}
