/*
 * Shows incoming calls on the round screen and answers them when the screen asks. start registers
 * a PHONE_STATE receiver once. A ringing state calls show, which looks up the contact name and
 * sends a rendered name image plus the call button through BleLink. Any other state calls hide,
 * which clears both. ringing and lastNum stop repeated broadcasts for the same call from
 * resending. onScreenTouch routes screen events: "A" answers through TelecomManager on the main
 * thread, "P" stores coordinates, and "W" calls Weather.request. lastInfo and lastTouch hold
 * status text for the UI.
 */
package com.example.motonav

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.ContactsContract
import android.telecom.TelecomManager
import android.telephony.TelephonyManager

// 圆屏来电显示 + 接听。
//
// 来电号码/接听动作这些都是手机原生 API，圆屏自己拿不到，必须 Android 告诉它。
// 所以 Android 监听到来电 → 查通讯录名字，渲染成图下传圆屏；
// 圆屏要求接听时发触摸事件 "A" → Android 调系统 TelecomManager 真接电话。
//
// 来电显示开关（call_show）：关了就不显示、不下传来电。
object CallWatcher {

    /**
     * Set only by start; stop, answer and lookupName do nothing until it exists.
     */
    private var ctx: Context? = null
    private var receiver: BroadcastReceiver? = null
    /**
     * True from show until hide; hide sends nothing while it is false.
     */
    private var ringing = false
    private var lastNum = ""
    private val main = Handler(Looper.getMainLooper())

    private const val PREFS = "motonav"
    private const val KEY_SHOW = "call_show"     // 来电显示开关，默认开

    @Volatile var enabled = true
        private set

    fun load(context: Context) {
        enabled = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean(KEY_SHOW, true)
    }

    fun setEnabled(context: Context, on: Boolean) {
        enabled = on
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean(KEY_SHOW, on).apply()
        // hide sends only if a call is currently shown, so switching off with no call pending
        // produces no traffic.
        if (!on) hide()   // 关了立刻收起圆屏上可能挂着的来电
    }

    @Volatile var lastInfo = "（还没有来电）"
    @Volatile var lastTouch = "（还没按过）"

    // 判断权限全不全，顺便告诉你缺哪个
    private fun granted(c: Context, p: String) =
        c.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    fun permsText(context: Context): String {
        val c = context.applicationContext
        // Only the first missing permission is reported, so the order of these checks decides
        // which message the user sees.
        return when {
            !granted(c, Manifest.permission.READ_PHONE_STATE) -> "没有电话权限，来电显示不能用"
            !granted(c, Manifest.permission.READ_CALL_LOG)    -> "没有通话记录权限：只显示“来电”，看不到号码"
            !granted(c, Manifest.permission.READ_CONTACTS)    -> "没有通讯录权限：只显示号码，不显示名字"
            !granted(c, Manifest.permission.ANSWER_PHONE_CALLS) -> "没有接听电话权限：圆屏上按住接不了电话（把来电显示关掉再打开就会弹授权）"
            else -> "权限齐全"
        }
    }

