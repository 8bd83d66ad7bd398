package xyz.allavel.unzip

import android.app.AppOpsManager
import android.content.Context
import android.net.Uri
import android.os.Looper
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

/** Runs [TestSupport.setUp] before anything else of a test, the activity's launch included. */
class AppRule : ExternalResource() {
    override fun before() = TestSupport.setUp(ApplicationProvider.getApplicationContext())
}

/** Shared set-up: the 7-Zip engine in place, the app's singletons on this test's application. */
object TestSupport {
    fun setUp(ctx: Context) {
        // A device has one primary shared storage that holds Download; Robolectric starts with none
        // and puts its public folders elsewhere.
        val storage = ShadowEnvironment.addExternalDir("emulated").toPath()
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        // A new install has no all-files access.
        shadowOf(ctx.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, AppOpsManager.MODE_ERRORED)
        ctx.filesDir.mkdirs()
        val engine = File(ctx.filesDir, "lib7zz.so")
        if (!engine.exists()) Files.createSymbolicLink(engine.toPath(), Paths.get("/usr/bin/7zz"))
        // Both objects live as long as the process; Robolectric gives every test a new application.
        Native7z::class.java.getDeclaredField("checked").apply { isAccessible = true }.setBoolean(null, false)
        UnzipTasks::class.java.getDeclaredField("app").apply { isAccessible = true }.set(null, null)
        UnzipTasks.clearFinished()
        UnzipTasks.init(ctx)
    }

    /** Runs Debian's 7zz, the engine's stand-in, to make test archives. */
    fun sevenZip(vararg args: String) {
        val p = ProcessBuilder(listOf("/usr/bin/7zz") + args).redirectErrorStream(true).start()
        val out = p.inputStream.readBytes()
        check(p.waitFor() == 0) { String(out) }
    }

    /** A folder of small files: a.txt, sub/b.bin. */
    fun content(dir: File): File {
        File(dir, "sub").mkdirs()
        File(dir, "a.txt").writeText("hello archive\n".repeat(50))
        File(dir, "sub/b.bin").writeBytes(ByteArray(3000) { (it * 7).toByte() })
        return dir
    }

    /** An archive of [content] made by 7zz with the given extra switches. */
    fun archive(dir: File, name: String, vararg switches: String): File {
        val src = content(File(dir, "src-$name"))
        val out = File(dir, name)
        sevenZip("a", *switches, out.absolutePath, "${src.absolutePath}/*")
        return out
    }

    fun uri(file: File): Uri = Uri.fromFile(file)

    /**
     * A named pipe: a task reading it stays busy until [release] sends a byte. The pipe is held
     * open for writing, so the reader's open never waits, whenever it comes.
     */
    class StalledInput(dir: File, name: String) : java.io.Closeable {
        val file = File(dir, name).also { check(ProcessBuilder("mkfifo", it.absolutePath).start().waitFor() == 0) }
        private val writer = java.io.RandomAccessFile(file, "rw")

        fun release() = writer.write(0)

        override fun close() = writer.close()
    }

    /** Waits until [count] tasks exist and all have ended. */
    fun awaitTasks(count: Int, timeoutMs: Long = 60_000): List<UnzipTask> {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val items = UnzipTasks.items.value
            if (items.size >= count && items.all { it.finished }) return items
            Thread.sleep(50)
        }
        error("tasks did not end: ${UnzipTasks.items.value}")
    }
}
