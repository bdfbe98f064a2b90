/*
 * Runs one scripted session through every module named in expo-module.config.json under
 * Robolectric and prints each result, event and notification. It goes through four parts in order:
 * notifications against a stub server, then the call service, then voice audio with a fake
 * microphone and a generated tone, then a file drop. All modules share one AppContext, whose
 * onEvent handler records event names in events. waitFor polls that list because the modules
 * answer on their own threads. Robolectric does not run services by itself, so each part builds
 * the service from the intent that nextStartedService reports after the module asked for it.
 */
package cloud.branovio

import android.app.Activity
import android.app.NotificationManager
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.DragEvent
import cloud.branovio.filedrop.FilesProvider
import cloud.branovio.filedrop.dragEvent
import cloud.branovio.notifications.BranoVioCallService
import cloud.branovio.notifications.BranoVioNotificationService
import cloud.branovio.voiceaudio.PlayingAudioTrack
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import notificationserver.StubNotificationServer
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.util.concurrent.TimeUnit
import kotlin.math.sin

/**
 * The start (see README): one short session of the three modules under Robolectric. This host
 * plays the app's JavaScript and Android, and prints every result, rejection, event and posted
 * notification. The test run leaves it out.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class ExampleHost {
  /**
   * Names of every event seen so far, appended on module threads and read by waitFor on the test
   * thread, so both sides lock on the list.
   */
  private val events = mutableListOf<String>()

  @Test
  fun session() {
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val app = activity.application
    // One AppContext for all modules, so the single onEvent handler below receives every module's
    // events.
    val context = AppContext(app, activity)
    // As autolinking does: the modules that expo-module.config.json names, created on one AppContext.
    val names = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    // Keys are the text after the last dot, e.g. cloud.branovio.filedrop.BranoVioFileDropModule
    // becomes BranoVioFileDropModule, and the getValue calls below depend on those keys.
    val modules = (0 until names.length()).associate { names.getString(it).substringAfterLast('.') to ModuleHost(context, names.getString(it)) }
    // Blocks on the result, prints it and returns it; startCall is called without this helper
    // because its result waits for the service built after it.
    fun call(module: String, function: String, vararg args: Any?) =
      modules.getValue(module).call(function, *args).await().also { println("$module.$function -> $it") }
    // Audio payloads are printed as their Base64 length only, e.g. <6400 Base64 chars>, to keep
    // the log short.
    context.onEvent = { name, body ->
      println("event $name ${body.mapValues { (key, value) -> if (key == "audio") "<${(value as String).length} Base64 chars>" else value }}")
      synchronized(events) { events += name }
      // The app's JavaScript acknowledges each captured frame.
      if (name == "audio") modules.getValue("BranoVioVoiceAudioModule").call("ackCapture", body["sessionId"], body["seq"])
    }
    // Runs whatever the modules posted to the main looper while they were created, before the
    // session starts.
    shadowOf(Looper.getMainLooper()).idle()

    println("-- Notifications, against the stub server")
    // use closes the stub server when the block ends, after the service has been destroyed.
    StubNotificationServer("token").use { server ->
      call("BranoVioNotificationsModule", "setSettings", mapOf("liveConnection" to true), server.endpoint, "token", "space-1", "en-US")
      // Builds the service from the intent the module started and runs onCreate and
      // onStartCommand, which starts the listener thread.
      val service = Robolectric.buildService(BranoVioNotificationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
      // Waits for the listener's first request so the events below are sent only once a connection
      // exists; a timeout returns null and is ignored here.
      server.requests.poll(5, TimeUnit.SECONDS)
      listOf(
        """{"type":"reply","spaceId":"space-1","threadId":"t1","title":"Builder","text":"The page is ready."}""",
        """{"type":"attention","spaceId":"space-1","threadId":"t2","title":"Deploy","reason":"input"}""",
        """{"type":"scheduled","spaceId":"space-1","threadId":"t3","text":"Nightly report sent."}""",
        """{"type":"live","working":2}""",
      ).forEach(server::send)
      val manager = app.getSystemService(NotificationManager::class.java)
      // Four means the live notification plus one reply, one attention and one scheduled
      // notification; a single reply thread posts no group summary.
      waitFor { manager.activeNotifications.size == 4 && "2 tasks" in manager.activeNotifications.joinToString { it.notification.extras.toString() } }
      manager.activeNotifications.forEach {
        val extras = it.notification.extras
        // Only the live notification is posted without a tag here, so a null tag is printed as
        // live.
        println("notification ${it.tag ?: "live"} on ${it.notification.channelId}: ${extras.getCharSequence("android.title")} | ${extras.getCharSequence("android.text")}")
      }
      // Stops the service without clearing the session; stop(true) would also empty the stored
      // token and space.
      call("BranoVioNotificationsModule", "stop", false)
      service.destroy()
    }

    println("-- Call service")
    // The promise settles only after the call service runs onStartCommand on the next line, so it
    // is awaited after that.
    val call = modules.getValue("BranoVioNotificationsModule").call("startCall", "offer-1")
    val callService = Robolectric.buildService(BranoVioCallService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    println("BranoVioNotificationsModule.startCall -> ${call.await()}")
    // The notification the service handed to startForeground.
    val callNotification = shadowOf(callService.get()).lastForegroundNotification.extras
    println("notification call: ${callNotification.getCharSequence("android.title")} | ${callNotification.getCharSequence("android.text")}")
    // The start was already settled true, so stopCall only stops the service here.
    call("BranoVioNotificationsModule", "stopCall")
    callService.destroy()

    println("-- Voice audio: a microphone that fills a read every 40 ms, and a 200 ms tone")
    // Each read reports the full requested size after sleeping 40 ms, so capture produces one
    // buffer every 40 ms and leaves the bytes unchanged.
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { Thread.sleep(40) }
      }
    }
    call("BranoVioVoiceAudioModule", "start", "call-1")
    // 4,800 16-bit mono samples at 24,000 Hz last 200 ms and take 9,600 bytes.
    val tone = ByteArray(9_600).also { bytes ->
      for (i in 0 until 4_800) {
        // A 440 Hz sine at amplitude 8,000; for example, i = 15 gives sin(1.7279) × 8,000 ≈ 7,901.
        val sample = (sin(2 * Math.PI * 440 * i / 24_000) * 8_000).toInt()
        // Little-endian order: for 7,901 the low byte 221 comes first, followed by the high byte
        // 30.
        bytes[2 * i] = sample.toByte()
        bytes[2 * i + 1] = (sample shr 8).toByte()
      }
    }
    // NO_WRAP keeps the Base64 on one line; response-1 names the response that finishResponse then
    // closes.
    call("BranoVioVoiceAudioModule", "play", "call-1", Base64.encodeToString(tone, Base64.NO_WRAP), "response-1")
    call("BranoVioVoiceAudioModule", "finishResponse", "call-1", "response-1")
    Thread.sleep(200)
    // The speaker has played the tone's 4,800 frames.
    PlayingAudioTrack.head = 4_800
    // playbackDone is sent from a module thread, so the event list is polled rather than checked
    // once.
    waitFor { synchronized(events) { "playbackDone" in events } }
    call("BranoVioVoiceAudioModule", "stop", "call-1")

    println("-- File drop: three files from another app, at most two taken")
    Robolectric.setupContentProvider(FilesProvider::class.java, "files")
    // Enabled, with a limit of 1,000,000 bytes and at most two files, so extra.txt is the one left
    // out.
    call("BranoVioFileDropModule", "setDropTarget", true, 1_000_000.0, 2)
    val files = arrayOf("notes.txt?size=120", "plan.txt?size=300", "extra.txt?size=10")
    // A drop is handled only after the view accepted DRAG_STARTED, which this prints as true or
    // false.
    println("drag started -> ${activity.window.decorView.dispatchDragEvent(dragEvent(DragEvent.ACTION_DRAG_STARTED, *files))}")
    println("drop -> ${activity.window.decorView.dispatchDragEvent(dragEvent(DragEvent.ACTION_DROP, *files))}")
    waitFor { synchronized(events) { "onFilesDropped" in events } }
    // Copies land below cacheDir/dropped in a per-drop folder; this takes the first copied file
    // found.
    val copy = File(app.cacheDir, "dropped").walk().first { it.isFile }
    call("BranoVioFileDropModule", "release", Uri.fromFile(copy).toString())
    println("released ${copy.name}: ${if (copy.exists()) "still there" else "deleted"}")
  }
}
