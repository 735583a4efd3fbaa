/*
 * Writes the offline status above the screen map status, then reposts itself on the activity
 * handler, looping until the handler drops it.
 */
package com.example.motonav

import android.widget.TextView

/** Refreshes the offline status label once a second. */
class OfflineStatusTicker internal constructor(
    private val offlineLabel: TextView,
    private val activity: RoutePlanActivity,
) : Runnable {
        override fun run() {
            offlineLabel.text = MapFeeder.offlineStatus() + "\n" + MapFeeder.screenMapStatus()
            activity.handler.postDelayed(this, 1_000)
        }
    }
