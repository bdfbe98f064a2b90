/*
 * Lets the app's current activity accept files dragged in from other apps and passes them to
 * JavaScript as local cached copies. JavaScript turns drops on and sets byte and count limits
 * through setDropTarget. The drag listener on the activity's decor view checks those limits, takes
 * drag permissions and emits onDropStarted. A single background worker copies each content URI
 * into a new per-drop directory under cache/dropped, then emits onFilesDropped. JavaScript calls
 * release to delete a copy it is done with, and the whole directory is cleared when the module is
 * created.
 */
package cloud.branovio.filedrop

import android.app.Activity
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.view.DragEvent
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors

class BranoVioFileDropModule : Module() {
  /**
   * Written from the JavaScript thread and read on the main thread and the worker, so it is
   * volatile and always replaced as a whole object.
   */
  @Volatile
  private var limits = Limits(false, 0, 0)
  private var attached: Activity? = null
  private var handledDrop = false
  private val mainHandler = Handler(Looper.getMainLooper())
  private val worker = Executors.newSingleThreadExecutor()

  override fun definition() = ModuleDefinition {
    Name("BranoVioFileDrop")
    Events("onFilesDropped", "onDropStarted")

    // Drops are only accepted when enabled with a finite, positive byte limit.
    Function("setDropTarget") { enabled: Boolean, maxBytes: Double, maxFiles: Int ->
      limits = Limits(
        enabled && maxBytes.isFinite() && maxBytes > 0,
        maxBytes.toLong().coerceIn(0, Long.MAX_VALUE - 1),
        maxFiles.coerceAtLeast(0),
      )
    }

    AsyncFunction("release") { uri: String ->
      val context = appContext.reactContext ?: return@AsyncFunction
      runCatching {
        // Canonical paths resolve ".." and links, so the prefix check below cannot be escaped.
        // Only regular files inside the drop directory are removed.
        val dir = File(context.cacheDir, "dropped").canonicalFile
        val raw = Uri.parse(uri)
        if (raw.scheme != "file") return@runCatching
        val file = File(raw.path.orEmpty()).canonicalFile
        if (file.path.startsWith(dir.path + File.separator) && file.isFile) {
          file.delete()
          // This removes the per-drop directory once its last file is gone, because deleting a
          // directory that is not empty fails. The drop root itself is kept.
          file.parentFile?.takeIf { it != dir }?.delete()
        }
      }
    }

    OnCreate {
      val context = appContext.reactContext
      // Clears copies left from earlier runs, off the main thread.
      worker.execute { context?.let { runCatching { File(it.cacheDir, "dropped").deleteRecursively() } } }
      mainHandler.post { attach() }
    }

    OnActivityEntersForeground { attach() }
    OnActivityDestroys { detach() }
    OnDestroy {
      limits = Limits(false, 0, 0)
      mainHandler.post { detach() }
      worker.shutdown()
    }
  }

  private fun attach() {
    val activity = appContext.currentActivity ?: return
    // The same activity can come back to the foreground many times. It is attached only once.
    if (activity === attached) return
    detach()
    attached = activity
    activity.window?.decorView?.setOnDragListener(dragListener)
  }

  private fun detach() {
    attached?.window?.decorView?.setOnDragListener(null)
    attached = null
  }

  private val dragListener = View.OnDragListener { _, event ->
    when (event.action) {
      DragEvent.ACTION_DRAG_STARTED -> {
        handledDrop = false
        // Returning false here opts out of the rest of this drag, so no drop will arrive.
        limits.enabled && limits.maxFiles > 0 && (event.clipDescription?.mimeTypeCount ?: 0) > 0
      }
      DragEvent.ACTION_DROP -> drop(event)
      else -> true
    }
  }

