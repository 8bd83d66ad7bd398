/*
 * Runs the unpacking queue end to end under Robolectric. Each test writes archives into a
 * temporary folder and hands their URIs to UnzipTasks, either directly, through a folder tree or
 * through an intent sent to MainActivity. It then waits on TestSupport.awaitTasks and checks each
 * task's state, name, subtitle or error, and the files under Prefs.outDir. UnzipTasks keeps its
 * task list across calls, so a test that queues a second round first calls clearFinished;
 * otherwise the next wait would count finished tasks from the first round.
 */
package xyz.allavel.unzip

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 2, 5, 6, 7, 8, 12 and 13, each from UnzipTasks.enqueue as MainActivity calls it. */
@RunWith(RobolectricTestRunner::class)
class UnpackJobsTest {
    /**
     * Order 0 makes this the outermost rule, so it is set up before the temporary folder is
     * created and torn down after it is removed.
     */
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Queues the files as one batch and waits for exactly one task, so callers use single() to
     * assert that the whole batch became one task.
     */
    private fun unpack(vararg files: File): List<UnzipTask> {
        UnzipTasks.enqueue(files.map(TestSupport::uri))
        return TestSupport.awaitTasks(1)
    }

    /**
     * Tasks are named after the archive without its extension, so "one.zip" unpacks into a folder
     * called "one".
     */
    private fun out(name: String) = File(Prefs.outDir(ctx), name)

    @Test fun zipAnd7zBecomeTwoFinishedTasks() {
        val zip = TestSupport.archive(tmp.root, "one.zip", "-tzip")
        val sz = TestSupport.archive(tmp.root, "two.7z")
        UnzipTasks.enqueue(listOf(TestSupport.uri(zip), TestSupport.uri(sz)))
        val tasks = TestSupport.awaitTasks(2)
        assertEquals(listOf(TaskState.DONE, TaskState.DONE), tasks.map { it.state })
        assertEquals(listOf("one", "two"), tasks.map { it.name })
        assertEquals(2, tasks[0].fileCount)
        assertEquals("hello archive\n".repeat(50), File(out("one"), "a.txt").readText())
        assertEquals(3000L, File(out("two"), "sub/b.bin").length())
        // The task's detail is passed as the assertion message, so a failure shows the actual
        // text.
        assertTrue(tasks[1].detail, tasks[1].detail.contains("2 个文件"))
    }

    @Test fun splitSetIsOneTaskAndAMissingVolumeIsNamed() {
        File(tmp.root, "big").mkdirs()
        // The random generator is seeded, so the run is repeatable, and random bytes do not
        // compress: 50,000 bytes split into 20 KiB (20,480 byte) volumes gives 2.44, which rounds
        // up to 3 parts.
        File(tmp.root, "big/data.bin").writeBytes(java.util.Random(1).let { r -> ByteArray(50_000).also(r::nextBytes) })
        TestSupport.sevenZip("a", "-v20k", File(tmp.root, "set.7z").absolutePath, File(tmp.root, "big").absolutePath + "/*")
        val parts = tmp.root.listFiles()!!.filter { it.name.startsWith("set.7z.") }.sortedBy { it.name }
        assertEquals(3, parts.size)
        // The parts are passed in reverse, so a correct result shows that the set is recognised
        // regardless of the order they were picked in.
        val whole = unpack(*parts.reversed().toTypedArray()).single()
        assertEquals(TaskState.DONE, whole.state)
        assertEquals("分卷 3 个", whole.subtitle)
        assertEquals(50_000L, File(out("set"), "data.bin").length())

        UnzipTasks.clearFinished()
        // Volume .002 is left out, so the error must name that volume.
        val broken = unpack(parts[0], parts[2]).single()
        assertEquals(TaskState.FAILED, broken.state)
        assertTrue(broken.error, broken.error!!.contains("set.7z.002"))
    }

    @Test fun folderTreeQueuesItsSplitSetAsOneTask() {
        val folder = File(tmp.root, "picked").apply { mkdirs() }
        File(folder, "notes.doc").writeText("not an archive")
        File(tmp.root, "big").mkdirs()
        // 30,000 bytes in 20,480-byte volumes makes 2 parts, and notes.doc must not produce a task
        // of its own.
        File(tmp.root, "big/data.bin").writeBytes(java.util.Random(4).let { r -> ByteArray(30_000).also(r::nextBytes) })
        TestSupport.sevenZip("a", "-v20k", File(folder, "vol.7z").absolutePath, File(tmp.root, "big").absolutePath + "/*")
        UnzipTasks.enqueueFolder(TreeProvider.serve(folder))
        val task = TestSupport.awaitTasks(1).single()
        assertEquals(TaskState.DONE, task.state)
        assertEquals("分卷 2 个", task.subtitle)
        assertEquals(30_000L, File(out("vol"), "data.bin").length())
    }

