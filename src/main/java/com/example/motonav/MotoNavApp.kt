/*
 * Runs the app-wide setup calls once per process, in a fixed order, after the base onCreate.
 */
package com.example.motonav

import android.app.Application

class MotoNavApp : Application() {
    override fun onCreate() {
        super.onCreate()
        ToooonyLink.initialize(this)
        RideRecorder.init(this)
        BootBrand.load(this)
        MusicBridge.init(this)
        CrashLog.install(this)
        Keys.apply(this)
        NaviBridge.initPrivacy(this)
        AmapCaptureHost.install(this)
    }
}