  private fun drop(event: DragEvent): Boolean {
    // A single snapshot, so every step of this drop uses the same limits even if setDropTarget
    // runs meanwhile.
    val limits = this.limits
    // handledDrop is reset at each drag start, so each drag is handled at most once.
    if (!limits.enabled || limits.maxFiles == 0 || handledDrop) return false
    handledDrop = true
    val activity = attached ?: return false
    val clip = event.clipData ?: return false
    val uris = ArrayList<Uri>()
    for (i in 0 until minOf(clip.itemCount, limits.maxFiles)) {
      val uri = clip.getItemAt(i).uri ?: continue
      if (uri.scheme == "content") uris.add(uri)
    }
    if (uris.isEmpty()) return false
    // Reading other apps' content URIs needs these permissions. They are held until the worker's
    // finally block releases them.
    val permissions = try { activity.requestDragAndDropPermissions(event) } catch (e: SecurityException) { null } ?: return false
    sendEvent("onDropStarted", emptyMap<String, Any?>())
    val target = File(activity.cacheDir, "dropped/${UUID.randomUUID()}")
    worker.execute {
      val payload = try {
        val files = ArrayList<Map<String, Any>>()
        uris.forEach { copyToCache(activity, it, target, limits.maxBytes)?.let(files::add) }
        // Names of up to six items beyond the file limit are reported as skipped.
        val more = ArrayList<String>()
        for (i in limits.maxFiles until minOf(clip.itemCount, limits.maxFiles + 6)) {
          val uri = clip.getItemAt(i).uri
          if (uri != null && uri.scheme == "content") more.add(metadata(activity, uri).name)
        }
        mapOf("files" to files, "skipped" to more)
      } catch (e: Exception) {
        target.deleteRecursively()
        mapOf("files" to emptyList<Map<String, Any>>())
      } finally {
        runCatching { permissions.release() }
        // Removes the per-drop directory only if it stayed empty, because every file in it was
        // oversized or failed.
        target.delete()
      }
      sendEvent("onFilesDropped", payload)
    }
    return true
  }

  private fun metadata(activity: Activity, uri: Uri): Metadata {
    var name: String? = null
    var size = -1L
    runCatching {
      activity.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
          val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
          val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
          name = if (nameIndex >= 0 && !cursor.isNull(nameIndex)) cursor.getString(nameIndex) else null
          if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) size = cursor.getLong(sizeIndex)
        }
      }
    }
    // Size stays -1 when unknown. Since -1 never exceeds maxBytes, the copy goes ahead and the
    // stream cap decides.
    return Metadata(safeName(name), size)
  }

  private fun safeName(name: String?): String {
    val clean = (name ?: "").replace("/", "").replace("\\", "").take(120)
    return if (clean.isBlank() || clean == "." || clean == "..") "file" else if (clean.any { it.isISOControl() }) "file" else clean
  }

  private fun copyToCache(activity: Activity, uri: Uri, directory: File, maxBytes: Long): Map<String, Any>? {
    var file: File? = null
    return try {
      val resolver = activity.contentResolver
      val metadata = metadata(activity, uri)
      val type = resolver.getType(uri) ?: "application/octet-stream"
      val base: Map<String, Any> = mapOf("name" to metadata.name, "mimeType" to type)
      // An entry with a size but no uri tells JavaScript the file was too large.
      if (metadata.size > maxBytes) return base + mapOf("size" to metadata.size.toDouble())
      directory.mkdirs()
      file = File(directory, UUID.randomUUID().toString())
      var total = 0L
      resolver.openInputStream(uri)?.use { input -> file.outputStream().use { output ->
        val buffer = ByteArray(8192)
        while (true) {
          // Reads at most one byte past the limit. With maxBytes 10000, the first read takes 8192
          // and the next at most 1809. Reaching 10001 shows the file is too large without reading
          // the rest.
          val read = input.read(buffer, 0, minOf(buffer.size.toLong(), maxBytes - total + 1).toInt())
          if (read < 0) break
          total += read
          if (total > maxBytes) break
          output.write(buffer, 0, read)
        }
      } } ?: return null
      if (total > maxBytes) {
        file.delete()
        return base + mapOf("size" to total.toDouble())
      }
      base + mapOf("uri" to Uri.fromFile(file).toString(), "size" to total.toDouble())
    } catch (e: Exception) {
      // On failure the partial copy is deleted and the item is left out.
      file?.delete()
      null
    }
  }

  private data class Limits(val enabled: Boolean, val maxBytes: Long, val maxFiles: Int)
  private data class Metadata(val name: String, val size: Long)
}
