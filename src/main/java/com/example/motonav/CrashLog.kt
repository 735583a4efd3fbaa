/*
 * Installs a process-wide uncaught exception handler. It overwrites one file with a timestamp, the
 * thread name and the first 25 stack lines, then passes the crash on to the previously installed
 * handler.
 */
package com.example.motonav

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 轻量崩溃落盘：记录最近一次未捕获异常。 */
object CrashLog {
    private var file: File? = null
    @Volatile
    private var installed = false

    fun install(context: Context) {
        // Repeat calls do nothing, so the handler is chained only once.
        if (installed) return
        installed = true
        file = File(context.applicationContext.filesDir, "crash.txt")
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            runCatching {
                val stamp = SimpleDateFormat("MM-dd HH:mm:ss", Locale.CHINA).format(Date())
                val trace = e.stackTraceToString().lines().take(25).joinToString("\n")
                file?.writeText("$stamp  App v8.3.48-demo-hotspot  线程 ${t.name}\n$trace")
            }
            previous?.uncaughtException(t, e)
        }
    }

    /**
     * Returns an empty string when no crash was recorded or reading fails.
     */
    fun last(): String = runCatching { file?.takeIf { it.exists() }?.readText() ?: "" }.getOrDefault("")

    fun clear() {
        runCatching { file?.delete() }
    }
}
