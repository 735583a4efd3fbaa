/*
 * Probes what the phone lets MotoNav see of other apps: whether AmapNotifyListener has
 * notification access, and the AMap app's standard broadcast, whose receiver NavService registers
 * once for the process.
 */
package com.example.motonav

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.core.app.NotificationManagerCompat

object AmapProbe {
    private var receiver: BroadcastReceiver? = null

    fun notifEnabled(c: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(c).contains(c.packageName)

    @Synchronized
    fun ensureReceiver(c: Context) {
        if (receiver != null) return
        val r = object : BroadcastReceiver() {
            // Nothing in the app reads the broadcast's content yet; the receiver only has to be there.
            override fun onReceive(context: Context, intent: Intent) = Unit
        }
        val filter = IntentFilter("AUTONAVI_STANDARD_BROADCAST_SEND")
        if (Build.VERSION.SDK_INT >= 33) c.applicationContext.registerReceiver(r, filter, Context.RECEIVER_EXPORTED)
        else c.applicationContext.registerReceiver(r, filter)
        receiver = r
    }
}
