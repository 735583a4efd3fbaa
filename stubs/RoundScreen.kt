/*
 * Stand-in for the Toooony round screen (圆屏), a device that is not rebuilt here. It serves
 * ws://HOST:PORT/nav-link (system properties toooony.host, default 127.0.0.1, and toooony.port,
 * default 8328), prints a fresh 8-digit pairing code and the pairing QR JSON, pairs by that code or
 * by a token it issued, and prints each packet it receives on one line: lines as text, images as
 * slot and size, bulk payloads and speech once complete. On pairing it announces U,1, and it answers
 * #CAP with CAP,BLD,1, CAP,COVER,1 and CAP,CROSS,1; it acknowledges bulk chunks and reports speech
 * as played. Each line typed on its input (such as e,W,0,0) goes to the phone as a screen line.
 * The packets are the ones listed at the top of ToooonyLink.
 */
package stubs

import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.java_websocket.WebSocket
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

class RoundScreen(host: String = "127.0.0.1", port: Int = 8328, private val out: (String) -> Unit = ::println) :
    WebSocketServer(InetSocketAddress(host, port)) {
    val code = (10_000_000 + (Math.random() * 90_000_000).toInt()).toString()
    private val expiresAt = System.currentTimeMillis() + 30 * 60_000L
    private val tokens = mutableSetOf<String>()
    private val started = CountDownLatch(1)
    /** Everything printed, for whoever drives the stand-in from code. */
    val printed = CopyOnWriteArrayList<String>()

    private class Peer { var paired = false; val parts = HashMap<String, Array<ByteArray?>>() }

    init { isReuseAddr = true }

    private fun print(text: String) { printed += text; out(text) }

    fun awaitStart(): RoundScreen { start(); check(started.await(10, TimeUnit.SECONDS)); return this }

    override fun onStart() {
        print("圆屏 stand-in 监听 ws://${address.hostString}:$port/nav-link")
        print("配对码 $code")
        print(JSONObject().put("type", "toooony-pair").put("version", 1).put("ip", address.hostString)
            .put("code", code).put("expiresAt", expiresAt).toString())
        started.countDown()
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (handshake.resourceDescriptor != "/nav-link") conn.close(1008, "unknown path")
        else conn.setAttachment(Peer())
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) { print("closed") }

    override fun onError(conn: WebSocket?, ex: Exception) { print("error ${ex.message}") }

    private fun packet(type: String) = JSONObject().put("type", type).put("version", 1)

    /** Sends one screen line to every paired phone. */
    fun sendLine(text: String) {
        connections.filter { it.getAttachment<Peer>()?.paired == true }
            .forEach { it.send(packet("line").put("text", text).toString()) }
    }

    override fun onMessage(conn: WebSocket, message: String) {
        val peer = conn.getAttachment<Peer>() ?: return
        val p = runCatching { JSONObject(message) }.getOrNull() ?: return
        val type = p.optString("type")
        if (!peer.paired) {
            val token = p.optString("token")
            val ok = type == "pair" && ((p.optString("code") == code && System.currentTimeMillis() < expiresAt) || token in tokens)
            if (!ok) {
                print("pair refused")
                conn.send(packet("pair-error").put("message", "配对码错误或已过期").toString())
                conn.close(1000, "pair refused"); return
            }
            val issued = token.ifEmpty { UUID.randomUUID().toString() }
            tokens += issued; peer.paired = true
            print("paired " + if (token.isEmpty()) "by code" else "by token")
            conn.send(packet("paired").put("token", issued).put("rtc", JSONObject()).toString())
            conn.send(packet("line").put("text", "U,1").toString())
            return
        }
        when (type) {
            "line" -> {
                val text = p.getString("text")
                print("line $text")
                if (text == "#CAP") listOf("CAP,BLD,1", "CAP,COVER,1", "CAP,CROSS,1")
                    .forEach { conn.send(packet("line").put("text", it).toString()) }
            }
            "image" -> print("image slot=${p.getInt("slot")} ${p.getInt("w")}x${p.getInt("h")}")
            "bulk" -> {
                val key = "bulk ${p.getInt("channel")}"
                val parts = collect(peer, "$key ${p.getInt("id")}", p.getInt("index"), p.getInt("count"), p.getString("data"))
                conn.send(packet("bulk-ack").put("channel", p.getInt("channel")).put("id", p.getInt("id"))
                    .put("received", parts.sumOf { it?.size ?: 0 }).toString())
                if (parts.all { it != null }) {
                    peer.parts.remove("$key ${p.getInt("id")}")
                    print("bulk channel=${p.getInt("channel")} id=${p.getInt("id")} bytes=${parts.sumOf { it!!.size }}")
                }
            }
            "bulk-cancel" -> {
                peer.parts.keys.removeIf { it.startsWith("bulk ${p.getInt("channel")} ") }
                print("bulk-cancel channel=${p.getInt("channel")}")
            }
            "audio-chunk" -> {
                val id = p.getString("audioID")
                val parts = collect(peer, "audio $id", p.getInt("chunkIndex"), p.getInt("chunkCount"), p.getString("data"))
                if (parts.all { it != null }) {
                    peer.parts.remove("audio $id")
                    print("audio $id bytes=${parts.sumOf { it!!.size }}")
                    for (event in listOf("playing", "ended"))
                        conn.send(packet("audio-status").put("audioID", id).put("event", event).toString())
                }
            }
            else -> {
                p.remove("type"); p.remove("version")
                print("$type $p")
            }
        }
    }

    private fun collect(peer: Peer, key: String, index: Int, count: Int, data: String): Array<ByteArray?> {
        val parts = peer.parts.getOrPut(key) { arrayOfNulls(count) }
        parts[index] = Base64.getDecoder().decode(data)
        return parts
    }
}

fun main() {
    val screen = RoundScreen(System.getProperty("toooony.host", "127.0.0.1"),
        System.getProperty("toooony.port", "8328").toInt()).awaitStart()
    generateSequence(::readLine).forEach { if (it.isNotBlank()) screen.sendLine(it.trim()) }
    screen.stop()
}
