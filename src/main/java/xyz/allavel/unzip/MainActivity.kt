/*
 * Collects archive Uris from share intents, a multi-select file picker or a folder-tree picker,
 * keeps read access on them and queues them with UnzipTasks, while showing AppScreen in Compose.
 * UnzipTasks.init runs in onCreate before handleIntent, so it comes before the first enqueue from
 * this activity. Startup also asks for notification and storage permissions by Android version,
 * and the UI can ask for all-files access through ensureStorageAccess.
 */
package xyz.allavel.unzip

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat

class MainActivity : ComponentActivity() {

    // 持有最近一次拿到的 Uris
    private var pendingUris: List<Uri> by mutableStateOf(emptyList())

    // 选择文件：可多选
    private val pickFiles = registerForActivityResult(IncomingFiles.Picker()) { uris ->
        if (uris.isNotEmpty()) {
            // 保留读取权限，供后续任务读取 Uri
            IncomingFiles.retainReadAccess(this, uris)
            // 直接入队
            UnzipTasks.enqueue(uris)
        }
    }

    // 选择分卷文件夹（需要 SAF 目录树授权）
    private val pickSplitFolder = registerForActivityResult(ActivityResultContracts.OpenDocumentTree()) { uri ->
        if (uri != null) {
            // 保留读取权限
            IncomingFiles.retainReadAccess(this, listOf(uri))
            // The whole tree Uri is queued as one item; its files are not listed here.
            UnzipTasks.enqueueFolder(uri)
        }
    }

    /**
     * Both permission results are ignored, so a denial is not handled in this activity.
     */
    private val requestLegacyStorage =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { /* ignore */ }
    private val requestNotif =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { /* ignore */ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context is passed so the task queue does not hold on to this activity.
        UnzipTasks.init(applicationContext)
        enableEdgeToEdge()

        // 冷启动分享 -> 直接入队。A recreation, such as a rotation, keeps the intent, which is
        // already queued.
        if (savedInstanceState == null) handleIntent(intent)

        setContent {
            // The color scheme follows the system dark-mode setting and is chosen again when that
            // setting changes during composition.
            MaterialTheme(colorScheme = if (isSystemInDarkTheme()) DarkColors else LightColors) {
                AppScreen(
                    onPickFiles = { pickFiles.launch(Unit) },
                    onPickFolder = { pickSplitFolder.launch(null) },
                    onRequestAllFilesPermission = { ensureStorageAccess() }
                )
            }
        }
        maybeAskPermission()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent replaces the stored intent, so later reads of intent see this share and not
        // the launching one.
        setIntent(intent)
        handleIntent(intent)
    }

    /** 解析传入的 Intent -> 入队 */
    private fun handleIntent(intent: Intent?) {
        // A null intent queues nothing.
        intent ?: return
        val uris = IncomingFiles.collect(intent)
        if (uris.isNotEmpty()) {
            IncomingFiles.retainReadAccess(this, uris)
            pendingUris = uris
            UnzipTasks.enqueue(uris)
        }
    }

    private fun maybeAskPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions never
        // request it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val need = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
            if (need) requestNotif.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            // Below API 30 both legacy permissions are requested together if either one is
            // missing.
            val need = arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ).any { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
            if (need) requestLegacyStorage.launch(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                )
            )
        }
    }

    /** 供 UI 调用，确保获取“所有文件访问权限” */
    fun ensureStorageAccess(): Boolean {
        // Below API 30 this returns true without checking, since the legacy permissions are
        // requested in maybeAskPermission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager()) {
                try {
                    // The package-specific settings page is tried first, and any exception while
                    // starting it falls back to the general all-files access list.
                    val i = Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION).apply {
                        data = Uri.parse("package:$packageName")
                    }
                    startActivity(i)
                } catch (_: Exception) {
                    startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                }
                Toast.makeText(this, "请允许「所有文件访问权限」，以便解压到 Download", Toast.LENGTH_LONG).show()
                // False means access is still missing; the result of the settings screen is not
                // observed here, so callers must check again later.
                return false
            }
            return true
        }
        return true
    }
}
