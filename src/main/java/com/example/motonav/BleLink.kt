/*
 * The round screen's line protocol (圆屏行协议). The name is older than this build: there is no
 * Bluetooth, and everything travels over ToooonyLink. Lines go as "line" packets, slot images as
 * "image" packets in TextImage's format (0×0 clears the slot), and large payloads (channel 5 the
 * junction image, 6 the cover) as "bulk" chunks of CHUNK bytes, at most WINDOW chunks ahead of the
 * screen's bulk-ack; a newer payload or cancelBulk on a channel drops what is left of the older one.
 * Lines from the screen arrive through onLine:
 *   U,1 and CAP,BLD,1            the screen is ready (BleSession.confirms); the phone sends #TIME
 *   CAP,COVER,1 and CAP,CROSS,1  cover and junction images accepted (MediaBitmapCapabilities)
 *   Z,<action>[,<touch>]          music control, to MusicBridge.onScreenEvent
 *   e,<a>,<x>,<y>                 touches (answer a call, weather, …), to CallWatcher.onScreenTouch
 * Callers use it from any thread.
 */
package com.example.motonav

import android.util.Base64
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import org.json.JSONObject

object BleLink {
    private const val CHUNK = 8 * 1024
    private const val WINDOW = 4
    private val caps = MediaBitmapCapabilities()
    private val bulkWorker = Executors.newSingleThreadExecutor { Thread(it, "screen-bulk").apply { isDaemon = true } }
    private val transfers = ConcurrentHashMap<Int, Transfer>()
    private val lock = Object()
    @Volatile private var ready = false
    @Volatile private var capabilityRequested = false

    /** One bulk payload; acked is the byte count the screen has confirmed. */
    private class Transfer(val channel: Int, val id: Int, val bytes: ByteArray) {
        @Volatile var acked = 0
        @Volatile var cancelled = false
    }

    /** A line for the home screen about the link or the background service. */
    @Volatile var status = ""
        private set
    /** The screen confirmed it takes map squares (CAP,BLD,1). */
    @Volatile var mapSupported = false
        private set
    val coverSupported: Boolean get() = caps.supportsCover()
    val crossSupported: Boolean get() = caps.supportsCross()

    fun setStatus(text: String) { status = text }

    fun send(line: String) { ToooonyLink.send("line", JSONObject().put("text", line).put("event", false)) }

    /** A one-off event (an acknowledgement, an arrival summary) rather than a state line. */
    fun sendEvent(line: String) { ToooonyLink.send("line", JSONObject().put("text", line).put("event", true)) }

    fun sendImage(slot: Int, w: Int, h: Int, data: ByteArray) {
        ToooonyLink.send("image", JSONObject().put("slot", slot).put("w", w).put("h", h)
            .put("data", Base64.encodeToString(data, Base64.NO_WRAP)))
    }

    fun sendBulk(channel: Int, id: Int, bytes: ByteArray) {
        val transfer = Transfer(channel, id, bytes)
        transfers.put(channel, transfer)?.cancelled = true
        bulkWorker.execute { pump(transfer) }
    }

    private fun pump(t: Transfer) {
        val count = maxOf(1, (t.bytes.size + CHUNK - 1) / CHUNK)
        for (index in 0 until count) {
            synchronized(lock) {
                // Waits while WINDOW chunks are unacknowledged; a lost link or a cancel ends it.
                while (!t.cancelled && ToooonyLink.isConnected && index * CHUNK - t.acked >= WINDOW * CHUNK) lock.wait(200)
            }
            if (t.cancelled || !ToooonyLink.isConnected) return
            val from = index * CHUNK
            val part = t.bytes.copyOfRange(from, minOf(t.bytes.size, from + CHUNK))
            ToooonyLink.send("bulk", JSONObject().put("channel", t.channel).put("id", t.id).put("index", index)
                .put("count", count).put("size", t.bytes.size).put("data", Base64.encodeToString(part, Base64.NO_WRAP)))
        }
    }

    fun cancelBulk(channel: Int) {
        val t = transfers.remove(channel) ?: return
        t.cancelled = true
        synchronized(lock) { lock.notifyAll() }
        ToooonyLink.send("bulk-cancel", JSONObject().put("channel", channel))
    }

    internal fun onBulkAck(channel: Int, id: Int, received: Int) {
        val t = transfers[channel]?.takeIf { it.id == id } ?: return
        t.acked = maxOf(t.acked, received)
        if (t.acked >= t.bytes.size) transfers.remove(channel, t)
        synchronized(lock) { lock.notifyAll() }
    }

    /** Whether a payload on the channel still waits for the screen's acknowledgement. */
    fun outstanding(channel: Int): Boolean = transfers.containsKey(channel)

    /** How much of the channel's payload the screen has acknowledged, -1 before any. */
    fun ackedPercent(channel: Int): Int {
        val t = transfers[channel] ?: return -1
        return if (t.acked == 0) -1 else (t.acked * 100L / maxOf(1, t.bytes.size)).toInt()
    }

    /** Blanks the weather lines and the slots that Weather fills. */
    fun clearWeather() {
        for (slot in listOf(3, 4, 7, 8, 9, 10, 11)) sendImage(slot, 0, 0, ByteArray(0))
        send("#WX"); send("#W")
    }

    /** The background service is ending: payloads the feeders started on their own are dropped. */
    fun stopAuto() { transfers.keys.toList().forEach { cancelBulk(it) } }

    internal fun onLinkUp() {
        ready = false
        capabilityRequested = true
        send("#CAP")
    }

    internal fun onLinkDown() {
        ready = false; capabilityRequested = false; mapSupported = false
        caps.reset()
        transfers.values.forEach { it.cancelled = true }
        transfers.clear()
        synchronized(lock) { lock.notifyAll() }
    }

    /** One line from the screen, on the main thread. */
    internal fun onLine(line: String) {
        if (BleSession.confirms(line, capabilityRequested)) {
            if (line == "CAP,BLD,1") mapSupported = true
            if (!ready) {
                ready = true
                val now = System.currentTimeMillis()
                PhoneClockWire.encode(now, TimeZone.getDefault().getOffset(now) / 1000)?.let { send(it) }
            }
            return
        }
        if (MediaBitmapCapabilities.isMessage(line)) {
            if (caps.accept(line, ready) && line == "CAP,COVER,1") MusicBridge.refresh(force = true)
            return
        }
        val parts = line.split(',')
        when (parts[0]) {
            "Z" -> parts.getOrNull(1)?.let { MusicBridge.onScreenEvent(it, parts.drop(2).joinToString(",")) }
            "e" -> CallWatcher.onScreenTouch(parts)
        }
    }
}
