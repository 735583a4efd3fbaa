/*
 * Runs one WebRTC peer connection that makes the offer and carries JSON messages over a single
 * ordered data channel. start() builds the connection and opens the channel. It also arms a
 * 25-second timer and sends the offer through the signal callback. receive() applies the matching
 * answer and remote ICE candidates, send() writes JSON to the open channel, and close() tears
 * everything down. Library callbacks are posted to the main thread and dropped unless the
 * generation id they were created with is still current, so a replaced or closed connection never
 * reaches state, message or signal.
 */
package com.example.motonav

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import org.json.JSONObject
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.nio.ByteBuffer
import java.util.UUID

class ToooonyRtc(
    context: Context,
    private val signal: (JSONObject) -> Unit,
    private val state: (String, Boolean) -> Unit,
    private val message: (JSONObject) -> Unit
) {
    private val main = Handler(Looper.getMainLooper())

    /**
     * Id of the active connection, stamped into outgoing packets as connectionID and checked by
     * dispatch, receive and the timeout; empty means no connection is active.
     */
    private var generation = ""

    init {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
    }

    /**
     * Declared after the init block so PeerConnectionFactory.initialize has already run when this
     * builds the factory, since Kotlin runs init blocks and property initializers in source order.
     */
    private val factory = PeerConnectionFactory.builder()
        .setOptions(PeerConnectionFactory.Options().apply { disableNetworkMonitor = true })
        .createPeerConnectionFactory()
    private var peer: PeerConnection? = null
    private var channel: DataChannel? = null
    /**
     * Becomes true only after the remote answer is applied; until then incoming candidates wait in
     * pending.
     */
    private var remoteReady = false
    private val pending = mutableListOf<IceCandidate>()
    /**
     * The negotiation timer, removed once the channel opens or the connection closes.
     */
    private var timeout: Runnable? = null

    // Runs the action on the main thread unless the connection it belongs to has been replaced or closed.
    private fun dispatch(id: String, action: () -> Unit) {
        main.post {
            if (generation == id) action()
        }
    }

    /**
     * Reads generation at call time, which inside a dispatched callback still equals the id that
     * callback was created with.
     */
    private fun packet(kind: String) = JSONObject()
        .put("type", kind)
        .put("version", 1)
        .put("connectionID", generation)

    fun start(config: JSONObject) {
        // Closing first blanks generation, so late callbacks from the previous connection are
        // discarded.
        close()
        val id = UUID.randomUUID().toString()
        generation = id
        val servers = mutableListOf<PeerConnection.IceServer>()
        config.optJSONArray("iceServers")?.let { list ->
            for (index in 0 until minOf(list.length(), 8)) {
                val item = list.optJSONObject(index) ?: continue
                val urls = item.optJSONArray("urls") ?: continue
                val valid = (0 until urls.length()).map { urls.optString(it) }.filter {
                    it.startsWith("stun:") || it.startsWith("turn:") || it.startsWith("turns:")
                }
                if (valid.isNotEmpty()) servers.add(
                    PeerConnection.IceServer.builder(valid)
                        .setUsername(item.optString("username"))
                        .setPassword(item.optString("credential"))
                        .createIceServer()
                )
            }
        }
        peer = factory.createPeerConnection(
            PeerConnection.RTCConfiguration(servers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            },
            object : PeerConnection.Observer {
                override fun onIceCandidate(candidate: IceCandidate) = dispatch(id) {
                    Log.i("ToooonyRtc", "local-candidate=${candidate.sdp}")
                    signal(packet("rtc-ice").put("candidate", JSONObject()
                        .put("candidate", candidate.sdp)
                        .put("sdpMid", candidate.sdpMid)
                        .put("sdpMLineIndex", candidate.sdpMLineIndex)))
                }
                override fun onIceConnectionChange(value: PeerConnection.IceConnectionState) = dispatch(id) {
                    Log.i("ToooonyRtc", "ice-state=${value}")
                    // Connected is reported here only when the channel is already open; otherwise
                    // the channel's own state change reports it.
                    if ((value == PeerConnection.IceConnectionState.CONNECTED || value == PeerConnection.IceConnectionState.COMPLETED) && channel?.state() == DataChannel.State.OPEN)
                        state("WebRTC 已连接，可以开始真实导航", true)
                    if (value == PeerConnection.IceConnectionState.FAILED || value == PeerConnection.IceConnectionState.DISCONNECTED)
                        state("WebRTC 网络中断，请检查 Wi-Fi 或重新连接", false)
                }
                // Channels opened by the remote side are closed at once; only the locally created
                // channel is used.
                override fun onDataChannel(value: DataChannel) { value.close() }
                override fun onSignalingChange(value: PeerConnection.SignalingState) = Unit
                override fun onIceConnectionReceivingChange(value: Boolean) = Unit
                override fun onIceGatheringChange(value: PeerConnection.IceGatheringState) = Unit
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) = Unit
                override fun onAddStream(stream: MediaStream) = Unit
                override fun onRemoveStream(stream: MediaStream) = Unit
                override fun onRenegotiationNeeded() = Unit
            }
        )
        val currentPeer = peer
        if (currentPeer == null) {
            state("WebRTC 初始化失败，请重连", false)
            return
        }
        // Ordered delivery keeps JSON messages in the order they were sent.
        channel = currentPeer.createDataChannel("toooony-nav-v1", DataChannel.Init().apply { ordered = true })
        channel?.registerObserver(object : DataChannel.Observer {
            override fun onBufferedAmountChange(previous: Long) = Unit
            override fun onStateChange() = dispatch(id) {
                val open = channel?.state() == DataChannel.State.OPEN
                // An open channel ends negotiation, so the timeout is cancelled before success is
                // reported.
                if (open) timeout?.let { main.removeCallbacks(it) }
                if (open) timeout = null
                state(if (open) "WebRTC 已连接，可以开始真实导航" else "WebRTC 数据通道未连接", open)
            }

            // This runs on the library thread rather than through dispatch, so the bytes are
            // copied out before posting. Binary frames, frames over 8192 bytes and text that does
            // not parse as a JSON object are dropped.
            override fun onMessage(buffer: DataChannel.Buffer) {
                if (buffer.binary || buffer.data.remaining() > 8192) return
                val bytes = ByteArray(buffer.data.remaining())
                buffer.data.get(bytes)
                val data = runCatching { JSONObject(String(bytes, Charsets.UTF_8)) }.getOrNull() ?: return
                dispatch(id) { message(data) }
            }
        })
        state("正在建立 WebRTC 数据通道…", false)
        // The timer is posted directly rather than through dispatch, so it checks generation
        // itself; if the same connection is still current after 25 seconds it closes and reports
        // the timeout.
        val timer = Runnable { if (generation == id) { close(); state("WebRTC 协商超时，请检查 H5、Wi-Fi 与 TURN 配置后重连", false) } }
        timeout = timer
        main.postDelayed(timer, 25_000)
        // The offer is created and set as the local description, and only after that succeeds is
        // it sent as rtc-offer; a failure at either step closes the connection through observer.
        currentPeer.createOffer(observer(id, { offer ->
            currentPeer.setLocalDescription(observer(id, set = {
                signal(packet("rtc-offer").put("sdp", offer.description))
            }), offer)
        }), MediaConstraints())
    }

    fun receive(data: JSONObject) {
        // Messages count only while a connection is active and their connectionID matches it, so
        // replies to an older offer are ignored.
        if (generation.isEmpty() || data.optString("connectionID") != generation) return
        val id = generation
        when (data.optString("type")) {
            "rtc-answer" -> {
                // An answer is applied once, and only while the local offer still awaits one.
                if (remoteReady || peer?.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
                val sdp = data.optString("sdp")
                if (sdp.length !in 1..65536) return
                // Once the answer is set, candidates queued before it are added in arrival order
                // and the queue is emptied.
                peer?.setRemoteDescription(observer(id, set = {
                    remoteReady = true
                    pending.forEach { peer?.addIceCandidate(it) }
                    pending.clear()
                }), SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
            "rtc-ice" -> {
                val candidate = data.optJSONObject("candidate") ?: return
                val value = candidate.optString("candidate")
                if (value.length !in 1..4096) return
                // A missing sdpMid or sdpMLineIndex defaults to "0" or 0; while no answer is
                // applied, at most 128 candidates are held and later ones are dropped.
                val ice = IceCandidate(candidate.optString("sdpMid", "0"), candidate.optInt("sdpMLineIndex", 0), value)
                // Candidates arriving before the answer is applied are held until then.
                if (remoteReady) peer?.addIceCandidate(ice) else if (pending.size < 128) pending.add(ice)
            }
        }
    }

    /**
     * Wraps SDP callbacks so each success runs its lambda on the main thread, while a create or
     * set failure closes the connection and reports it, all gated by id.
     */
    private fun observer(
        id: String,
        created: (SessionDescription) -> Unit = {},
        set: () -> Unit = {}
    ) = object : SdpObserver {
        override fun onCreateSuccess(value: SessionDescription) = dispatch(id) { created(value) }
        override fun onSetSuccess() = dispatch(id) { set() }
        override fun onCreateFailure(error: String) = dispatch(id) { close(); state("WebRTC 创建失败，请重连", false) }
        override fun onSetFailure(error: String) = dispatch(id) { close(); state("WebRTC 协商失败，请重连", false) }
    }

    fun send(data: JSONObject): Boolean {
        val current = channel ?: return false
        // Returns false without sending when there is no channel, it is not open, or more than 16
        // KiB is still buffered, letting the caller decide what to do with the message.
        if (current.state() != DataChannel.State.OPEN || current.bufferedAmount() > 16 * 1024) return false
        val bytes = data.toString().toByteArray(Charsets.UTF_8)
        return current.send(DataChannel.Buffer(ByteBuffer.wrap(bytes), false))
    }

    fun close() {
        // Clearing generation first turns every pending dispatched callback and the timer of this
        // connection into a no-op.
        generation = ""
        remoteReady = false
        pending.clear()
        timeout?.let { main.removeCallbacks(it) }
        timeout = null
        // The channel is unregistered and released before the peer connection that created it.
        channel?.unregisterObserver()
        channel?.close()
        channel?.dispose()
        channel = null
        peer?.close()
        peer?.dispose()
        peer = null
    }
}
