/*
 * Tests the file drop module with fake drags from another app on a real Robolectric activity.
 * FilesProvider serves the dragged content URIs and dragEvent builds the DragEvent carrying them.
 * Each test creates its own module host, records events, and checks copy limits, refusals, release
 * of copies and lifecycle handling. Field order matters: the stale copy exists before the module
 * is created, and init waits until the module has deleted it.
 */
package cloud.branovio.filedrop

import android.app.Activity
import android.content.ClipData
import android.content.ClipDescription
import android.content.ContentProvider
import android.content.ContentValues
import android.database.MatrixCursor
import android.net.Uri
import android.os.IBinder
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.view.DragEvent
import cloud.branovio.waitFor
import com.android.internal.view.IDragAndDropPermissions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/** Another app's files: content://files/<name>, each holding <size> bytes of 'x'. */
class FilesProvider : ContentProvider() {
  /**
   * lastPathSegment leaves out the query, so a.txt?size=10 maps to the file a.txt. The file is
   * written on first access only, so the size given first sticks.
   */
  private fun file(uri: Uri) = File(context!!.filesDir, uri.lastPathSegment!!).apply {
    if (!exists()) writeBytes(ByteArray(uri.getQueryParameter("size")!!.toInt()) { 'x'.code.toByte() })
  }

  /**
   * One row with the name and the real file length, which is the size the module reports.
   */
  override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) =
    MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(uri.lastPathSegment, file(uri).length())) }
  override fun getType(uri: Uri) = "text/plain"
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
  override fun onCreate() = true
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
}

/** A drag from another app carrying content://files/<name> items, with its permission grant. */
fun dragEvent(action: Int, vararg files: String): DragEvent {
  // The first file goes into the constructor and the rest are added, so files must not be empty.
  val clip = ClipData(ClipDescription("files", arrayOf("text/plain")), ClipData.Item(Uri.parse("content://files/${files.first()}")))
  files.drop(1).forEach { clip.addItem(ClipData.Item(Uri.parse("content://files/$it"))) }
  // No-op permission calls, so taking or releasing the drop permissions succeeds.
  val permissions = object : IDragAndDropPermissions.Stub() {
    override fun take(activityToken: IBinder?) = Unit
    override fun takeTransient() = Unit
    override fun release() = Unit
  }
  // A drag at point 5,5 carrying the clip, its description and the permission stub.
  return DragEvent.obtain(action, 5f, 5f, 0f, 0f, 0, null, clip.description, clip, null, permissions, false)
}

@RunWith(RobolectricTestRunner::class)
class BranoVioFileDropTest {
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * Copy-on-write because module threads add events while the test thread reads them.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  /**
   * Written before the module host is created, so its removal shows what the module does at
   * creation.
   */
  private val stale = File(activity.cacheDir, "dropped/old/copy").apply { parentFile!!.mkdirs(); writeText("old") }
  private val fileDrop = ModuleHost(AppContext(activity.application, activity).apply { onEvent = { name, body -> events += name to body } },
    "cloud.branovio.filedrop.BranoVioFileDropModule")

  init {
    Robolectric.setupContentProvider(FilesProvider::class.java, "files")
    // Runs the module's main-looper work before the wait below.
    shadowOf(Looper.getMainLooper()).idle()
    // OnCreate clears the copies of an earlier run.
    waitFor { !stale.exists() }
  }

  private fun drag(action: Int, vararg files: String) = activity.window.decorView.dispatchDragEvent(dragEvent(action, *files))

