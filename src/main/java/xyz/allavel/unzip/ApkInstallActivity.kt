/*
 * Validates a chosen APK, gets the unknown-sources install permission if it is missing, and hands
 * the file to the system installer before finishing. onCreate takes the path and two flags from
 * saved state, or else from the launching intent. A bad file stops with a toast. An already-opened
 * installer just finishes. A pending settings trip waits for the result callback. Otherwise it
 * opens the installer or explains the permission. onSaveInstanceState writes the flags back, so a
 * recreated activity does not relaunch anything.
 */
package xyz.allavel.unzip

import android.app.AlertDialog
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.File

class ApkInstallActivity : ComponentActivity() {
    private var selectedPath: String? = null
    private var waitingForSettings = false
    private var installerOpened = false

    /**
     * Runs when the user returns from the settings page; the permission is checked again because
     * returning does not mean it was granted.
     */
    private val permissionSettings = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        waitingForSettings = false
        if (ApkInstaller.canInstall(this)) {
            openInstaller()
        } else {
            stopWithMessage("尚未允许解压工坊安装应用。可再次点击 APK 后授权，或使用其他安装器。")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        selectedPath = savedInstanceState?.getString(ApkInstaller.EXTRA_PATH)
            ?: intent.getStringExtra(ApkInstaller.EXTRA_PATH)
        waitingForSettings = savedInstanceState?.getBoolean("waiting_install_settings") ?: false
        installerOpened = savedInstanceState?.getBoolean("installer_opened") ?: false
        val apk = selectedPath?.let(::File)
        if (apk == null || !apk.isFile || !apk.canRead() || !apk.extension.equals("apk", true)) {
            stopWithMessage("安装包已移动或无法读取，请重新选择")
        } else if (installerOpened) {
            finish()
        } else if (waitingForSettings) {
            // A settings launch is still pending, so nothing happens here; the registered callback
            // handles the result when it arrives.
            Unit
        } else if (ApkInstaller.canInstall(this)) {
            openInstaller()
        } else {
            showPermissionExplanation(apk.name)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString(ApkInstaller.EXTRA_PATH, selectedPath)
        outState.putBoolean("waiting_install_settings", waitingForSettings)
        outState.putBoolean("installer_opened", installerOpened)
        super.onSaveInstanceState(outState)
    }

    private fun showPermissionExplanation(name: String) {
        AlertDialog.Builder(this)
            .setTitle("允许安装应用")
            .setMessage("安装“$name”需要开启解压工坊的“允许来自此来源的应用”。开启后返回，将继续显示系统安装确认页。")
            .setPositiveButton("去授权") { _, _ ->
                try {
                    // Set before launching so that a recreation while settings is open keeps
                    // waiting instead of showing the dialog again.
                    waitingForSettings = true
                    permissionSettings.launch(ApkInstaller.permissionIntent(this))
                } catch (e: Exception) {
                    waitingForSettings = false
                    stopWithMessage("无法打开授权页面。请到系统设置 → 解压工坊 → 安装未知应用，允许后再次点击 APK。")
                }
            }
            .setNegativeButton("取消") { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    private fun openInstaller() {
        if (!ApkInstaller.canInstall(this)) {
            stopWithMessage("未获得安装应用权限，请重新授权")
            return
        }
        try {
            val apk = File(requireNotNull(selectedPath))
            startActivity(ApkInstaller.installIntent(this, apk))
            // Set only after startActivity succeeds; if it throws, the catch finishes with a
            // message instead.
            installerOpened = true
            finish()
        } catch (e: Exception) {
            stopWithMessage("无法打开系统安装器，请确认安装包完整且系统允许安装。")
        }
    }

    private fun stopWithMessage(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        finish()
    }
}
