/*
 * The brand the app shows at start: its name and version as the package gives them, read once at
 * process start (MotoNavApp) and shown as the home screen's title.
 */
package com.example.motonav

import android.content.Context

object BootBrand {
    @Volatile var label = "MotoNav"
        private set

    fun load(ctx: Context) {
        val name = ctx.applicationInfo.loadLabel(ctx.packageManager).toString()
        val version = runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull()
        label = if (version.isNullOrBlank()) name else "$name $version"
    }
}
