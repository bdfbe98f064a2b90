/*
 * Runs the voice audio module under Robolectric through the stub Expo host, with a shadowed
 * speaker whose playback head the test sets and a microphone whose reads each wait for one permit
 * of frames. Tests call module functions by name, wait on their promises and check the collected
 * events and the AudioManager state. Since every read blocks, frames captured equal permits
 * released, so audio events and their seq numbers can be counted exactly.
 */
package cloud.branovio.voiceaudio

import android.content.Intent
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Looper
import android.util.Base64
import cloud.branovio.waitFor
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Semaphore

/** The speaker: its playback head stands where the test puts it. */
@Implements(AudioTrack::class)
class PlayingAudioTrack : ShadowAudioTrack() {
  @Implementation
  override fun getPlaybackHeadPosition() = head

  companion object {
    /**
     * Static so every shadowed track reports what the test sets, and volatile so a write from the
     * test thread is seen by other threads.
     */
    @Volatile var head = 0
  }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PlayingAudioTrack::class])
class BranoVioVoiceAudioTest {
  private val app = RuntimeEnvironment.getApplication()
  private val audio = app.getSystemService(AudioManager::class.java)
  /**
   * Copy-on-write, since events may arrive from other threads while the test filters the list.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  /**
   * Creating the host fires OnCreate at once, and onEvent is set first, so no early event is lost.
   */
  private val voice = ModuleHost(AppContext(app, null).apply { onEvent = { name, body -> events += name to body } },
    "cloud.branovio.voiceaudio.BranoVioVoiceAudioModule")
  /** The microphone: each permit is one read filled. */
  private val frames = Semaphore(0)

