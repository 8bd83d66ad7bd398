/*
 * Keeps extraction running in the background as a foreground service with a partial wake lock, and
 * posts its progress and completion notifications. Callers use the companion functions. start
 * sends a start action that puts up an indeterminate notification and takes the lock. update
 * replaces that same notification. completed posts a separate dismissible one per task. stop
 * removes the progress notification and sends the stop action, which frees the lock and ends the
 * service. The lock lives in the companion, so every instance shares it. The public companion
 * functions swallow any exception.
 */
package xyz.allavel.unzip

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

/**
 * 解压前台服务：显示解压进度通知，并在解压期间持有唤醒锁。
 */
class UnzipService : Service() {

    override fun onCreate() {
        super.onCreate()
        // The channel must exist before startForeground posts a notification on it.
        ensureChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> {
                startForeground(NOTIF_ID, build(this, "准备解压…", null, null, true))
                acquireWakeLock()
            }
            ACTION_STOP -> {
                releaseWakeLock()
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // The service is not restarted after the system kills it; an intent with no action or an
        // unknown one does nothing.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        releaseWakeLock()
        super.onDestroy()
    }

    // 唤醒锁最多持有 3 小时。
    private fun acquireWakeLock() {
        // Repeated start actions keep the first lock. It is not reference-counted, so a single
        // release frees it.
        if (wakeLock != null) return
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "unzip:work")
        wl.setReferenceCounted(false)
        wl.acquire(3 * 60 * 60 * 1000L)
        wakeLock = wl
    }

    private fun releaseWakeLock() {
        try {
            val wl = wakeLock
            // Only a held lock is released, since the timeout may already have freed it; the field
            // is cleared either way.
            if (wl != null && wl.isHeld) wl.release()
        } catch (_: Exception) {
        }
        wakeLock = null
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "unzip_progress"
        private const val NOTIF_ID = 23057
        private const val ACTION_START = "xyz.allavel.unzip.START"
        private const val ACTION_STOP = "xyz.allavel.unzip.STOP"
        /**
         * Static, so it outlives any one service instance.
         */
        private var wakeLock: PowerManager.WakeLock? = null

        fun start(ctx: Context) {
            try {
                val i = Intent(ctx, UnzipService::class.java).setAction(ACTION_START)
                ContextCompat.startForegroundService(ctx, i)
            } catch (_: Exception) {
            }
        }

        fun update(ctx: Context, title: String, text: String, percent: Int?) {
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                ensureChannel(ctx)
                // Uses the same id as the foreground notification, so this replaces it; a null
                // percent shows an indeterminate bar.
                nm.notify(NOTIF_ID, build(ctx, title, text, percent, percent == null))
            } catch (_: Exception) {
            }
        }

        fun completed(ctx: Context, id: Long, title: String, text: String, success: Boolean = true) {
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                ensureChannel(ctx)
                // A request code from the task id keeps each task's pending intent distinct.
                val pi = PendingIntent.getActivity(
                    ctx, id.toInt(), Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
                // The offset id keeps completion notifications separate from the progress one and
                // from each other.
                nm.notify((id + 24576).toInt(), NotificationCompat.Builder(ctx, CHANNEL)
                    .setSmallIcon(if (success) android.R.drawable.stat_sys_download_done else android.R.drawable.stat_notify_error)
                    .setContentTitle((if (success) "解压结束 · " else "解压未完成 · ") + title)
                    .setContentText(text)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(text))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .build())
            } catch (_: Exception) {
            }
        }

        fun stop(ctx: Context) {
            try {
                val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                // Cancelled here and again through stopForeground when the service handles the
                // stop action.
                nm.cancel(NOTIF_ID)
                val i = Intent(ctx, UnzipService::class.java).setAction(ACTION_STOP)
                ctx.startService(i)
            } catch (_: Exception) {
            }
        }

        private fun ensureChannel(ctx: Context) {
            val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Created once and later calls return early, so low importance and the absence of
            // sound, vibration and badge are fixed at first creation.
            if (nm.getNotificationChannel(CHANNEL) != null) return
            val ch = NotificationChannel(CHANNEL, "解压进度", NotificationManager.IMPORTANCE_LOW).apply {
                setShowBadge(false)
                enableVibration(false)
                setSound(null, null)
            }
            nm.createNotificationChannel(ch)
        }

        private fun build(ctx: Context, title: String, text: String?, percent: Int?, indeterminate: Boolean): Notification {
            val pi = PendingIntent.getActivity(
                ctx, 0, Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val b = NotificationCompat.Builder(ctx, CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text ?: "")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setContentIntent(pi)
                .setPriority(NotificationCompat.PRIORITY_LOW)
            // Indeterminate takes precedence; otherwise percent is clamped, e.g. 130 shows a full
            // bar. With neither, no bar is set.
            if (indeterminate) b.setProgress(0, 0, true)
            else if (percent != null) b.setProgress(100, percent.coerceIn(0, 100), false)
            return b.build()
        }
    }
}