    /** 注册来电广播监听。需要读电话状态权限；号码名要通话记录/通讯录权限。 */
    fun start(context: Context) {
        val c = context.applicationContext
        ctx = c
        load(c)
        // A non-null receiver means it is already registered, so a repeat start only reloads the
        // switch.
        if (receiver != null) return   // 已经在听了
        // Without READ_PHONE_STATE nothing is registered, and lastInfo explains why.
        if (!granted(c, Manifest.permission.READ_PHONE_STATE)) {
            lastInfo = "没有电话权限"
            return
        }
        val r = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val st = intent.getStringExtra(TelephonyManager.EXTRA_STATE) ?: return
                @Suppress("DEPRECATION")
                val num = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER)
                when (st) {
                    // When disabled, ringing is ignored; any other state still calls hide, which
                    // returns early because ringing was never set.
                    TelephonyManager.EXTRA_STATE_RINGING -> if (enabled) show(num)
                    // 接通、挂断还是没接到，只要不是响铃都收起来
                    else -> hide()
                }
            }
        }
        // API 33+ 注册广播必须说清是"系统的"还是"仅自己的"。
        // 来电广播是系统发的，要 RECEIVER_EXPORTED。
        try {
            val f = IntentFilter("android.intent.action.PHONE_STATE")
            if (Build.VERSION.SDK_INT >= 33)
                c.registerReceiver(r, f, Context.RECEIVER_EXPORTED)
            else
                c.registerReceiver(r, f)
            // receiver is assigned only after registration succeeds, so a failed attempt lets a
            // later start try again.
            receiver = r
            lastInfo = "来电显示已开启（${permsText(c)}）"
        } catch (e: Exception) {
            lastInfo = "来电监听没能开启：${e.message}"
        }
    }

    fun stop() {
        val c = ctx ?: return
        // Unregister errors are swallowed and receiver is cleared regardless, so start can
        // register again afterwards.
        receiver?.let { try { c.unregisterReceiver(it) } catch (_: Exception) {} }
        receiver = null
    }

    /**
     * Keeps only digits and '+', so "+1 (555) 010" becomes "+1555010" and null becomes empty. If
     * the first broadcast has no number, it still shows; a later one carrying "123" differs from
     * the stored "" and refreshes the display.
     */
    private fun show(raw: String?) {
        // 下传两样东西：名字图 和 来电按钮（带号码）。
        val num = raw?.filter { it.isDigit() || it == '+' } ?: ""
        // 已在响铃时，同一号码或没号码的重复广播不再刷新
        if (ringing && (num == lastNum || num.isEmpty())) return
        ringing = true; lastNum = num
        // The contact lookup runs only when there is a number; otherwise name stays null and the
        // image slot is cleared.
        val name = if (num.isNotEmpty()) lookupName(num) else null
        val heroImg = name?.let { TextImage.render(it, 300, 46f, 24f) }
        // Image slot 2 holds the name picture, and a 0x0 empty image is the clear signal also used
        // by hide.
        if (heroImg != null) BleLink.sendImage(2, heroImg.w, heroImg.h, heroImg.data)
        else BleLink.sendImage(2, 0, 0, ByteArray(0))   // 拿不到名字就清掉
        BleLink.send("#i,1,$num")                       // 来电按钮
        lastInfo = "来电：${name ?: "（通讯录里没有）"} ${if (num.isEmpty()) "（没拿到号码）" else num}"
    }

    private fun hide() {
        if (!ringing) return
        ringing = false; lastNum = ""
        BleLink.send("#i,0")                            // 按钮收起
        BleLink.sendImage(2, 0, 0, ByteArray(0))        // 清名字图
    }

    /** 收到圆屏触摸事件 e,a,x,y */
    fun onScreenTouch(p: List<String>) {
        // Index 1 picks the action; a missing or unknown value matches nothing and is ignored. "A"
        // is posted to the main handler, so answer checks ringing at the moment it runs, not when
        // the touch arrived.
        when (p.getOrNull(1)) {
            "A" -> main.post { answer() }
            "P" -> {
                val tx = p.getOrNull(2); val ty = p.getOrNull(3)
                lastTouch = "x=$tx y=$ty"   // 把坐标存着，弹窗里显示
            }
            "W" -> Weather.request()
        }
    }

    private fun answer() {
        val c = ctx ?: return
        if (!ringing) { lastInfo = "圆屏要求接听，但现在没有来电"; return }
        if (!granted(c, Manifest.permission.ANSWER_PHONE_CALLS)) {
            lastInfo = "圆屏要求接听，但没有“接听电话”权限（把来电显示关掉再打开授权）"
            return
        }
        val msg = try {
            // Any exception from the telecom call becomes the lastInfo message instead of
            // propagating.
            val tm = c.getSystemService(Context.TELECOM_SERVICE) as TelecomManager
            @Suppress("DEPRECATION")
            tm.acceptRingingCall()
            "已从圆屏接听"
        } catch (e: Exception) { "圆屏接听失败：${e.message}" }
        lastInfo = msg
    }

    /**
     * Returns null when there is no context, no READ_CONTACTS permission, no matching row, or any
     * query error; otherwise it returns the display name of the first match.
     */
    private fun lookupName(num: String): String? {
        val c = ctx ?: return null
        if (!granted(c, Manifest.permission.READ_CONTACTS)) return null
        return try {
            val uri = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num))
            c.contentResolver.query(uri, arrayOf(ContactsContract.PhoneLookup.DISPLAY_NAME),
                null, null, null)?.use { cur ->
                if (cur.moveToFirst()) cur.getString(0) else null
            }
        } catch (e: Exception) { null }
    }

    /**
     * The same four permissions that permsText checks, in the same order.
     */
    val PERMS = arrayOf(
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.READ_CALL_LOG,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.ANSWER_PHONE_CALLS
    )
}