  @Suppress("UNCHECKED_CAST")
  @Test
  fun `a drop copies the files within the limits and reports the rest`() {
    // At most 100 bytes in copies and two files.
    fileDrop.call("setDropTarget", true, 100.0, 2).await().getOrThrow()
    // Nine files: a.txt with 10 bytes, big.txt with 101 bytes and n3 to n9 with 1 byte each.
    val names = listOf("a.txt?size=10", "big.txt?size=101") + (3..9).map { "n$it.txt?size=1" }
    assertTrue(drag(DragEvent.ACTION_DRAG_STARTED, *names.toTypedArray()))
    assertTrue(drag(DragEvent.ACTION_DROP, *names.toTypedArray()))
    waitFor { events.size == 2 }
    assertEquals("onDropStarted", events[0].first)
    val (name, body) = events[1]
    assertEquals("onFilesDropped", name)
    val files = body["files"] as List<Map<String, Any>>
    // Both kept files are reported with their size as a Double, but big.txt exceeds the 100-byte
    // limit, so it has no uri.
    assertEquals(listOf(mapOf("name" to "a.txt", "mimeType" to "text/plain", "size" to 10.0), mapOf("name" to "big.txt", "mimeType" to "text/plain", "size" to 101.0)),
      files.map { it - "uri" })
    // The assertion requires exactly n3 through n8 in skipped, leaving n9 in neither list.
    assertEquals(listOf("n3.txt", "n4.txt", "n5.txt", "n6.txt", "n7.txt", "n8.txt"), body["skipped"])
    val copy = File(Uri.parse(files[0]["uri"] as String).path!!)
    assertEquals("x".repeat(10), copy.readText())
    // A copy sits one folder below cacheDir/dropped.
    assertEquals(File(activity.cacheDir, "dropped"), copy.parentFile!!.parentFile)
    assertFalse("uri" in files[1])
  }

  @Test
  fun `a drag is refused when disabled, without a finite byte limit or with maxFiles 0`() {
    // Disabled, an infinite byte limit and maxFiles 0 must each make DRAG_STARTED return false.
    for (limits in listOf<List<Any>>(listOf(false, 100.0, 2), listOf(true, Double.POSITIVE_INFINITY, 2), listOf(true, 100.0, 0))) {
      fileDrop.call("setDropTarget", *limits.toTypedArray()).await().getOrThrow()
      assertFalse(limits.toString(), drag(DragEvent.ACTION_DRAG_STARTED, "a.txt?size=1"))
    }
  }

  @Test
  fun `release deletes a copy and its emptied drop folder and nothing outside`() {
    val folder = File(activity.cacheDir, "dropped/drop").apply { mkdirs() }
    val copies = listOf(File(folder, "one"), File(folder, "two")).onEach { it.writeText("x") }
    val outside = File(activity.cacheDir, "kept").apply { writeText("x") }
    fileDrop.call("release", Uri.fromFile(copies[0]).toString()).await().getOrThrow()
    // The first release keeps the folder while another copy remains in it.
    assertEquals(listOf(false, true, true), listOf(copies[0].exists(), copies[1].exists(), folder.exists()))
    fileDrop.call("release", Uri.fromFile(copies[1]).toString()).await().getOrThrow()
    fileDrop.call("release", Uri.fromFile(outside).toString()).await().getOrThrow()
    // The path normalizes to cacheDir/kept, outside dropped, and the test expects that file to
    // survive.
    fileDrop.call("release", "file://${activity.cacheDir}/dropped/../kept").await().getOrThrow()
    assertEquals(listOf(false, true), listOf(folder.exists(), outside.exists()))
  }

  @Test
  fun `the lifecycle detaches from a destroyed activity, re-attaches in the foreground and disables on destroy`() {
    fileDrop.call("setDropTarget", true, 100.0, 2).await().getOrThrow()
    // fire sends the named lifecycle event; after a destroyed activity the drag is refused until
    // the foreground event re-attaches.
    fileDrop.fire("OnActivityDestroys")
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(drag(DragEvent.ACTION_DRAG_STARTED, "a.txt?size=1"))
    fileDrop.fire("OnActivityEntersForeground")
    assertTrue(drag(DragEvent.ACTION_DRAG_STARTED, "a.txt?size=1"))
    // OnDestroy disables the target, so the next drag is refused.
    fileDrop.fire("OnDestroy")
    shadowOf(Looper.getMainLooper()).idle()
    assertFalse(drag(DragEvent.ACTION_DRAG_STARTED, "a.txt?size=1"))
  }
}
