/*
 * Runs a two-way voice call for one session at a time. It captures 16 kHz mono PCM from the
 * microphone and sends it to JavaScript as base64 audio events, and it plays base64 24 kHz PCM
 * chunks passed to play. Commands, ticks and device callbacks all run on the single scheduled
 * executor, so the session state is changed from one thread; the capture thread only reads owner
 * and muted, counts pending frames and posts work to the executor. start claims ownership by id,
 * later commands with another id are ignored, and stop or fail releases the devices and resets the
 * state. Playback is a 10 ms polling loop that writes queued blocks without blocking and emits
 * playbackDone once a finished response has played past its recorded end.
 */
package cloud.branovio.voiceaudio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.AudioRouting
import android.media.AudioTrack
import android.media.MediaRecorder
import android.media.audiofx.AcousticEchoCanceler
import android.media.audiofx.NoiseSuppressor
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Base64
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

internal class BranoVioVoiceAudioModule : Module() {
  /**
   * A decoded PCM chunk tagged with its response id; offset counts the bytes already accepted by
   * the track, because a non-blocking write may take only part of the chunk.
   */
  private data class Block(val response: String, val bytes: ByteArray, var offset: Int = 0)

  private val queue = Executors.newSingleThreadScheduledExecutor()
  private var manager: AudioManager? = null
  private var focus: AudioFocusRequest? = null
  private var recorder: AudioRecord? = null
  private var track: AudioTrack? = null
  private var reader: Thread? = null
  private var aec: AcousticEchoCanceler? = null
  private var noise: NoiseSuppressor? = null
  private var receiver: BroadcastReceiver? = null
  private var receiverContext: Context? = null
  private var routeListener: AudioRouting.OnRoutingChangedListener? = null
  /**
   * Routed device ids recorded at start; a null id means none is known yet, so the next routing
   * report only records it.
   */
  private var inputDeviceId: Int? = null
  private var outputDeviceId: Int? = null
  /**
   * Audio mode and speakerphone state captured in start and restored in stop.
   */
  private var savedMode = AudioManager.MODE_NORMAL
  private var savedSpeaker = false
  /**
   * Session id that holds the devices, or null when idle; volatile because the capture thread
   * polls it.
   */
  @Volatile private var owner: String? = null
  /**
   * Samples (two bytes each) written to the track since start or the last interrupt; compared with
   * head() to find audio not yet played.
   */
  private var written = 0L
  private var queuedBytes = 0
  /**
   * Frames posted to JavaScript but not yet acknowledged; the capture thread increments it and
   * ackCapture decrements it, so it is atomic.
   */
  private val capturePending = AtomicInteger(0)
  @Volatile private var muted = false
  /**
   * Sequence numbers awaiting acknowledgement; ackCapture decrements only when its seq is found
   * here, so duplicate or unknown acks leave the count unchanged.
   */
  private val acknowledgements = linkedSetOf<Int>()
  private val blocks = ArrayDeque<Block>()
  /**
   * For each response, the written sample count after its latest chunk, which is the head position
   * at which it has fully played.
   */
  private val responseEnds = linkedMapOf<String, Long>()
  /**
   * Responses that finishResponse has marked but that have not yet been reported as played;
   * cancelled responses have their later play calls dropped and are never reported.
   */
  private val finished = linkedSetOf<String>()
  private val cancelled = linkedSetOf<String>()

