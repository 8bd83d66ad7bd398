package xyz.allavel.unzip

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment

/**
 * The app's start here: MainActivity under Robolectric, its Android, with Debian's 7zz as the
 * engine, handed the files named in -Dunzip.files (comma-separated) as an open or share intent.
 * It waits for the queued tasks to end, then prints the texts the screen shows and where the
 * output went (target/device-storage, the device's shared storage, keeps it):
 *   mvn -B -q test -Dtest=AppStart -Dunzip.files=/path/a.zip,/path/b.7z
 * Without files it starts the home screen, which the build checks.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2400dp")
class AppStart {
    @get:Rule(order = 0) val app = AppRule()
    @get:Rule(order = 1) val rule = createEmptyComposeRule()

    @Test fun homeScreenStartsAndShowsThePickCard() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val files = System.getProperty("unzip.files").orEmpty().split(',').filter { it.isNotBlank() }.map { File(it).absoluteFile }
        // The device's shared storage, kept after the run: target/device-storage/Download/game/...
        val storage = File("target/device-storage").absoluteFile.toPath().also { it.toFile().mkdirs() }
        ShadowEnvironment.setExternalStorageDirectory(storage)
        ShadowEnvironment.setExternalStoragePublicDirectory(storage)
        val intent = Intent(ctx, MainActivity::class.java)
        if (files.size == 1) intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(files[0]))
        if (files.size > 1) intent.setAction(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, ArrayList(files.map(Uri::fromFile)))
        ActivityScenario.launch<MainActivity>(intent).use {
            val expected = files.map { ArchiveName.groupKey(it.name) }.distinct().size
            rule.waitUntil(600_000) { UnzipTasks.items.value.let { tasks -> tasks.size >= expected && tasks.all(UnzipTask::finished) } }
            rule.waitForIdle()
            println("---- screen ----")
            printTexts(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            println("---- output ----")
            UnzipTasks.items.value.forEach { task ->
                println("${task.name}: ${task.state} -> ${task.outputPath ?: task.error}")
                task.outputPath?.let { root ->
                    File(root).walkTopDown().filter { it.isFile }.forEach { println("  ${it.relativeTo(File(root))} (${it.length()} bytes)") }
                }
            }
            rule.onNodeWithText("选择文件").assertIsDisplayed()
        }
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        node.children.forEach(::printTexts)
    }
}
