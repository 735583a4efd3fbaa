/*
 * The phone's link to the Toooony round screen (圆屏) over Wi-Fi: a WebSocket to
 * ws://IP:8328/nav-link that pairs with the 8-digit code the screen shows, or resumes with the token
 * the screen returned at the last pairing (prefs "toooony_credentials"/"token"). With the WebRTC
 * switch on, the WebSocket also carries ToooonyRtc's signalling and packets go over its data
 * channel once that is open; with it off (the compatible connection) every packet goes over the
 * WebSocket. Inbound packets are handled on the main thread.
 *
 * Packets are JSON objects {type, version: 1, …} in both directions:
 *   phone → screen
 *     pair         {code} or {token}
 *     line         {text, event}                       BleLink's lines
 *     image        {slot, w, h, data}                  data: base64 of TextImage's 1-bit format
 *     bulk         {channel, id, index, count, size, data}   one base64 chunk of a bulk payload
 *     bulk-cancel  {channel}
 *     nav-begin    {source, sessionID, destination, simulation}
 *     nav-end      {source, sessionID, arrived}
 *     nav-route    {source, sessionID, key, points: [[lat, lng], …]}
 *     nav-guidance {source, sessionID, direction, road, turnMeters, remainingMeters,
 *                   remainingSeconds, speedKmh (absent when unknown), goodFix, rerouting, fixTime}
 *     nav-position {source, sessionID, lat, lng, accuracy, speedKmh, bearing, fixTime}
 *     nav-state    {source, sessionID, rerouting, goodFix}
 *     nav-cruise   {sessionID}
 *     audio-chunk  (ToooonySpeech), rtc-offer and rtc-ice {connectionID, …} (ToooonyRtc)
 *   screen → phone
 *     paired       {token, rtc: {iceServers}}          pair-error {message}
 *     line         {text}                              bulk-ack {channel, id, received}
 *     audio-status {audioID, event}                    rtc-answer and rtc-ice (ToooonyRtc)
 * A navigation session belongs to its source ("sdk" or "web"): end from one source leaves the
 * other's session alone.
 */
package com.example.motonav

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

object ToooonyLink {
    private val main = Handler(Looper.getMainLooper())
    private val client = OkHttpClient.Builder().pingInterval(10, TimeUnit.SECONDS).build()
    private lateinit var app: Context
    @Volatile private var socket: WebSocket? = null
    /** Numbers each connection; callbacks of a replaced or dropped one are ignored. */
    @Volatile private var connection = 0
    private var rtc: ToooonyRtc? = null
    @Volatile private var rtcOpen = false
    @Volatile private var paired = false
    @Volatile private var endpoint = ""
    @Volatile private var webrtc = false
    @Volatile private var lastError = ""
    private val sessions = ConcurrentHashMap<String, String>()
    private val sent = AtomicInteger()
    private val received = AtomicInteger()

    @Volatile var status = "未连接 Toooony"
        private set
    val isConnected: Boolean get() = paired

    fun initialize(app: Context) { this.app = app.applicationContext }

    private fun credentials() = app.getSharedPreferences("toooony_credentials", Context.MODE_PRIVATE)