  override fun definition() = ModuleDefinition {
    Name("BranoVioVoiceAudio")
    Events("audio", "playbackDone", "error")
    AsyncFunction("start") { id: String, promise: Promise ->
      command(promise) { start(id) }
    }
    AsyncFunction("setMuted") { id: String, value: Boolean, promise: Promise ->
      command(promise) {
        if (owner == id) muted = value
      }
    }
    AsyncFunction("ackCapture") { id: String, seq: Int, promise: Promise ->
      command(promise) {
        if (owner == id && acknowledgements.remove(seq)) capturePending.decrementAndGet()
      }
    }
    AsyncFunction("play") { id: String, audio: String, response: String, promise: Promise ->
      command(promise) {
        if (owner != id || cancelled.contains(response)) return@command
        // 174,764 is the base64 length of 131,072 bytes (43,691 groups of four characters), so
        // oversized input is rejected before decoding.
        if (audio.length > 174_764) throw IllegalArgumentException("语音音频格式无效")
        val bytes = Base64.decode(audio, Base64.NO_WRAP)
        // Samples are two bytes, so an odd length would misalign the 16-bit stream.
        if (bytes.isEmpty() || bytes.size > 131_072 || bytes.size % 2 != 0) throw IllegalArgumentException("语音音频格式无效")
        // Bytes already in the track that the head has not reached; for example, written 30,000
        // and head 24,000 give 12,000 bytes.
        val unplayed = ((written - head()) * 2).coerceAtLeast(0L).toInt()
        // 960,000 bytes is 20 seconds of 24 kHz 16-bit mono audio, the cap on queued plus unplayed
        // audio.
        if (queuedBytes + unplayed + bytes.size > 960_000) throw IllegalArgumentException("语音播放过慢")
        blocks.addLast(Block(response, bytes))
        queuedBytes += bytes.size
      }
    }
    AsyncFunction("finishResponse") { id: String, response: String, promise: Promise ->
      command(promise) {
        if (owner == id) {
          // drain reports the response now if it has already played; otherwise a later tick
          // reports it.
          finished.add(response)
          drain(id)
        }
      }
    }
    AsyncFunction("interrupt") { id: String, response: String, promise: Promise ->
      command(promise) {
        if (owner != id) return@command
        // Every response with queued or written audio is cancelled as well, so late play calls for
        // them are dropped.
        cancelled.add(response)
        cancelled.addAll(responseEnds.keys)
        cancelled.addAll(blocks.map { it.response })
        // The track is paused before flush so that audio still in its buffer is discarded, and it
        // is restarted only after the counters are reset.
        track?.pause()
        track?.flush()
        track?.stop()
        blocks.clear()
        responseEnds.clear()
        finished.clear()
        queuedBytes = 0
        written = 0
        track?.play()
      }
    }
    AsyncFunction("stop") { id: String, promise: Promise -> command(promise) { stop(id) } }
    OnActivityEntersBackground { queue.execute { owner?.let { fail(it, "通话已结束") } } }
    // The call is stopped before the queue shuts down, so a tick already scheduled finds no owner.
    OnDestroy {
      queue.execute {
        owner?.let(::stop)
        queue.shutdown()
      }
    }
  }

  /**
   * Resolves the promise with null on success or rejects it with code VOICE_AUDIO and the
   * exception message.
   */
  private fun command(promise: Promise, work: () -> Unit) = queue.execute {
    try {
      work()
      promise.resolve(null)
    } catch (error: Exception) {
      promise.reject("VOICE_AUDIO", error.message, error)
    }
  }

