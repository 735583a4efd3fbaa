/*
 * Turns navigation text into a WAV file with the phone's TextToSpeech engine, checks the file, and
 * streams it as base64 JSON chunks through a sender the caller supplies, reporting progress in
 * status. Only one Request is active at a time. Every callback compares itself with the current
 * request by identity or id, so late results from a replaced request are dropped. Engine
 * callbacks, timers and the chunk pump are posted to the main looper. Only the file read runs on
 * the single worker thread. The engine is created on the first speak and then reused.
 */
package com.example.motonav

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.util.Base64
import android.util.Log

import java.io.File
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import org.json.JSONObject

// 机身导航播报
object ToooonySpeech {
    private val main = Handler(Looper.getMainLooper())
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private var tts: TextToSpeech? = null
    private var ready = false
    private var request: Request? = null
    private var audio: ByteArray? = null
    private var chunk = 0
    private var lastAt = 0L
    private var lastText = ""
    var status = "等待导航语音"
        private set

    private class Request(
        val id: String,
        val session: String,
        val text: String,
        val file: File,
        val created: Long,
        val send: (JSONObject) -> Boolean,
    ) { var synthesizing = true }

    // 生成语音
    fun speak(
        context: Context,
        session: String,
        text: String,
        sender: (JSONObject) -> Boolean,
    ) {
        val now = System.currentTimeMillis()
        // Rejects blank text, text over 300 characters, and a repeat of the previous text within
        // 1500 ms. Any accepted call cancels the current request before replacing it.
        if (text.isBlank() || text.length > 300 || (text == lastText && now - lastAt < 1500)) return
        cancel()
        lastText = text
        lastAt = now

        val id = UUID.randomUUID().toString()
        request = Request(
            id, session, text,
            File(context.cacheDir, "toooony-voice-$id.wav"),
            now,
            sender,
        )

        // The first call creates the engine and leaves the request waiting for the init listener.
        // Calls made while init is pending only replace the request, which the listener then
        // synthesizes. If init fails, ready stays false and later calls only store a request that
        // is never synthesized.
        if (tts == null) {
            status = "手机语音引擎准备中"
            val listener = TextToSpeech.OnInitListener {
                main.post {
                    ready = it == TextToSpeech.SUCCESS
                    if (!ready) {
                        status = "手机语音引擎不可用"
                        request?.file?.delete()
                        request = null
                        return@post
                    }

                    tts?.language = Locale.SIMPLIFIED_CHINESE
                    tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                        override fun onStart(id: String) {}
                        override fun onDone(id: String) { main.post { complete(id) } }
                        @Deprecated("Legacy callback")
                        override fun onError(id: String) { main.post { failed(id) } }
                        override fun onError(id: String, code: Int) { main.post { failed(id) } }
                    })
                    synthesize()
                }
            }
            tts = if (NaviVoice.engine.isBlank()) {
                TextToSpeech(context.applicationContext, listener)
            } else {
                TextToSpeech(context.applicationContext, listener, NaviVoice.engine)
            }
        } else if (ready) {
            synthesize()
        }
    }

    // 在手机上生成音频文件
    private fun synthesize() {
        val current = request ?: return
        tts?.setSpeechRate(NaviVoice.rate)
        tts?.setPitch(NaviVoice.pitch)
        tts?.voices?.firstOrNull { it.name == NaviVoice.voiceName }
            ?.let { tts?.voice = it }
        status = "正在手机生成导航音频"
        // A non-SUCCESS return fails the request at once. The 15 s timer fails it only if it is
        // still current and onDone has not yet cleared synthesizing.
        if (tts?.synthesizeToFile(current.text, Bundle(), current.file, current.id)
            != TextToSpeech.SUCCESS
        ) failed(current.id)

        main.postDelayed({
            if (request === current && current.synthesizing) failed(current.id)
        }, 15_000L)
    }

    // 读取语音文件
    private fun complete(id: String) {
        // onDone for any id other than the current request's is ignored.
        val current = request?.takeIf { it.id == id } ?: return
        current.synthesizing = false
        worker.execute {
            val bytes = runCatching {
                // Any file outside 44 bytes to 1 MiB is rejected, and so is one whose header lacks
                // RIFF at offset 0 and WAVE at offset 8. Any exception here yields null.
                require(current.file.length() in 44..1_048_576)
                current.file.readBytes().also {
                    require(
                        String(it, 0, 4, Charsets.US_ASCII) == "RIFF" &&
                            String(it, 8, 4, Charsets.US_ASCII) == "WAVE"
                    )
                }
            }.getOrNull()
            // The file is deleted whether or not it passed the checks.
            current.file.delete()
            main.post {
                if (request !== current) return@post
                // Valid audio still counts as a failure if more than 15 s have passed since speak
                // created the request.
                if (bytes == null ||
                    System.currentTimeMillis() - current.created > 15_000L
                ) return@post failed(id)
                audio = bytes
                chunk = 0
                status = "正在发送导航音频"
                main.post(pump)
            }
        }
    }

    /**
     * Only the current audio id updates status. Any event other than playing or ended maps to the
     * cannot-play message.
     */
    fun acknowledge(id: String, event: String) {
        if (request?.id != id) return
        status = when (event) {
            "playing" -> "Toooony 已开始播放"
            "ended" -> "Toooony 播放完成"
            else -> "Toooony 无法播放，请检查音量或语音引擎"
        }
        Log.i("ToooonyAudio", "playback=$event")
    }

    // 失败处理
    private fun failed(id: String) {
        if (request?.id != id) return
        cancel()
        status = "导航音频生成失败，手机播报仍保留"
    }

    /**
     * Sends one slice of up to 3000 bytes per run, every 15 ms. chunk advances only when send
     * returns true, so a rejected slice is retried. For example, 7000 bytes gives (7000+2999)/3000
     * = 3 slices of 3000, 3000 and 1000 bytes. After the last slice, audio is cleared but the
     * request is kept so acknowledge can still match its id.
     */
    private val pump = object : Runnable {
        override fun run() {
            val current = request ?: return
            val bytes = audio ?: return
            if (System.currentTimeMillis() - current.created > 20_000L) {
                cancel(); status = "音频已过期，已取消"; return
            }
            val count = (bytes.size + 2999) / 3000
            if (chunk >= count) {
                audio = null; status = "音频已发送，等待机身播放确认"; return
            }
            val start = chunk * 3000
            val packet = JSONObject()
                .put("type", "audio-chunk").put("version", 1)
                .put("sessionID", current.session).put("audioID", current.id)
                .put("sentAt", current.created)
                .put("expiresAt", current.created + 20_000)
                .put("mimeType", "audio/wav").put("byteCount", bytes.size)
                .put("chunkIndex", chunk).put("chunkCount", count)
                .put("data", Base64.encodeToString(
                    bytes.copyOfRange(start, minOf(start + 3000, bytes.size)), Base64.NO_WRAP,
                ))
            if (current.send(packet)) chunk++
            main.postDelayed(this, 15)
        }
    }

    /**
     * Does not reset lastText, so duplicate suppression still applies. A pending 15 s synthesis
     * timer stays posted but does nothing, because the request no longer matches.
     */
    fun cancel() {
        main.removeCallbacks(pump)
        tts?.stop()
        request?.file?.delete()
        request = null
        audio = null
    }
}