  init {
    PlayingAudioTrack.head = 0
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        /**
         * Reports a full read only after taking a permit; 1,280 bytes per 40 ms frame is 32,000
         * bytes a second.
         */
        override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean) = size.also { frames.acquire() }
      }
    }
  }

  /**
   * Waits up to JsPromise's five-second default, and an unsettled call gives a TimeoutException
   * failure.
   */
  private fun call(name: String, vararg args: Any?) = voice.call(name, *args).await()
  /**
   * Queues that many zero bytes for response and gives the rejection message, or null when play
   * resolves.
   */
  private fun play(bytes: Int, response: String) = call("play", "a", Base64.encodeToString(ByteArray(bytes), Base64.NO_WRAP), response).exceptionOrNull()?.message
  private fun sent(name: String) = events.filter { it.first == name }.map { it.second }

  @Test
  fun `start streams 40 ms frames, refuses a second start, and stop restores the audio mode`() {
    call("start", "a").getOrThrow()
    assertEquals(listOf(AudioManager.MODE_IN_COMMUNICATION, true), listOf(audio.mode, audio.isSpeakerphoneOn))
    assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audio).lastAudioFocusRequest.durationHint)
    frames.release(2)
    waitFor { sent("audio").size == 2 }
    assertEquals(listOf(1, 2), sent("audio").map { it["seq"] })
    assertEquals(listOf(1_280, 1_280), sent("audio").map { Base64.decode(it["audio"] as String, Base64.NO_WRAP).size })
    assertEquals("音频设备正在使用中", call("start", "b").exceptionOrNull()?.message)

    call("stop", "a").getOrThrow()
    assertEquals(listOf(AudioManager.MODE_NORMAL, false), listOf(audio.mode, audio.isSpeakerphoneOn))
    call("start", "b").getOrThrow()
  }

  @Test
  fun `destroy ends the call and leaves none of the module's threads running`() {
    // Threads alive before start, so that only threads started afterwards are counted.
    val before = Thread.getAllStackTraces().keys
    call("start", "a").getOrThrow()
    voice.fire("OnDestroy")
    waitFor { audio.mode == AudioManager.MODE_NORMAL }
    // The test's microphone blocks until a read is filled; a real one returns once stopped.
    frames.release(1)
    waitFor { (Thread.getAllStackTraces().keys - before).isEmpty() }
  }

  @Test
  fun `muted frames are dropped, only pending seqs are acknowledged, and the 26th unacknowledged frame ends the call`() {
    call("start", "a").getOrThrow()
    call("setMuted", "a", true).getOrThrow()
    frames.release(3)
    // Waits until all three muted frames are read and the next read is blocked, so unmuting cannot
    // catch one of them.
    waitFor { frames.availablePermits() == 0 && frames.hasQueuedThreads() }
    call("setMuted", "a", false).getOrThrow()
    frames.release(25)
    waitFor { sent("audio").size == 25 }
    // Only the first ack of 1 clears a pending seq, and the repeat and the never-sent 99 change
    // nothing, leaving 2 to 25, which is 24 pending; frame 26 makes 25, so the next frame would be
    // the 26th and ends the call.
    listOf(1, 1, 99).forEach { call("ackCapture", "a", it).getOrThrow() }
    frames.release(1)
    waitFor { sent("audio").size == 26 }
    frames.release(1)
    waitFor { sent("error").isNotEmpty() }
    assertEquals((1..26).toList(), sent("audio").map { it["seq"] })
    assertEquals(listOf(mapOf("sessionId" to "a", "message" to "语音处理过慢")), sent("error"))
  }

  @Test
  fun `play refuses malformed audio and an overfull queue`() {
    call("start", "a").getOrThrow()
    // An empty, an odd-length and a 131,074-byte chunk are all refused with the same message.
    assertEquals(List(3) { "语音音频格式无效" }, listOf(play(0, "r"), play(3, "r"), play(131_074, "r")))
    // Head stays 0, so nothing drains: 8 × 120,000 = 960,000 bytes fit, and then even 2 more bytes
    // are refused.
    repeat(8) { assertNull(play(120_000, "r")) }
    assertEquals("语音播放过慢", play(2, "r"))
  }

  @Test
  fun `finishResponse reports playbackDone once the response has played`() {
    call("start", "a").getOrThrow()
    assertNull(play(4_800, "r1"))
    call("finishResponse", "a", "r1").getOrThrow()
    Thread.sleep(100)
    assertEquals(emptyList<Any>(), sent("playbackDone"))
    // With 4,800 bytes queued, head 2,400 means the whole response played, at two bytes per
    // position.
    PlayingAudioTrack.head = 2_400
    waitFor { sent("playbackDone").isNotEmpty() }
    assertEquals(listOf(mapOf("sessionId" to "a", "responseId" to "r1")), sent("playbackDone"))
  }

  @Test
  fun `interrupt drops queued audio and later audio of the responses it cancelled`() {
    call("start", "a").getOrThrow()
    repeat(8) { assertNull(play(120_000, "r1")) }
    call("interrupt", "a", "r1").getOrThrow()
    repeat(8) { assertNull(play(120_000, "r2")) }
    // Accepted but dropped: the queue is full again after r2, as the refused r3 shows.
    assertNull(play(2, "r1"))
    assertEquals("语音播放过慢", play(2, "r3"))
  }

  @Test
  fun `the background, a focus loss and noisy output each end the call with an error event`() {
    call("start", "a").getOrThrow()
    voice.fire("OnActivityEntersBackground")
    waitFor { sent("error").size == 1 }
    call("start", "b").getOrThrow()
    shadowOf(audio).lastAudioFocusRequest.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS)
    waitFor { sent("error").size == 2 }
    call("start", "c").getOrThrow()
    app.sendBroadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    // Runs the main looper so that the broadcast is delivered.
    shadowOf(Looper.getMainLooper()).idle()
    waitFor { sent("error").size == 3 }
    assertEquals(listOf("a" to "通话已结束", "b" to "通话被音频中断", "c" to "音频设备已切换，请重新拨打"),
      sent("error").map { it["sessionId"] to it["message"] })
    assertFalse(audio.isSpeakerphoneOn)
  }
}