  private fun start(id: String) {
    if (owner != null) throw IllegalStateException("音频设备正在使用中")
    val context = appContext.reactContext ?: throw IllegalStateException("音频设备不可用")
    // owner is set before any setup so that the catch block's stop(id) passes its owner check and
    // releases whatever was created.
    owner = id
    try {
      val audio = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
      manager = audio
      savedMode = audio.mode
      savedSpeaker = audio.isSpeakerphoneOn
      val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .build()
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setAudioAttributes(attributes)
        .setOnAudioFocusChangeListener { focusChange -> if (focusChange < 0) queue.execute { fail(id, "通话被音频中断") } }
        .build()
      focus = request
      if (audio.requestAudioFocus(request) != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
        throw IllegalStateException("无法获取音频设备")
      }
      audio.mode = AudioManager.MODE_IN_COMMUNICATION
      audio.isSpeakerphoneOn = true
      val inputMin = AudioRecord.getMinBufferSize(16_000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
      val outputMin = AudioTrack.getMinBufferSize(24_000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
      if (inputMin <= 0 || outputMin <= 0) throw IllegalStateException("设备不支持实时音频格式")
      // The buffer holds at least 5,120 bytes, four 1,280-byte capture frames.
      recorder = AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        16_000,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        max(inputMin, 5_120),
      )
      val microphone = recorder!!
      if (microphone.state != AudioRecord.STATE_INITIALIZED) throw IllegalStateException("无法启动麦克风")
      // Both effects attach to the recorder's session; create may return null, which leaves the
      // field null.
      if (AcousticEchoCanceler.isAvailable()) aec = AcousticEchoCanceler.create(microphone.audioSessionId)?.also { it.enabled = true }
      if (NoiseSuppressor.isAvailable()) noise = NoiseSuppressor.create(microphone.audioSessionId)?.also { it.enabled = true }
      track = AudioTrack.Builder()
        .setAudioAttributes(attributes)
        .setAudioFormat(AudioFormat.Builder().setSampleRate(24_000).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
        .setTransferMode(AudioTrack.MODE_STREAM)
        .setBufferSizeInBytes(max(outputMin, 9_600))
        .build()
      val speaker = track!!
      if (speaker.state != AudioTrack.STATE_INITIALIZED) throw IllegalStateException("无法启动扬声器")
      speaker.play()
      microphone.startRecording()
      if (microphone.recordingState != AudioRecord.RECORDSTATE_RECORDING) throw IllegalStateException("无法启动麦克风")

      val listener = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
          queue.execute { fail(id, "音频设备已切换，请重新拨打") }
        }
      }
      // RECEIVER_NOT_EXPORTED exists only from API 33, so older versions use the flagless
      // overload.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        context.registerReceiver(listener, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), Context.RECEIVER_NOT_EXPORTED)
      } else {
        @Suppress("DEPRECATION")
        context.registerReceiver(listener, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
      }
      receiver = listener
      receiverContext = context
      // Any change of the routed input or output device ends the call.
      val changed = AudioRouting.OnRoutingChangedListener {
        queue.execute {
          // Callbacks queued after the session ended, or for another session, do nothing.
          if (owner != id) return@execute
          val routedInput = microphone.routedDevice?.id
          val routedOutput = speaker.routedDevice?.id
          if ((inputDeviceId != null && routedInput != inputDeviceId) || (outputDeviceId != null && routedOutput != outputDeviceId)) fail(id, "音频设备已切换，请重新拨打") else {
            inputDeviceId = routedInput
            outputDeviceId = routedOutput
          }
        }
      }
      // Recorded before the listeners are added, so the first report is compared against these
      // ids.
      inputDeviceId = microphone.routedDevice?.id
      outputDeviceId = speaker.routedDevice?.id
      routeListener = changed
      // Callbacks arrive on the main looper, and their work is moved onto the executor.
      microphone.addOnRoutingChangedListener(changed, Handler(Looper.getMainLooper()))
      speaker.addOnRoutingChangedListener(changed, Handler(Looper.getMainLooper()))
      reader = Thread({
        // A 1,280-byte frame is 640 samples, or 40 ms at 16 kHz.
        val frame = ByteArray(1_280)
        var size = 0
        var seq = 0
        try {
          while (owner == id) {
            // Each read fills the rest of the frame; partial reads accumulate in size until the
            // frame is full.
            val read = microphone.read(frame, size, frame.size - size, AudioRecord.READ_BLOCKING)
            if (read <= 0) {
              // Once stop has cleared owner, a failed read is expected and is not reported.
              if (owner == id) queue.execute { fail(id, "录音已中断") }
              return@Thread
            }
            size += read
            if (size < frame.size) continue
            // Muted frames are still read and discarded, so the recorder keeps draining; seq
            // advances only for frames that are sent.
            if (!muted) {
              // Too many frames not yet acknowledged by the consumer.
              if (capturePending.incrementAndGet() > 25) {
                // 25 pending 40 ms frames is one second of unacknowledged audio.
                queue.execute { fail(id, "语音处理过慢") }
                return@Thread
              }
              val audio = Base64.encodeToString(frame, Base64.NO_WRAP)
              seq += 1
              val value = seq
              queue.execute {
                if (owner == id) {
                  // The seq is recorded in the same executor task that emits the event, so any ack
                  // for it finds it present.
                  acknowledgements.add(value)
                  sendEvent("audio", mapOf("sessionId" to id, "seq" to value, "audio" to audio))
                }
              }
            }
            size = 0
          }
        } catch (error: Exception) {
          if (owner == id) queue.execute { fail(id, "录音已中断") }
        }
      }, "branovio-voice-capture")
      reader!!.start()
      tick(id)
    } catch (error: Exception) {
      // Partial setup is undone, then the error is rethrown so the promise is rejected.
      stop(id)
      throw error
    }
  }