    @Test fun filesSharedToTheAppAreQueued() {
        val zip = TestSupport.archive(tmp.root, "shared.zip", "-tzip")
        val send = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, TestSupport.uri(zip))
        ActivityScenario.launch<MainActivity>(send).use {
            assertEquals(TaskState.DONE, TestSupport.awaitTasks(1).single().state)
            // A rotation recreates the activity with the same intent; it queues nothing again.
            it.recreate()
            // A wait for a second task must fail, which shows that recreating the activity queued
            // nothing new.
            assertTrue(runCatching { TestSupport.awaitTasks(2, 3_000) }.isFailure)
        }
        assertTrue(File(out("shared"), "a.txt").isFile)
    }

    @Test fun presetPasswordOpensAndATypedPasswordRetriesAndIsSaved() {
        // Header encryption means the archive cannot even be listed without the password. It still
        // finishes without a prompt, so "game" must be among the passwords the app tries.
        val preset = TestSupport.archive(tmp.root, "preset.7z", "-pgame", "-mhe=on")
        assertEquals(TaskState.DONE, unpack(preset).single().state)

        UnzipTasks.clearFinished()
        val secret = TestSupport.archive(tmp.root, "secret.7z", "-pnot-listed")
        val asked = unpack(secret).single()
        assertEquals(TaskState.NEED_PASSWORD, asked.state)
        // The retry reuses the task id, and the wait for one task shows that the retried task
        // replaces the prompt rather than adding a new one.
        UnzipTasks.retryWithPassword(asked.id, "not-listed")
        val retried = TestSupport.awaitTasks(1).single()
        assertEquals(TaskState.DONE, retried.state)
        assertTrue(Prefs.customPasswords(ctx).contains("not-listed"))
        assertTrue(File(out("secret"), "a.txt").isFile)
    }

    @Test fun nestedArchivesUnpackLayerByLayerUnlessSwitchedOff() {
        val inner = TestSupport.archive(tmp.root, "inner.zip", "-tzip")
        val box = File(tmp.root, "box").apply { mkdirs() }
        inner.copyTo(File(box, "inner.zip"))
        File(box, "readme.txt").writeText("note")
        val outer = File(tmp.root, "outer.7z")
        TestSupport.sevenZip("a", outer.absolutePath, box.absolutePath + "/*")
        val task = unpack(outer).single()
        assertEquals(TaskState.DONE, task.state)
        assertTrue(File(out("outer"), "a.txt").isFile)
        assertFalse("the intermediate archive is removed", File(out("outer"), "inner.zip").exists())

        UnzipTasks.clearFinished()
        // The copy under a new name gives this round its own output folder, separate from "outer".
        Prefs.setNested(ctx, false)
        outer.copyTo(File(tmp.root, "flat.7z"))
        assertEquals(TaskState.DONE, unpack(File(tmp.root, "flat.7z")).single().state)
        assertTrue(File(out("flat"), "inner.zip").isFile)
        assertFalse(File(out("flat"), "a.txt").exists())
    }

    @Test fun zipAfterLeadingDataIsFoundWithoutChangingTheFile() {
        val zip = TestSupport.archive(tmp.root, "payload.zip", "-tzip")
        val video = File(tmp.root, "clip.mp4")
        // 4,096 bytes of a repeating 0..250 pattern come before the zip, so the payload must start
        // at offset 4096.
        video.writeBytes(ByteArray(4096) { (it % 251).toByte() } + zip.readBytes())
        val before = video.readBytes()
        assertEquals(4096L, ZipPayload.offset(video))
        val task = unpack(video).single()
        assertEquals(TaskState.DONE, task.state)
        // Unlike a real archive extension, ".mp4" stays in the output folder name.
        assertTrue(File(out("clip.mp4"), "sub/b.bin").isFile)
        assertTrue(before.contentEquals(video.readBytes()))
    }

    @Test fun cancelStopsATaskAndMarksItCancelled() {
        TestSupport.StalledInput(tmp.root, "big.7z").use { pipe ->
            UnzipTasks.enqueue(listOf(TestSupport.uri(pipe.file)))
            // Polls every 5 ms until the task reaches PREPARING, so the cancel arrives before
            // extraction starts.
            while (UnzipTasks.items.value.singleOrNull()?.state != TaskState.PREPARING) Thread.sleep(5)
            UnzipTasks.cancel(UnzipTasks.items.value.single().id)
            // The input is released only after the cancel, so the worker can only see the
            // cancelled task.
            pipe.release()
            assertEquals(TaskState.CANCELLED, TestSupport.awaitTasks(1).single().state)
        }
        assertTrue(Native7z.cancelled)
        assertFalse(out("big").exists())
    }

    @Test fun serviceShowsProgressAndEachTaskGetsAResultNotification() {
        val zip = TestSupport.archive(tmp.root, "note.zip", "-tzip")
        unpack(zip)
        val app = ctx as Application
        val started = shadowOf(app).nextStartedService
        assertEquals(UnzipService::class.java.name, started.component!!.className)
        // The service is built from the intent that enqueue started, then given flags 0 and start
        // id 1.
        val service = Robolectric.buildService(UnzipService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(shadowOf(service).lastForegroundNotificationId != 0)
        val posted = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications
        // "android.title" is the notification's title extra, and the expected title contains the
        // task name "note".
        assertTrue(posted.any { it.extras.getString("android.title") == "解压结束 · note" })
    }

    @Test fun entriesThatEscapeTheOutputFolderAreRefused() {
        val evil = File(tmp.root, "evil.zip")
        ZipOutputStream(evil.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry("../escaped.txt"))
            zip.write("x".toByteArray())
            zip.closeEntry()
        }
        val task = unpack(evil).single()
        assertEquals(TaskState.FAILED, task.state)
        assertFalse(File(Prefs.outDir(ctx), "escaped.txt").exists())
    }
}
