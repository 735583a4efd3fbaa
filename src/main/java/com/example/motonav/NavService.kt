/*
 * Runs a foreground service that keeps the process and CPU alive while the app is in the
 * background. onCreate promotes the service to the foreground first. Only if that succeeds does it
 * set the shared running flag, take a partial wake lock and start the helper objects. onDestroy
 * stops those helpers, clears the flag and releases the lock. Callers start and stop the service
 * through the companion functions.
 */
package com.example.motonav

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat

/**
 * 前台服务：让 App 切到后台时不被系统杀掉，并用 PARTIAL_WAKE_LOCK 让 CPU 保持运行。
 */
class NavService : Service() {

    /**
     * Held from a successful onCreate until onDestroy, and null if startup failed or after
     * release.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        com.example.motonav.CrashLog.install(this)
        createChannel()
        try {
            if (Build.VERSION.SDK_INT >= 29) {
                // From API 29 the foreground service types are passed explicitly. Older releases
                // use the two-argument form, which takes no type.
                startForeground(NOTIFY_ID, buildNotification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION or ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else {
                startForeground(NOTIFY_ID, buildNotification())
            }
        } catch (e: Exception) {
            // 前台服务起不来：把原因显示给用户，然后停掉服务
            BleLink.setStatus("后台服务启动失败，请先点「1. 授予权限」：${e.message}")
            stopSelf()
            return
        }
        // Set only after startForeground succeeded, so running never reports true for a service
        // that stopped itself in the catch above.
        running = true
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MotoNav:nav").apply {
            // The lock is not reference-counted, so the single release in onDestroy frees it.
            // acquire has no timeout, so the lock stays held until that release.
            setReferenceCounted(false)
            acquire()                       // 整个服务存活期间持锁，对应释放在 onDestroy
        }
        MapFeeder.load(this)
        AmapCaptureHost.serviceStarted(this)
        CallWatcher.start(this)
        com.example.motonav.Weather.init(this)
        com.example.motonav.AmapProbe.ensureReceiver(this)
        NaviVoice.load(this)
        Brightness.start(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY
    // START_STICKY：万一进程被回收，系统会自动重建服务

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        com.example.motonav.WebMotorGuide.stop()
        com.example.motonav.RideRecorder.stop()
        AmapCaptureHost.serviceStopped(this)
        running = false
        com.example.motonav.CallWatcher.stop()
        com.example.motonav.Brightness.stop()
        BleLink.stopAuto()
        // Any exception from release is swallowed so the field is still cleared and
        // super.onDestroy still runs.
        try { wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        super.onDestroy()
    }

    private fun createChannel() {
        val ch = NotificationChannel(CHANNEL_ID, "MotoNav 运行状态", NotificationManager.IMPORTANCE_LOW).apply {
            description = "MotoNav 在后台保持和圆屏的连接"
        }
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(ch)
    }

    private fun buildNotification(): Notification {
        // Tapping the notification opens MainActivity, and SINGLE_TOP reuses it if it is already
        // on top. An explicit mutability flag is mandatory for PendingIntents from Android 12.
        val pi = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Low priority on a low-importance channel keeps this ongoing notification quiet.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_map)
            .setContentTitle("MotoNav v8.3.48-rider-hotspot 正在运行")
            .setContentText("保持与圆屏的连接，点此打开")
            .setContentIntent(pi)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "motonav_running"
        private const val NOTIFY_ID = 1
        /** 服务是否在运行（由本服务 onCreate 置 true / onDestroy 置 false）。 */
        @Volatile var running = false
        /**
         * startForegroundService obliges the service to call startForeground promptly, and
         * onCreate does so before any other work.
         */
        fun start(context: Context) {
            context.startForegroundService(
                Intent(context, NavService::class.java)
            )
        }
        fun stop(context: Context) {
            context.stopService(Intent(context, NavService::class.java))
        }
    }
}
