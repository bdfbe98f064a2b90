/*
 * Holds one streaming HTTP connection to the notification server and turns each data: line it
 * receives into a posted notification. onStartCommand creates the four channels, enters the
 * foreground with the live notification, drops any earlier connection and starts a listener thread
 * with the URL, token and locale read from NotificationStorage. The listener keeps running only
 * while it is the thread stored in connection, so replacing or clearing that field ends it. handle
 * chooses the notification by the event's type. Notifications are tagged spaceId/threadId with a
 * fixed id for each kind, so a new event of the same kind for a thread replaces the old one.
 */
package cloud.branovio.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

/**
 * Keeps the live connection to the notification server and posts what it sends. It reads its
 * connection from NotificationStorage, so Android can restart it without JavaScript.
 */
class BranoVioNotificationService : Service() {
  /**
   * The current listener thread; listen compares its own thread to this by identity to know
   * whether it is still current.
   */
  @Volatile private var connection: Thread? = null
  /**
   * The latest request, kept so disconnect can close a read that an interrupt would not wake.
   */
  @Volatile private var request: HttpURLConnection? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    manager().createNotificationChannels(listOf(
      NotificationChannel(CHANNEL_ATTENTION, getString(R.string.branovio_channel_attention), NotificationManager.IMPORTANCE_HIGH),
      NotificationChannel(CHANNEL_MESSAGES, getString(R.string.branovio_channel_messages), NotificationManager.IMPORTANCE_DEFAULT),
      NotificationChannel(CHANNEL_SCHEDULED, getString(R.string.branovio_channel_scheduled), NotificationManager.IMPORTANCE_DEFAULT),
      NotificationChannel(CHANNEL_LIVE, getString(R.string.branovio_channel_live), NotificationManager.IMPORTANCE_LOW),
    ))
    // Enters the foreground first, since the service was started with startForegroundService and
    // must call startForeground promptly.
    startForegroundCompat(LIVE_ID, live(0), ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING)
    // A repeated start command replaces the running listener instead of adding a second one.
    disconnect()
    val storage = NotificationStorage(this)
    val endpoint = storage.getEndpoint()
    val spaceId = storage.getSpaceId()
    val url = if (spaceId.isBlank()) endpoint else endpoint + (if ('?' in endpoint) "&" else "?") + "spaceId=" + URLEncoder.encode(spaceId, "UTF-8")
    val token = storage.getToken()
    val locale = storage.getLocale()
    val thread = Thread({ listen(url, token, locale) }, "branovio-notifications")
    connection = thread
    thread.start()
    // Android may restart the service with a null intent, which works because everything is read
    // from storage.
    return START_STICKY
  }

  override fun onDestroy() {
    disconnect()
    super.onDestroy()
  }

  private fun disconnect() {
    // The interrupt ends a sleep in listen; it does not wake a blocked socket read, which the
    // request disconnect below handles.
    connection?.interrupt()
    connection = null
    // A JDK HttpURLConnection closes only once a pending read returns, so the caller must not wait.
    request?.let { http -> Thread { http.disconnect() }.start() }
  }

  /** Reconnects after 1 s, doubling up to 60 s, and starts again at 1 s after a connect answered 200. */
  private fun listen(url: String, token: String, locale: String) {
    var delay = 1_000L
    try {
      // Ends when onStartCommand or disconnect has replaced or cleared connection.
      while (connection === Thread.currentThread()) {
        // Any connect, read or status failure is swallowed, so every failure goes to the sleep
        // below and then retries.
        runCatching {
          val http = URL(url).openConnection() as HttpURLConnection
          request = http
          http.setRequestProperty("Authorization", "Bearer $token")
          http.setRequestProperty("Accept", "text/event-stream")
          http.setRequestProperty("Accept-Language", locale)
          try {
            // Reading responseCode performs the connect; a non-200 answer is closed and retried
            // with a growing delay.
            if (http.responseCode == 200) {
              delay = 1_000L
              // A replaced connection stops at its next line without handling it.
              http.inputStream.bufferedReader().useLines { lines ->
                lines.takeWhile { connection === Thread.currentThread() }.filter { it.startsWith("data:") }
                  .forEach { runCatching { handle(JSONObject(it.removePrefix("data:"))) } }
              }
            }
          } finally {
            http.disconnect()
          }
        }
        // An interrupt during this sleep throws InterruptedException, which the outer catch turns
        // into the end of the thread.
        Thread.sleep(delay)
        // The delay runs 1, 2, 4, 8, 16, 32 and then stays at 60 seconds.
        delay = minOf(delay * 2, 60_000L)
      }
    } catch (_: InterruptedException) {
    }
  }

  private fun handle(event: JSONObject) {
    // optString gives "" for a missing key, so an event without ids gets the tag "/".
    val spaceId = event.optString("spaceId")
    val threadId = event.optString("threadId")
    val tag = "$spaceId/$threadId"
    val type = event.optString("type")
    // Live updates are shown even for the open thread and are posted without a tag under LIVE_ID.
    if (type == "live") return manager().notify(LIVE_ID, live(event.optInt("working")))
    // Events for the thread open in the app are dropped, so nothing is posted for it.
    if (tag == openThread) return
    when (type) {
      "reply" -> {
        post(tag, REPLY_ID, notification(CHANNEL_MESSAGES, spaceId, threadId)
          .setContentTitle(getString(R.string.branovio_replied, event.optString("title")))
          .setContentText(event.optString("text"))
          .setGroup(GROUP_REPLIES))
        // Adds this event's tag in case the list does not show the notification just posted yet;
        // for example, replies in s/t1 and s/t5 give 2.
        val threads = manager().activeNotifications.filter { it.id == REPLY_ID }.map { it.tag }.toSet() + tag
        // The summary appears from the second distinct reply thread onward and is reposted with
        // the new count each time.
        if (threads.size >= 2) {
          post(null, SUMMARY_ID, notification(CHANNEL_MESSAGES, null, null)
            .setContentTitle(getString(R.string.branovio_replied_group, threads.size))
            .setGroup(GROUP_REPLIES)
            .setGroupSummary(true))
        }
      }
      "attention" -> {
        // An unknown or missing reason returns from handle, so nothing is posted.
        val reason = when (event.optString("reason")) {
          "takeover" -> R.string.branovio_attention_takeover
          "input" -> R.string.branovio_attention_input
          "failed" -> R.string.branovio_attention_failed
          else -> return
        }
        post(tag, ATTENTION_ID, notification(CHANNEL_ATTENTION, spaceId, threadId)
          .setContentTitle(event.optString("title"))
          .setContentText(getString(reason)))
      }
      "scheduled" -> post(tag, SCHEDULED_ID, notification(CHANNEL_SCHEDULED, spaceId, threadId)
        .setContentTitle(getString(R.string.branovio_scheduled_title))
        .setContentText(event.optString("text")))
    }
  }

  /**
   * A tag and id identify a notification, so posting the same pair again replaces it.
   */
  private fun post(tag: String?, id: Int, builder: Notification.Builder) = manager().notify(tag, id, builder.build())

  private fun live(working: Int): Notification {
    // 0 and 1 have their own texts, and larger counts fill in the number; the tests show 3 as "3
    // tasks running".
    val text = when (working) {
      0 -> getString(R.string.branovio_live_working)
      1 -> getString(R.string.branovio_live_one)
      else -> getString(R.string.branovio_live_many, working)
    }
    // API 36 reads the promotion request; older versions ignore the extra.
    return notification(CHANNEL_LIVE, null, null)
      .setContentText(text)
      .setOngoing(true)
      .addExtras(Bundle().apply { putBoolean("android.requestPromotedOngoing", true) })
      .build()
  }

  /**
   * The request code comes from the tag's hash, so each thread gets its own PendingIntent.
   * Otherwise FLAG_UPDATE_CURRENT would overwrite one thread's extras with another's. Null ids
   * hash the text "null/null".
   */
  private fun notification(channel: String, spaceId: String?, threadId: String?) =
    appNotification(channel, "$spaceId/$threadId".hashCode(), Bundle().apply {
      putString("spaceId", spaceId)
      putString("threadId", threadId)
    })

  companion object {
    private const val CHANNEL_ATTENTION = "branovio_attention"
    private const val CHANNEL_MESSAGES = "branovio_messages"
    private const val CHANNEL_SCHEDULED = "branovio_scheduled"
    private const val CHANNEL_LIVE = "branovio_live"
    private const val GROUP_REPLIES = "branovio_replies"
    // The ids with tags run from 2 to 5 and must stay contiguous above LIVE_ID, because cancel
    // selects the range REPLY_ID..SUMMARY_ID.
    private const val LIVE_ID = 1
    private const val REPLY_ID = 2
    private const val ATTENTION_ID = 3
    private const val SCHEDULED_ID = 4
    private const val SUMMARY_ID = 5

    // Kept in the companion so setOpenThread works without the service instance; volatile because
    // the listener thread reads it.
    @Volatile private var openThread: String? = null

    fun start(context: Context) {
      context.startForegroundService(Intent(context, BranoVioNotificationService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, BranoVioNotificationService::class.java))
    }

    /** Stops the service and cancels every notification it posted. */
    fun clearSession(context: Context) {
      stop(context)
      // Cancels ids 2 to 5 only, so the live notification goes away with the service, not here.
      cancel(context) { true }
    }

    /** No notification is posted for the thread open in the app; both null means none is open. */
    fun setOpenThread(context: Context, spaceId: String?, threadId: String?) {
      // Only both null clears it; a single null still forms a tag such as "s/null".
      val tag = if (spaceId == null && threadId == null) null else "$spaceId/$threadId"
      openThread = tag
      // Notifications already posted for the newly opened thread are cancelled too.
      if (tag != null) cancel(context) { it == tag }
    }

    private fun cancel(context: Context, matches: (String?) -> Boolean) {
      val manager = context.manager()
      // The range leaves out the live notification, and the summary's null tag is passed to
      // matches like any other tag.
      manager.activeNotifications.filter { it.id in REPLY_ID..SUMMARY_ID && matches(it.tag) }.forEach { manager.cancel(it.tag, it.id) }
    }
  }
}

internal fun Context.manager(): NotificationManager = getSystemService(NotificationManager::class.java)

/** A notification with the app's icon that opens the app, its launch intent carrying extras. */
internal fun Context.appNotification(channel: String, requestCode: Int, extras: Bundle): Notification.Builder {
  // With no launch activity the intent is null and the notification gets no content intent.
  val launch = packageManager.getLaunchIntentForPackage(packageName)?.putExtras(extras)
  return Notification.Builder(this, channel)
    .setSmallIcon(R.drawable.ic_branovio_notification)
    .setContentIntent(launch?.let {
      // FLAG_IMMUTABLE is required from API 31; FLAG_UPDATE_CURRENT puts the new extras into an
      // existing matching PendingIntent.
      PendingIntent.getActivity(this, requestCode, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    })
}

internal fun Service.startForegroundCompat(id: Int, notification: Notification, type: Int) {
  // The overload with a service type exists from API 29.
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(id, notification, type) else startForeground(id, notification)
}
