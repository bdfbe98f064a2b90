/*
 * Tests the notifications module, the live service and the call service under Robolectric. The
 * module is created without an activity. Assertions read service starts and stops through
 * Robolectric's recorded intents, and read stored values straight from NotificationStorage. The
 * live service test sends events through StubNotificationServer and checks the notifications
 * posted for them. Several tests build a service from the intent the module started, because
 * Robolectric does not run services on its own.
 */
package cloud.branovio.notifications

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import cloud.branovio.waitFor
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import notificationserver.StubNotificationServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class BranoVioNotificationsTest {
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A null activity, since none of the notification calls need one.
   */
  private val notifications = ModuleHost(AppContext(app, null), "cloud.branovio.notifications.BranoVioNotificationsModule")
  private val storage = NotificationStorage(app)
  private val live = mapOf("liveConnection" to true)

  /**
   * Each call takes the next recorded intent, and returns null when none was started since the
   * last check.
   */
  private fun startedService() = shadowOf(app).nextStartedService?.component?.className
  private fun stoppedService() = shadowOf(app).nextStoppedService?.component?.className

  @Test
  fun `setSettings stores all, refuses a public http endpoint, and starts or stops the service`() {
    // An https endpoint is stored and, with liveConnection true, the service is started.
    notifications.call("setSettings", live, "https://push.example", "token", "space", "en").await().getOrThrow()
    assertEquals(live, notifications.call("getSettings").await().getOrThrow())
    assertEquals(BranoVioNotificationService::class.java.name, startedService())

    // A public http endpoint rejects with this message and stores nothing: settings, session and
    // service all stay as they were.
    val refused = notifications.call("setSettings", mapOf<String, Boolean>(), "http://push.example", "other", "s2", "de").await()
    assertEquals("Public servers need https://. HTTP only works on your local network.", refused.exceptionOrNull()?.message)
    assertEquals(live, notifications.call("getSettings").await().getOrThrow())
    assertEquals(listOf("https://push.example", "token", "space", "en"), listOf(storage.getEndpoint(), storage.getToken(), storage.getSpaceId(), storage.getLocale()))
    assertNull(startedService())

    // An empty token with liveConnection true still stops the service.
    notifications.call("setSettings", live, "https://push.example", "", "space", "en").await().getOrThrow()
    assertEquals(BranoVioNotificationService::class.java.name, stoppedService())
    // An empty map reads as liveConnection false, which stops the service.
    notifications.call("setSettings", mapOf<String, Boolean>(), "https://push.example", "token", "space", "en").await().getOrThrow()
    assertEquals(mapOf("liveConnection" to false), notifications.call("getSettings").await().getOrThrow())
    assertEquals(BranoVioNotificationService::class.java.name, stoppedService())
  }

  @Test
  fun `resume starts the service or stops it on a refused endpoint, and stop clears the session`() {
    storage.setSettings(NotificationSettings(true))
    // A private LAN address over http is allowed, and the stored setting is on, so resume starts
    // the service.
    notifications.call("resume", "http://192.168.1.5:8080", "token", "space", "en").await().getOrThrow()
    assertEquals(BranoVioNotificationService::class.java.name, startedService())

    // A refused endpoint in resume does not reject; it stops the service and leaves the earlier
    // session stored.
    notifications.call("resume", "http://push.example", "other", "s2", "de").await().getOrThrow()
    assertEquals(BranoVioNotificationService::class.java.name, stoppedService())
    assertEquals("token", storage.getToken())

    // stop(true) empties the token and space but keeps the endpoint and locale.
    notifications.call("stop", true).await().getOrThrow()
    assertEquals(BranoVioNotificationService::class.java.name, stoppedService())
    assertEquals(listOf("http://192.168.1.5:8080", "", "", "en"), listOf(storage.getEndpoint(), storage.getToken(), storage.getSpaceId(), storage.getLocale()))
    notifications.call("stop", false).await().getOrThrow()
    assertEquals(BranoVioNotificationService::class.java.name, stoppedService())
  }

  @Test
  fun `only https or plain http on the local network is allowed`() {
    listOf(
      "https://push.example", "http://localhost:8080", "http://studio.local/x", "http://127.0.0.2", "http://10.1.2.3",
      "http://172.31.0.1", "http://192.168.0.9", "http://169.254.1.1", "http://[::1]:80", "http://[fd12::1]", "http://[fe80::1]",
    ).forEach { assertTrue(it, isAllowedNotificationEndpoint(it)) }
    // Rejected cases include addresses just outside the private ranges, an out-of-range octet, a
    // name that merely starts with digits, another scheme, a missing host and unparseable text.
    listOf(
      "http://push.example", "http://172.32.0.1", "http://8.8.8.8", "http://192.169.0.1", "http://[2001:db8::1]", "http://256.1.1.1",
      "http://10.0.0.1.example.com", "ftp://localhost", "https://", "not a url",
    ).forEach { assertFalse(it, isAllowedNotificationEndpoint(it)) }
  }

  @Test
  fun `the live service connects with the stored session and posts each event`() {
    val launcher = ComponentName(app, "cloud.branovio.android.MainActivity")
    // Registers a launcher activity, so getLaunchIntentForPackage returns an intent and
    // notifications get a content intent.
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    StubNotificationServer("secret").use { server ->
      notifications.call("setSettings", live, server.endpoint, "secret", "space 1", "de-DE").await().getOrThrow()
      val service = Robolectric.buildService(BranoVioNotificationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
      // The stub's first recorded request; !! fails the test if none arrives within five seconds.
      val request = server.requests.poll(5, TimeUnit.SECONDS)!!
      // URLEncoder turns the space in "space 1" into '+'.
      assertEquals("spaceId=space+1", request.query)
      assertEquals(listOf("Bearer secret", "text/event-stream", "de-DE"), listOf("Authorization", "Accept", "Accept-Language").map(request.headers::getFirst))

      // Opens s/open, so the reply for that thread must be dropped.
      notifications.call("setOpenThread", "s", "open").await().getOrThrow()
      // Two events post nothing: the reply in the open thread, and the attention with an unknown
      // reason. The second reply thread, t5, adds a summary.
      listOf(
        """{"type":"reply","spaceId":"s","threadId":"t1","title":"Ana","text":"Done"}""",
        """{"type":"reply","spaceId":"s","threadId":"open","title":"Bo","text":"Hidden"}""",
        """{"type":"attention","spaceId":"s","threadId":"t2","title":"Deploy","reason":"input"}""",
        """{"type":"attention","spaceId":"s","threadId":"t3","title":"Odd","reason":"unknown"}""",
        """{"type":"scheduled","spaceId":"s","threadId":"t4","text":"Nightly run"}""",
        """{"type":"reply","spaceId":"s","threadId":"t5","title":"Cy","text":"Ok"}""",
        """{"type":"live","working":3}""",
      ).forEach(server::send)
      val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
      // The live event is sent last, and one thread handles lines in order, so its text means
      // every earlier event was handled.
      waitFor { manager.getNotification(1)?.extras?.getCharSequence(Notification.EXTRA_TEXT) == "3 tasks running" }
      assertEquals("branovio_live", manager.getNotification(1).channelId)
      assertTrue(manager.getNotification(1).extras.getBoolean("android.requestPromotedOngoing"))

      // Keyed by tag; the summary's null tag is a key too.
      val posted = manager.activeNotifications.filter { it.id != 1 }.associate { sbn ->
        val extras = sbn.notification.extras
        sbn.tag to listOf(sbn.notification.channelId, extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
      }
      assertEquals(mapOf(
        "s/t1" to listOf("branovio_messages", "Ana replied", "Done"),
        "s/t2" to listOf("branovio_attention", "Deploy", "Needs your input"),
        "s/t4" to listOf("branovio_scheduled", "Scheduled task", "Nightly run"),
        "s/t5" to listOf("branovio_messages", "Cy replied", "Ok"),
        null to listOf("branovio_messages", "2 conversations replied", null),
      ), posted)
      // Tag s/t1 with id 2 is the reply notification, whose content intent carries the launcher
      // and the thread's ids.
      val opened = shadowOf(manager.getNotification("s/t1", 2).contentIntent).savedIntent
      assertEquals(listOf(launcher, "s", "t1"), listOf(opened.component, opened.getStringExtra("spaceId"), opened.getStringExtra("threadId")))

      notifications.call("stop", true).await().getOrThrow()
      // stop(true) cancels every tagged notification, leaving only the live one with id 1.
      assertEquals(listOf(1), manager.activeNotifications.map { it.id })
      service.destroy()
    }
  }

  @Test
  fun `startCall resolves true once the call service is in the foreground`() {
    // Not awaited yet, because the result settles only in onStartCommand on the next line.
    val call = notifications.call("startCall", "offer")
    val service = Robolectric.buildService(BranoVioCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    assertEquals(true, call.await().getOrThrow())
    val notification = shadowOf(service.get()).lastForegroundNotification
    assertEquals(listOf("branovio_call", Notification.CATEGORY_CALL, "Voice call", "Call in progress"), listOf(
      notification.channelId, notification.category, notification.extras.getCharSequence(Notification.EXTRA_TITLE),
      notification.extras.getCharSequence(Notification.EXTRA_TEXT)))
    // setOngoing shows up as FLAG_ONGOING_EVENT.
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
  }

  @Test
  fun `stopCall before the call service starts settles startCall false`() {
    val call = notifications.call("startCall", "offer")
    // The service was never created, so stopCall settles the waiting start with false.
    notifications.call("stopCall").await().getOrThrow()
    assertEquals(false, call.await().getOrThrow())
    assertEquals(BranoVioCallService::class.java.name, stoppedService())
  }

  @Test
  fun `the settings calls open the app's notification screens on SDK 35`() {
    notifications.call("openSettings").await().getOrThrow()
    val settings = shadowOf(app).nextStartedActivity
    assertEquals(listOf(Settings.ACTION_APP_NOTIFICATION_SETTINGS, app.packageName), listOf(settings.action, settings.getStringExtra(Settings.EXTRA_APP_PACKAGE)))
    // On this SDK the test expects promoted notifications to be allowed but no separate promoted
    // settings screen, while openPromotedSettings still starts the promotion settings action.
    assertEquals(true, notifications.call("canPostPromotedNotifications").await().getOrThrow())
    assertEquals(false, notifications.call("hasPromotedSettings").await().getOrThrow())
    notifications.call("openPromotedSettings").await().getOrThrow()
    val promoted = shadowOf(app).nextStartedActivity
    assertEquals(listOf("android.settings.APP_NOTIFICATION_PROMOTION_SETTINGS", app.packageName), listOf(promoted.action, promoted.getStringExtra(Settings.EXTRA_APP_PACKAGE)))
  }
}
