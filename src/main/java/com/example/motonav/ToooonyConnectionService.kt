/*
 * Keeps the process in the foreground while the round-screen link is up, with an ongoing
 * notification. ToooonyActivity starts it on connect and stops it on disconnect or forget.
 */
package com.example.motonav

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/**
 * The notification reads ToooonyLink.status only once, when the service is created, so its text
 * shows the link state at that moment.
 */
class ToooonyConnectionService : Service() {
    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Creating a channel whose id already exists leaves the existing channel as it is, so
        // repeated service creation is harmless here.
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Toooony 连接", NotificationManager.IMPORTANCE_LOW))
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Toooony 圆屏连接中")
            .setContentText(ToooonyLink.status)
            .setContentIntent(PendingIntent.getActivity(this, 0,
                packageManager.getLaunchIntentForPackage(packageName), PendingIntent.FLAG_IMMUTABLE))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        // From API 29 the connected-device type is passed to startForeground, and it has to match
        // a foreground service type declared for this service in the manifest.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFY_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        else startForeground(NOTIFY_ID, notification)
    }

    /**
     * START_STICKY makes the system recreate the service after killing it; onCreate then runs
     * again and puts the notification back up.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    /**
     * The service is only started and stopped, never bound.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "toooony_link"
        /**
         * The ongoing notification is posted under this id, so any other notification posted with
         * the same id would replace it.
         */
        private const val NOTIFY_ID = 2
    }
}
