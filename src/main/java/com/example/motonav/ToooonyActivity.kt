/*
 * Builds the Toooony pairing screen in code, then starts and watches a link through ToooonyLink.
 * The user connects in one of two ways: scanning a pairing QR code, or typing a device address and
 * an 8-digit code. Both paths go through connectEnteredCode and connectPairing. connectPairing
 * starts the link and ToooonyConnectionService, and saves the endpoint and WebRTC choice to the
 * "toooony_link" preferences. While the screen is resumed, a 500 ms main-thread loop mirrors
 * ToooonyLink.status and the diagnostics into the views. It also returns to MainActivity once a
 * connection this screen asked for is up. The scanner reaches the views built in onCreate only
 * through the fillPairing and connectScanned callbacks.
 */
package com.example.motonav

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.DigitsKeyListener
import android.view.Gravity
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.activity.ComponentActivity

import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

import java.net.URI

import org.json.JSONObject

class ToooonyActivity : ComponentActivity() {
    private lateinit var statusLabel: TextView
    private lateinit var diagnostics: TextView
    /**
     * Set true by connectPairing and cleared by disconnect, forget, or the navigation itself, so
     * only a connection started from here sends the user home. It is saved in onSaveInstanceState
     * so the choice survives recreation.
     */
    private var returnHomeOnConnection = false
    /**
     * Both callbacks stay null until onCreate assigns them, which is why the scan result invokes
     * them with ?.
     */
    private var fillPairing: ((String, String) -> Unit)? = null
    private var connectScanned: (() -> Unit)? = null

