package xyz.allavel.unzip

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** The home screen's jobs: 1, 3's empty folder, 6's retry from the card, 12, 14, 15, 16 and 17. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1400dp")
class MainActivityTest {
    @get:Rule(order = 0) val app = AppRule()
    // Effects run on the main thread, as on a device.
    @get:Rule(order = 1) val rule = createAndroidComposeRule<MainActivity>(Dispatchers.Main)
    @get:Rule val tmp = TemporaryFolder()
    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val activity get() = shadowOf(rule.activity)

    private fun awaitTasks(count: Int): List<UnzipTask> {
        rule.waitUntil(60_000) { UnzipTasks.items.value.let { it.size >= count && it.all(UnzipTask::finished) } }
        rule.waitForIdle()
        return UnzipTasks.items.value
    }

    /** The next activity the app started, past the permission requests. */
    private fun started(): Intent =
        generateSequence { activity.nextStartedActivity }.first { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }

    private fun enqueue(file: File) = UnzipTasks.enqueue(listOf(TestSupport.uri(file)))

    @Test fun homeShowsHeaderPermissionCardPickCardAndOptions() {
        listOf("解压工坊", "交流群", "需要「所有文件访问权限」", "选择文件", "选择文件夹", "自定义密码 0 个 · 内置密码已开启")
            .forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithText("保存到 Download/game").assertIsDisplayed()
        assertTrue(activity.lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
    }

    @Test fun pickedFilesAreUnpackedAndTheCardShowsTheResult() {
        val zip = TestSupport.archive(tmp.root, "picked.zip", "-tzip")
        rule.onNodeWithText("选择文件").performClick()
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(TestSupport.uri(zip)))
        assertEquals(TaskState.DONE, awaitTasks(1).single().state)
        rule.onNodeWithText("已完成").assertIsDisplayed()
        rule.onNodeWithText("完成 · 2 个文件", substring = true).assertIsDisplayed()
        assertTrue(File(Prefs.outDir(ctx), "picked/a.txt").isFile)
    }