  private fun tick(id: String) {
    // A changed owner ends the loop because no further tick is scheduled.
    if (owner != id) return
    try {
      blocks.firstOrNull()?.let { item ->
        val written = track!!.write(item.bytes, item.offset, item.bytes.size - item.offset, AudioTrack.WRITE_NON_BLOCKING)
        if (written < 0 || written % 2 != 0) throw IllegalStateException("语音播放失败")
        item.offset += written
        queuedBytes -= written
        // For example, 4,800 bytes advance the sample count by 2,400.
        this.written += (written / 2).toLong()
        responseEnds[item.response] = this.written
        if (item.offset == item.bytes.size) blocks.removeFirst()
      }
      // drain runs even when the queue is empty, so a response finished after its last write is
      // still reported.
      drain(id)
      queue.schedule({ tick(id) }, 10, TimeUnit.MILLISECONDS)
    } catch (error: Exception) {
      // A write error stops the call, and the loop ends because no further tick is scheduled.
      fail(id, error.message ?: "音频设备不可用")
    }
  }

  // The playback head position is an unsigned 32-bit frame count.
  private fun head(): Long = (track?.playbackHeadPosition?.toLong() ?: 0L) and 0xffff_ffffL

  // Reports finished responses whose audio is fully queued and already played out.
  private fun drain(id: String) {
    val position = head()
    // With no recorded end, a response waits until the head reaches the current written count;
    // cancelled responses and those with blocks left are skipped.
    val completed = finished.filter { response ->
      response !in cancelled && position >= (responseEnds[response] ?: written) && blocks.none { it.response == response }
    }
    completed.forEach {
      // Removing the response first ensures playbackDone is sent only once.
      finished.remove(it)
      responseEnds.remove(it)
      sendEvent("playbackDone", mapOf("sessionId" to id, "responseId" to it))
    }
  }

  private fun fail(id: String, message: String) {
    if (owner != id) return
    // Devices are released before the error event is sent.
    stop(id)
    sendEvent("error", mapOf("sessionId" to id, "message" to message))
  }

  private fun stop(id: String) {
    if (owner != id) return
    // Clearing owner first ends the capture loop and makes callbacks that are already queued
    // return early.
    owner = null
    receiver?.let { value -> runCatching { receiverContext?.unregisterReceiver(value) } }
    receiver = null
    receiverContext = null
    routeListener?.let { value ->
      recorder?.let { input -> runCatching { input.removeOnRoutingChangedListener(value) } }
      track?.let { output -> runCatching { output.removeOnRoutingChangedListener(value) } }
    }
    routeListener = null
    inputDeviceId = null
    outputDeviceId = null
    // Stopping the recorder ends the blocking read, so the join, capped at 500 ms, can return.
    runCatching { recorder?.stop() }
    runCatching { reader?.join(500) }
    reader = null
    runCatching { aec?.release() }
    runCatching { noise?.release() }
    aec = null
    noise = null
    runCatching { recorder?.release() }
    recorder = null
    runCatching {
      // Pending playback is dropped before the track is released.
      track?.pause()
      track?.flush()
    }
    runCatching { track?.release() }
    track = null
    runCatching { focus?.let { request -> manager?.abandonAudioFocusRequest(request) } }
    focus = null
    runCatching { manager?.mode = savedMode }
    runCatching { manager?.isSpeakerphoneOn = savedSpeaker }
    manager = null
    blocks.clear()
    responseEnds.clear()
    finished.clear()
    // All queues and counters are reset, so the next start begins empty.
    cancelled.clear()
    acknowledgements.clear()
    written = 0
    queuedBytes = 0
    capturePending.set(0)
    muted = false
  }
}