    /**
     * Registered as a field initializer because an activity must register result launchers before
     * it is started. A null result means the scan was cancelled and is dropped silently.
     */
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        val contents = result.contents ?: return@registerForActivityResult
        // Every failed require throws IllegalArgumentException and every missing or mistyped key
        // throws from JSONObject. All of these land in the same catch and show one "invalid or
        // expired" dialog.
        try {
            // The payload is capped at 512 characters before it is parsed.
            require(contents.length <= 512)
            val json = JSONObject(contents)
            require(json.getString("type") == "toooony-pair" && json.getInt("version") == 1)
            val ip = json.getString("ip")
            val code = json.getString("code")
            // The IP must pass ToooonyEndpoint.isLocal and must also not start with "127.",
            // because that range points back at the phone.
            require(ToooonyEndpoint.isLocal(ip) && !ip.startsWith("127."))
            require(code.matches(Regex("[0-9]{8}")))
            val expires = json.getLong("expiresAt")
            val now = System.currentTimeMillis()
            // The expiry must lie from 1 ms to 2,100,000 ms (35 minutes) past this phone's clock.
            // For example, expiresAt = now + 60,000 passes, while now − 1 or now + 2,200,000
            // fails. Clock skew between the devices can therefore reject a fresh code.
            require(expires - now in 1..2_100_000L)
            // The fields are filled first so that connectScanned reads the scanned IP and code
            // from the views.
            fillPairing?.invoke(ip, code)
            connectScanned?.invoke()
        } catch (_: Exception) {
            AlertDialog.Builder(this)
                .setMessage("二维码无效或已过期，请扫描设备当前显示的配对二维码，并检查两端时间。")
                .setPositiveButton("返回", null)
                .show()
        }
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Reschedules itself every 500 ms from onResume until onPause removes it. The early return
     * after finish() stops the rescheduling.
     */
    private val refresh = object : Runnable {
        override fun run() {
            if (returnHomeOnConnection && ToooonyLink.isConnected) {
                returnHomeOnConnection = false
                startActivity(Intent(this@ToooonyActivity, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                    .putExtra("toooony_show_home", true))
                finish(); return
            }
            // Text is only set when it differs, so an unchanged status is not re-applied on every
            // tick.
            if (statusLabel.text.toString() != ToooonyLink.status) statusLabel.text = ToooonyLink.status
            // The diagnostics text is only rebuilt while the panel is expanded.
            if (diagnostics.visibility == View.VISIBLE) {
                diagnostics.text = ToooonyLink.diagnostics() + "\n语音：" + ToooonySpeech.status
            }
            handler.postDelayed(this, 500)
        }
    }

    /**
     * Converts dp to pixels, rounded to nearest. For example, 3 dp at density 2.625 gives 7.875 +
     * 0.5 = 8.375, which truncates to 8 px.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density + 0.5f).toInt()
    private fun label(text: String, size: Float, gold: Boolean = false) = TextView(this).apply {
        this.text = text; textSize = size; setTextColor(if (gold) 0xffffe58a.toInt() else 0xffbdb5a4.toInt())
        setLineSpacing(dp(3).toFloat(), 1f)
    }

    private fun surface(color: Int, radius: Int = 20) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radius).toFloat(); setStroke(dp(1), 0xff393121.toInt())
    }

    private fun button(text: String, gold: Boolean = false, action: () -> Unit) = Button(this).apply {
        this.text = text; textSize = 18f; isAllCaps = false
        typeface = Typeface.DEFAULT_BOLD
        setTextColor(if (gold) 0xff211b0d.toInt() else 0xfff3f0e8.toInt())
        // Clearing the tint stops the theme from recolouring the gradient background set next.
        backgroundTintList = null
        background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            if (gold) intArrayOf(0xffffe58a.toInt(), 0xfff2c477.toInt())
            else intArrayOf(0xff3c3c3c.toInt(), 0xff282828.toInt())).apply { cornerRadius = dp(18).toFloat() }
        // -1 is MATCH_PARENT, so every button spans the card width at a fixed 56 dp height.
        layoutParams = LinearLayout.LayoutParams(-1, dp(56)).apply { topMargin = dp(12) }
        setOnClickListener { action() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Return home once a connection is made, unless already connected when the page opened.
        returnHomeOnConnection = savedInstanceState?.getBoolean("return_home_on_connection", false)
            ?: !ToooonyLink.isConnected
        window.statusBarColor = 0xff0d0c0a.toInt(); window.navigationBarColor = 0xff0d0c0a.toInt()
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(24), dp(20), dp(28)); setBackgroundColor(0xff0d0c0a.toInt()) }
        val scroll = ScrollView(this).apply { isFillViewport = true; addView(root) }
        setContentView(scroll)

        root.addView(label("连接 Toooony", 28f, true).apply { gravity = Gravity.CENTER; typeface = Typeface.DEFAULT_BOLD })
        root.addView(label("手机连接设备热点或同一 Wi-Fi\n配对后即可开始导航", 15f).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, dp(20)) })

        val prefs = getSharedPreferences("toooony_link", MODE_PRIVATE)
        val input = card(root)
        // A saved loopback endpoint is discarded, so the field starts empty instead.
        val saved = prefs.getString("endpoint", "").orEmpty().let { if (ToooonyEndpoint.isLoopback(it)) "" else it }
        fun simpleIp(value: String): String? = runCatching {
            val uri = URI(ToooonyEndpoint.normalize(value))
            val host = uri.host
            if (uri.scheme == "ws" && uri.port == ToooonyEndpoint.PORT && uri.path == ToooonyEndpoint.PATH &&
                host != null && host.matches(Regex("[0-9]+(\\.[0-9]+){3}"))) host
            else null
        }.getOrNull()
        // An empty saved value starts in IP mode. A saved address that simpleIp cannot reduce
        // forces full-address mode so its custom parts are not lost.
        var fullMode = saved.isNotEmpty() && simpleIp(saved) == null
        val endpoint = field(input, "设备 IP", "例如 10.31.0.221")
        if (!fullMode) {
            // Restricts the field to digits and dots.
            endpoint.keyListener = DigitsKeyListener.getInstance("0123456789.")
            endpoint.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
        }
        endpoint.setText(simpleIp(saved) ?: saved)
        input.addView(label("填写圆屏配对码下方的 IP，只需数字和点", 12f).apply { setPadding(0, dp(6), 0, 0) })
        // The real listener is attached below because it must update this same button's text.
        val mode = button("使用完整地址（高级）") {}
        mode.text = if (fullMode) "改用 IP 输入" else "使用完整地址（高级）"
        mode.setOnClickListener {
            val value = endpoint.text.toString()
            // Returning to IP mode is refused with a field error when the current address carries
            // anything simpleIp would drop.
            if (fullMode) {
                val ip = simpleIp(value) ?: run {
                    endpoint.error = "此地址含自定义配置，请保留完整地址模式"
                    return@setOnClickListener
                }
                endpoint.keyListener = DigitsKeyListener.getInstance("0123456789.")
                endpoint.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
                endpoint.setText(ip)
            } else {
                endpoint.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
                // Expands the typed IP to its normalized full address. If normalize throws, the
                // raw text is kept.
                endpoint.setText(runCatching { ToooonyEndpoint.normalize(value) }.getOrDefault(value))
            }
            fullMode = !fullMode
            mode.text = if (fullMode) "改用 IP 输入" else "使用完整地址（高级）"
        }
        input.addView(mode)
        val webrtc = Switch(this).apply { text = "WebRTC 直连"; textSize = 16f; setTextColor(0xfff8f2e5.toInt())
            isChecked = prefs.getBoolean("webrtc", true); minHeight = dp(56) }
        input.addView(webrtc, LinearLayout.LayoutParams(-1, -2))
        val code = field(input, "表盘配对码", "输入表盘上的 8 位数字", true)
        // A scanned code always forces IP mode with WebRTC on, overriding whatever the user had
        // set.
        fillPairing = { ip, pairing ->
            fullMode = false
            endpoint.keyListener = DigitsKeyListener.getInstance("0123456789.")
            endpoint.setRawInputType(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL)
            endpoint.setText(ip); code.setText(pairing); endpoint.error = null; code.error = null
            mode.text = "使用完整地址（高级）"; webrtc.isChecked = true
        }
        connectScanned = { connectEnteredCode(code, endpoint, webrtc, prefs) }
        // Declared lateinit because the TextWatcher below refers to the button. The watcher is
        // only added after the button is assigned.
        lateinit var pair: Button
        fun submitCode() = connectEnteredCode(code, endpoint, webrtc, prefs)
        pair = button("扫码配对") {
            // A blank code field launches the QR scanner with ToooonyScanActivity, QR only.
            // Otherwise the typed code is validated and used to connect.
            if (code.text.toString().isBlank()) scanner.launch(
                ScanOptions().setCaptureActivity(ToooonyScanActivity::class.java)
                    .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    .setPrompt("扫描 Toooony 设备上的配对二维码")
                    .setBeepEnabled(false).setOrientationLocked(true))
            else submitCode()
        }
        // The TextWatcher swaps the button label between scan and connect and clears any stale
        // code error on every edit.
        code.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun onTextChanged(s: CharSequence?, a: Int, b: Int, c: Int) = Unit
            override fun afterTextChanged(s: Editable?) {
                // An empty field offers scanning; any entered code switches to a direct connect.
                pair.text = if (s.isNullOrBlank()) "扫码配对" else "连接表盘"
                code.error = null
            }
        })
        input.addView(label("扫码配对，或输入 8 位配对码后连接", 13f).apply { setPadding(0, dp(8), 0, 0) })
        input.addView(pair)

        val status = card(root)
        status.addView(label("连接状态", 15f, true))
        statusLabel = label(ToooonyLink.status, 17f, false).apply { setTextColor(0xfff8f2e5.toInt()); setPadding(0, dp(10), 0, dp(4)); accessibilityLiveRegion = View.ACCESSIBILITY_LIVE_REGION_POLITE }
        status.addView(statusLabel)
        // The saved token only decides whether the restore option appears. That option calls
        // connectPairing with an empty pairing string, skipping the 8-digit check.
        val stored = getSharedPreferences("toooony_credentials", MODE_PRIVATE).getString("token", "").orEmpty()
        if (stored.isNotBlank()) {
            val reconnect = label("恢复已保存的配对", 14f, true).apply {
                minHeight = dp(44); gravity = Gravity.CENTER_VERTICAL
                setOnClickListener { connectPairing(endpoint, code, webrtc, prefs, "") }
            }
            status.addView(reconnect)
        }
        diagnostics = label("", 13f).apply { visibility = View.GONE; setPadding(0, dp(12), 0, 0) }
        lateinit var details: TextView
        details = label("查看连接诊断 ▾", 14f, true).apply {
            minHeight = dp(48); gravity = Gravity.CENTER_VERTICAL
            setOnClickListener {
                val show = diagnostics.visibility != View.VISIBLE
                diagnostics.visibility = if (show) View.VISIBLE else View.GONE
                text = if (show) "收起连接诊断 ▴" else "查看连接诊断 ▾"
                if (show) diagnostics.text = ToooonyLink.diagnostics() + "\n语音：" + ToooonySpeech.status
            }
        }
        status.addView(details); status.addView(diagnostics)
        // Clearing the flag first stops the refresh loop from navigating away if a connection
        // appears later.
        status.addView(button("断开连接") { returnHomeOnConnection = false; stopService(Intent(this@ToooonyActivity, ToooonyConnectionService::class.java)); ToooonyLink.disconnect(); statusLabel.text = ToooonyLink.status })
        status.addView(button("忘记已保存的配对") {
            returnHomeOnConnection = false
            stopService(Intent(this@ToooonyActivity, ToooonyConnectionService::class.java))
            ToooonyLink.disconnect(); ToooonyLink.forgetPairing(); statusLabel.text = ToooonyLink.status
        })

        root.addView(label("连接说明", 16f, true).apply { setPadding(dp(4), dp(4), 0, dp(8)) })
        root.addView(label("地址请填写设备热点或局域网 IP；127.0.0.1 指向手机自身。在线算路需要可用互联网。地图 Key 在首页配置。\n旧版接收端可关闭 WebRTC 使用兼容连接。", 14f).apply { setPadding(dp(4), 0, dp(4), dp(8)) })
        root.addView(button("返回 ToooonyNav") { finish() })
    }

    /**
     * Each card is appended to root as it is created, so the call order in onCreate sets the
     * on-screen order.
     */
    private fun card(root: LinearLayout) = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL; setPadding(dp(18), dp(18), dp(18), dp(18)); background = surface(0xff1b1812.toInt(), 0)
        layoutParams = LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(14) }
    }.also(root::addView)

    /**
     * Adds a title label and then the EditText to the given card. numeric picks a number keyboard;
     * otherwise the field gets URI text input.
     */
    private fun field(root: LinearLayout, title: String, hint: String, numeric: Boolean = false): EditText {
        root.addView(label(title, 15f, true).apply { setPadding(0, 0, 0, dp(8)) })
        return EditText(this).apply {
            this.hint = hint; textSize = 17f; setTextColor(0xffffffff.toInt()); setHintTextColor(0xff918a7b.toInt())
            inputType = if (numeric) InputType.TYPE_CLASS_NUMBER else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setPadding(dp(12), dp(12), dp(12), dp(12)); minHeight = dp(54); background = surface(0xff0d0c0a.toInt(), 12)
            root.addView(this, LinearLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * The steps run in order: normalize, connect, arm the return-home flag, start the foreground
     * service, persist, hide the keyboard. If normalize or connect throws, nothing is started or
     * saved, and the exception message (or a fallback) is shown. The status label is refreshed on
     * both outcomes.
     */
    private fun connectPairing(endpoint: EditText, code: EditText, webrtc: Switch, prefs: android.content.SharedPreferences, pairing: String) {
        endpoint.error = null; code.error = null
        val value = endpoint.text.toString()
        try {
            val normalized = ToooonyEndpoint.normalize(value)
            ToooonyLink.connect(normalized, pairing, webrtc.isChecked)
            returnHomeOnConnection = true
            startForegroundService(Intent(this, ToooonyConnectionService::class.java))
            prefs.edit().putBoolean("webrtc", webrtc.isChecked).putString("endpoint", normalized).apply()
            currentFocus?.let { (getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(it.windowToken, 0) }
        } catch (error: Exception) {
            AlertDialog.Builder(this).setMessage(error.message ?: "连接失败，请检查输入。")
                .setPositiveButton("返回修改", null).show()
        }
        statusLabel.text = ToooonyLink.status
    }

    /**
     * Trims the text and requires exactly eight digits. For example, " 12345678 " passes, while
     * "1234567" or "12a45678" sets the field error and focuses the field.
     */
    private fun connectEnteredCode(code: EditText, endpoint: EditText, webrtc: Switch, prefs: android.content.SharedPreferences) {
        val pairing = code.text.toString().trim()
        if (!pairing.matches(Regex("[0-9]{8}"))) {
            code.error = "请输入完整的 8 位配对码"; code.requestFocus(); return
        }
        connectPairing(endpoint, code, webrtc, prefs, pairing)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putBoolean("return_home_on_connection", returnHomeOnConnection)
        super.onSaveInstanceState(outState)
    }
    /**
     * The refresh loop runs only while the screen is resumed. Removing it in onPause keeps a later
     * resume from posting a second copy.
     */
    override fun onResume() { super.onResume(); handler.post(refresh) }
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }
}