    @Test fun aFolderWithNoArchivesShowsAToast() {
        val folder = tmp.newFolder("empty")
        File(folder, "photo.txt").writeText("no archive here")
        rule.onNodeWithText("选择文件夹").performClick()
        val picker = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.action)
        activity.receiveResult(picker, Activity.RESULT_OK, Intent().setData(TreeProvider.serve(folder)))
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ShadowToast.getTextOfLatestToast()?.contains("未找到压缩包") == true
        }
        assertTrue(UnzipTasks.items.value.isEmpty())
    }

    @Test fun aPasswordTypedOnTheCardRetriesTheTask() {
        enqueue(TestSupport.archive(tmp.root, "locked.7z", "-ptyped-here"))
        assertEquals(TaskState.NEED_PASSWORD, awaitTasks(1).single().state)
        rule.onNodeWithText("解压密码").performTextInput("typed-here")
        rule.onNodeWithText("用此密码重试").performClick()
        rule.waitUntil(60_000) { UnzipTasks.items.value.single().state == TaskState.DONE }
        assertTrue(Prefs.customPasswords(ctx).contains("typed-here"))
    }

    @Test fun tasksAreCancelledRemovedAndClearedFromTheirCards() {
        TestSupport.StalledInput(tmp.root, "slow.7z").use { pipe ->
            enqueue(pipe.file)
            rule.waitUntil(10_000) { UnzipTasks.items.value.singleOrNull()?.state == TaskState.PREPARING }
            rule.onNodeWithText("取消").performClick()
            pipe.release()
            assertEquals(TaskState.CANCELLED, awaitTasks(1).single().state)
        }
        rule.onNodeWithText("移除").performClick()
        rule.waitForIdle()
        assertTrue(UnzipTasks.items.value.isEmpty())

        enqueue(TestSupport.archive(tmp.root, "quick.zip", "-tzip"))
        awaitTasks(1)
        rule.onNodeWithText("清除已结束的任务").performClick()
        rule.waitForIdle()
        assertTrue(UnzipTasks.items.value.isEmpty())
    }

    @Test fun settingsChangePasswordsSwitchesAndTheOutputFolder() {
        rule.onNodeWithText("设置").performClick()
        rule.onNodeWithText("添加密码，每行一个").performTextInput("alpha\nbeta")
        rule.onNodeWithText("添加密码").performClick()
        assertEquals(listOf("alpha", "beta"), Prefs.customPasswords(ctx))
        rule.onNodeWithContentDescription("删除密码 alpha").performClick()
        assertEquals(listOf("beta"), Prefs.customPasswords(ctx))
        rule.onNodeWithText("使用内置密码").performClick().assertIsOff()
        rule.onNodeWithText("自动解压内层压缩包").performClick()
        assertEquals(false, Prefs.includeBuiltin(ctx))
        assertEquals(false, Prefs.nested(ctx))

        rule.onNodeWithText("更改保存位置").performClick()
        rule.onNodeWithText("手机存储").performClick()
        rule.onNodeWithText("新建文件夹").performScrollTo().performClick()
        rule.onNodeWithText("新文件夹名称").performTextInput("mine")
        rule.onNodeWithText("创建").performClick()
        rule.onNodeWithText("选择此目录").performScrollTo().performClick()
        rule.waitForIdle()
        assertTrue(Prefs.outDirPath(ctx).endsWith("/mine"))
        rule.onNodeWithText("恢复默认").performScrollTo().performClick()
        assertEquals(Prefs.defaultOutDir().absolutePath, Prefs.outDirPath(ctx))
        rule.onNodeWithText("完成").performScrollTo().performClick()
        rule.onNodeWithText("自定义密码 1 个 · 内置密码已关闭").assertIsDisplayed()
    }

    @Test fun resultsOpenInOtherAppsAndAnApkGoesToTheInstaller() {
        val src = TestSupport.content(File(tmp.root, "result"))
        File(src, "game.apk").writeBytes(ByteArray(100) { 1 })
        val archive = File(tmp.root, "result.7z")
        TestSupport.sevenZip("a", archive.absolutePath, "${src.absolutePath}/*")
        enqueue(archive)
        val output = File(awaitTasks(1).single().outputPath!!)

        rule.onNodeWithText("查看文件").performClick()
        rule.onNodeWithText("sub").performClick()
        rule.onNodeWithText("b.bin").assertIsDisplayed()
        rule.onNodeWithText("返回上级").performClick()
        rule.onNodeWithText("a.txt").performClick()
        val view = started()
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("content", view.data!!.scheme)
        rule.onNodeWithText("game.apk").performClick()
        val install = started()
        assertEquals(ApkInstallActivity::class.java.name, install.component!!.className)
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        val installer = org.robolectric.Robolectric.buildActivity(ApkInstallActivity::class.java, install).create().get()
        val system = shadowOf(installer).nextStartedActivity
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, system.action)
        assertArrayEquals(File(output, "game.apk").readBytes(), ctx.contentResolver.openInputStream(system.data!!)!!.readBytes())
        rule.onNodeWithText("关闭").performClick()

        val manager = ComponentName("me.zhanghai.android.files", "me.zhanghai.android.files.Main")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(manager)
        shadowOf(ctx.packageManager).addIntentFilterForActivity(manager, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        rule.onNodeWithText("打开文件夹").performClick()
        rule.waitUntil(10_000) { runCatching { rule.onNodeWithText("me.zhanghai.android.files", substring = true).assertExists() }.isSuccess }
        rule.onNodeWithText("me.zhanghai.android.files", substring = true).performClick()
        assertEquals(manager.packageName, started().component!!.packageName)
        assertEquals(output.absolutePath, ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }

    @Test fun permissionCardSendsTheUserToAllFilesAccess() {
        rule.onNodeWithText("去授权").performClick()
        val settings = started()
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, settings.action)
        assertEquals(Uri.parse("package:xyz.allavel.unzip"), settings.data)
    }

    @Test fun supportDialogSavesTheImageAndOpensTheLinks() {
        rule.onNodeWithText("支持作者").performClick()
        rule.onNodeWithContentDescription("作者的微信赞赏码").assertIsDisplayed()
        rule.onNodeWithText("保存赞赏码").performClick()
        val create = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.action)
        val saved = ByteArrayOutputStream()
        val target = Uri.parse("content://xyz.allavel.unzip.test/code.png")
        shadowOf(ctx.contentResolver).registerOutputStream(target, saved)
        activity.receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        rule.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            saved.size() > 0
        }
        assertArrayEquals(ctx.resources.openRawResource(R.drawable.author_support).readBytes(), saved.toByteArray())
        assertEquals("PNG", String(saved.toByteArray(), 1, 3))
        rule.onNodeWithText("支持并前往 GitHub 点 Star").performClick()
        assertEquals(Uri.parse(CommunityLinks.GITHUB_URL), started().data)
        rule.onNodeWithContentDescription("关闭").performClick()

        shadowOf(rule.activity.application).checkActivities(true)
        rule.onNodeWithText("交流群").performClick()
        assertTrue(ShadowToast.getTextOfLatestToast().contains("123456789"))
        rule.onNodeWithText("复制群号").performClick()
        assertEquals("123456789", ctx.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
    }
}
