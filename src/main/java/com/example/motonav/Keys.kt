/*
 * Keeps one user-entered AMap key in private preferences and hands it by reflection to the map,
 * location, search and navigation SDK classes. A missing class or method only marks that step as
 * failed. save stores the key and reports whether it differs from the key last applied. apply
 * reads it back, sets appliedAmap and builds the status text in applyInfo. restartApp relaunches
 * the app and ends the current process.
 */
package com.example.motonav

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import java.security.MessageDigest

// 高德 key 的保存 + 通过反射分发给各 SDK
object Keys {
    private const val K_AMAP = "amap"
    private const val PREFS = "keys"

    /**
     * Volatile, so values written by apply are visible to other threads. appliedAmap holds
     * whatever apply last read, including an empty key.
     */
    @Volatile
    var appliedAmap: String = ""
        private set
    @Volatile
    var applyInfo: String = ""
        private set

    private fun prefs(c: Context) =
        c.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    // 仅用户手填的高德 key
    fun userAmap(c: Context): String =
        prefs(c).getString(K_AMAP, "")?.trim().orEmpty()

    /**
     * Currently just the user key. hasAmap and allFilled both depend on it.
     */
    fun amap(c: Context): String =
        userAmap(c)

    fun hasAmap(c: Context) = amap(c).isNotEmpty()
    fun allFilled(c: Context) = hasAmap(c)

    // 显示用脱敏：只露前4后4
    fun mask(k: String): String =
        when {
            k.isEmpty() -> "没填"
            k.length <= 10 -> "已填"
            else -> "已填 ${k.take(4)}…${k.takeLast(4)}"
        }

    // 保存输入框内容。返回值 = 高德 key 是否与已生效的不同
    fun save(c: Context, amapKey: String): Boolean {
        prefs(c).edit()
            .putString(K_AMAP, amapKey.trim())
            .remove("tdt")
            .apply()
        // SharedPreferences apply updates the in-memory values at once, so this read already sees
        // the new key. If apply was never called, any non-empty key returns true.
        return amap(c) != appliedAmap
    }

    // 把本地保存的高德 key 注入各 SDK，并记录结果到 applyInfo
    fun apply(c: Context) {
        // 清掉旧的 tdt 项
        prefs(c).edit().remove("tdt").apply()
        val ctx = c.applicationContext
        val k = amap(ctx)
        // This is set before the empty check, so an empty key is recorded too.
        appliedAmap = k
        if (k.isEmpty()) {
            applyInfo = "高德 key 没填"
            return
        }
        val ok = ArrayList<String>()
        val bad = ArrayList<String>()
        // Each SDK step runs on its own. Any Throwable, such as ClassNotFoundException or
        // InvocationTargetException, is logged with its simple class name, and the next step still
        // runs.
        fun call(name: String, block: () -> Unit) {
            try {
                block(); ok.add(name)
            } catch (t: Throwable) {
                bad.add("$name(${t.javaClass.simpleName})")
            }
        }
        // 地图
        call("地图") {
            Class.forName("com.amap.api.maps.MapsInitializer")
                .getMethod("setApiKey", String::class.java)
                .invoke(null, k)
        }
        // 定位
        call("定位") {
            Class.forName("com.amap.api.location.AMapLocationClient")
                .getMethod("setApiKey", String::class.java)
                .invoke(null, k)
        }
        // 搜索（ServiceSettings 是单例，需 getInstance 再 setApiKey）
        call("搜索") {
            val cls = Class.forName("com.amap.api.services.core.ServiceSettings")
            val inst = cls.getMethod("getInstance").invoke(null)
            cls.getMethod("setApiKey", String::class.java).invoke(inst, k)
        }
        // 导航
        call("导航") {
            // The navigation setter also takes a Context, so it gets the application context.
            Class.forName("com.amap.api.navi.AMapNavi")
                .getMethod("setApiKey", Context::class.java, String::class.java)
                .invoke(null, ctx, k)
        }
        // If only map and location succeed, the text lists those two joined by "、" followed by the
        // failures. With no successes the list reads "无".
        applyInfo = "高德 key ${mask(k)}，已交给：${ok.joinToString("、").ifEmpty { "无" }}" +
            if (bad.isNotEmpty()) "；没成功：${bad.joinToString("、")}" else ""
    }

    // 应用签名证书的 SHA1 指纹
    fun signSha1(c: Context): String {
        return try {
            val pm = c.packageManager
            // API 28+ reads signingInfo, older versions read the deprecated signatures. Both hash
            // only the first signer, and null bytes return early from inside the try.
            val sigBytes = if (Build.VERSION.SDK_INT >= 28) {
                val info = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                info.signingInfo?.apkContentsSigners?.firstOrNull()?.toByteArray()
            } else {
                @Suppress("DEPRECATION")
                val info = pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                info.signatures?.firstOrNull()?.toByteArray()
            } ?: return "读不到"
            // Each digest byte becomes two uppercase hex digits joined by colons, so 20 bytes give
            // 59 characters.
            MessageDigest.getInstance("SHA1").digest(sigBytes)
                .joinToString(":") { "%02X".format(it) }
        } catch (e: Exception) {
            "读不到（${e.message}）"
        }
    }

    fun restartApp(a: Activity) {
        // Without a launch intent the method does nothing.
        val intent = a.packageManager.getLaunchIntentForPackage(a.packageName) ?: return
        a.startActivity(Intent.makeRestartActivityTask(intent.component))
        // The process exits right after queuing the restart task, so the relaunched activity
        // starts in a fresh process.
        Runtime.getRuntime().exit(0)
    }
}