    /** Starts pairing in the background; refused input throws with the message to show. */
    fun connect(endpoint: String, pairing: String, webrtc: Boolean) {
        val token = credentials().getString("token", "").orEmpty()
        require(pairing.matches(Regex("[0-9]{8}")) || (pairing.isEmpty() && token.isNotBlank())) {
            if (pairing.isEmpty()) "没有已保存的配对，请输入表盘配对码" else "请输入完整的 8 位配对码"
        }
        val request = try { Request.Builder().url(endpoint).build() } catch (e: IllegalArgumentException) {
            throw IllegalArgumentException("设备地址无效：$endpoint")
        }
        disconnect()
        this.endpoint = endpoint; this.webrtc = webrtc; lastError = ""
        val hello = packet("pair").put(if (pairing.isEmpty()) "token" else "code", pairing.ifEmpty { token })
        status = "正在连接 ${request.url.host}…"
        // The id is taken before the socket exists: on a fast network it can open at once.
        val id = ++connection
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                if (id != connection) return
                status = "已连接，正在配对…"
                webSocket.send(hello.toString())
            }
            override fun onMessage(webSocket: WebSocket, text: String) {
                val data = runCatching { JSONObject(text) }.getOrNull() ?: return
                received.incrementAndGet()
                main.post { if (id == connection) handle(data) }
            }
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
                main.post { if (id == connection) lost(reason.ifBlank { "圆屏已断开连接" }) }
            }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                main.post { if (id == connection) lost("连接失败：${t.message ?: t.javaClass.simpleName}") }
            }
        })
    }

    private fun lost(reason: String) {
        lastError = reason
        drop()
        if (!status.startsWith("配对失败")) status = reason
    }

    private fun drop() {
        connection++
        socket = null; paired = false; rtcOpen = false
        rtc?.close(); rtc = null
        BleLink.onLinkDown()
    }

    private fun handle(data: JSONObject) {
        when (data.optString("type")) {
            "paired" -> {
                data.optString("token").takeIf { it.isNotBlank() }?.let { credentials().edit().putString("token", it).apply() }
                paired = true
                status = "已配对，圆屏已连接（兼容连接）"
                if (webrtc) startRtc(data.optJSONObject("rtc") ?: JSONObject())
                BleLink.onLinkUp()
            }
            "pair-error" -> {
                status = "配对失败：" + data.optString("message", "配对码错误或已过期")
                socket?.close(1000, null); lastError = status; drop()
            }
            "line" -> BleLink.onLine(data.optString("text"))
            "bulk-ack" -> BleLink.onBulkAck(data.optInt("channel"), data.optInt("id"), data.optInt("received"))
            "audio-status" -> ToooonySpeech.acknowledge(data.optString("audioID"), data.optString("event"))
            "rtc-answer", "rtc-ice" -> rtc?.receive(data)
        }
    }

    /**
     * org.webrtc needs its Android native library; where it cannot load, the link stays on the
     * compatible connection.
     */
    private fun startRtc(config: JSONObject) {
        rtc = try {
            ToooonyRtc(app, signal = { socket?.send(it.toString()) },
                state = { text, open -> rtcOpen = open; status = text },
                message = { handle(it) })
        } catch (t: Throwable) {
            lastError = "WebRTC 不可用：${t.message ?: t.javaClass.simpleName}"
            status = "已配对，圆屏已连接（WebRTC 不可用，使用兼容连接）"
            null
        }
        rtc?.start(config)
    }

    private fun packet(type: String) = JSONObject().put("type", type).put("version", 1)

    /** Sends one packet once paired: over the data channel when it is open, else the WebSocket. */
    internal fun send(type: String, body: JSONObject = JSONObject()): Boolean {
        if (!paired) return false
        val packet = body.put("type", type).put("version", 1)
        val ok = (rtcOpen && rtc?.send(packet) == true) || socket?.send(packet.toString()) == true
        if (ok) sent.incrementAndGet()
        return ok
    }

    fun disconnect() {
        val current = socket
        if (current != null || paired) status = "已断开 Toooony"
        drop()
        current?.close(1000, "disconnect")
    }

    fun forgetPairing() {
        credentials().edit().remove("token").apply()
        status = "已忘记保存的配对"
    }

    fun diagnostics(): String = listOf(
        "地址：${endpoint.ifBlank { "未设置" }}",
        "连接方式：" + if (rtcOpen) "WebRTC 数据通道" else if (webrtc) "WebRTC（未打开，兼容连接）" else "兼容连接",
        "配对：" + if (paired) "已配对" else "未配对",
        "已发送 ${sent.get()} 包，已接收 ${received.get()} 包",
        "导航会话：" + sessions.keys.sorted().joinToString().ifEmpty { "无" },
        "最近错误：" + lastError.ifBlank { "无" }
    ).joinToString("\n")

    private fun session(source: String) = sessions[source].orEmpty()

    fun begin(source: String, destination: String, simulation: Boolean) {
        val id = UUID.randomUUID().toString()
        sessions[source] = id
        send("nav-begin", JSONObject().put("source", source).put("sessionID", id)
            .put("destination", destination).put("simulation", simulation))
    }

    fun end(source: String, arrived: Boolean) {
        val id = sessions.remove(source) ?: return
        send("nav-end", JSONObject().put("source", source).put("sessionID", id).put("arrived", arrived))
    }

    fun route(source: String, key: String, points: List<DoubleArray>) {
        val list = JSONArray()
        points.forEach { list.put(JSONArray().put(it[0]).put(it[1])) }
        send("nav-route", JSONObject().put("source", source).put("sessionID", session(source))
            .put("key", key).put("points", list))
    }

    fun guidance(
        source: String, direction: String, road: String, turnMeters: Int, remainingMeters: Int,
        remainingSeconds: Int, speedKmh: Int?, goodFix: Boolean, rerouting: Boolean, fixTime: Long = 0L
    ) {
        send("nav-guidance", JSONObject().put("source", source).put("sessionID", session(source))
            .put("direction", direction).put("road", road).put("turnMeters", turnMeters)
            .put("remainingMeters", remainingMeters).put("remainingSeconds", remainingSeconds)
            .put("speedKmh", speedKmh).put("goodFix", goodFix).put("rerouting", rerouting)
            .put("fixTime", fixTime))
    }

    fun position(source: String, lat: Double, lng: Double, accuracy: Double, speedKmh: Int, bearing: Float, fixTime: Long) {
        send("nav-position", JSONObject().put("source", source).put("sessionID", session(source))
            .put("lat", lat).put("lng", lng).put("accuracy", if (accuracy.isFinite()) accuracy else -1.0)
            .put("speedKmh", speedKmh).put("bearing", bearing.toDouble()).put("fixTime", fixTime))
    }

    fun state(source: String, rerouting: Boolean, goodFix: Boolean) {
        send("nav-state", JSONObject().put("source", source).put("sessionID", session(source))
            .put("rerouting", rerouting).put("goodFix", goodFix))
    }

    fun cruise() { send("nav-cruise", JSONObject().put("sessionID", session("sdk"))) }

    fun navigationSpeech(text: String) {
        if (!paired) return
        val session = sessions.values.firstOrNull().orEmpty()
        main.post { ToooonySpeech.speak(app, session, text) { send(it.getString("type"), it) } }
    }
}
