/*
 * Holds the navigation voice settings and plays or routes each spoken navigation line. `load`
 * reads the saved settings once, and each setter writes them back through `save`. Text reaches
 * `onNaviText`, which drops repeats and forwards each line to ToooonyLink. It then either lets the
 * AMap navigator speak or reads the line itself through `TextToSpeech`. Around each spoken line,
 * `hold`, `tryRelease` and `abandon` take and give back transient audio focus on the main handler,
 * and in pause mode they also pause and later resume other apps' media sessions.
 */
package com.example.motonav

import android.content.ComponentName
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import android.speech.tts.UtteranceProgressListener
import android.speech.tts.Voice

import com.amap.api.navi.AMapNavi

import java.lang.ref.WeakReference
import java.util.Locale

/**
 * 导航语音的设置与播报。
 *
 * 播报来路（mode）：
 *   AMAP   = 高德自带的语音
 *   SYSTEM = 我们自己用 TextToSpeech 念的一条条单句
 *
 * 压低/暂停其他音乐（duck）：播报开始时请求音频焦点 —— 压低 = AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK，
 * 暂停 = AUDIOFOCUS_GAIN_TRANSIENT，并在有通知使用权时直接暂停正在播放的媒体会话；
 * 播完后还焦点，把我们暂停的恢复播放。
 *
 * 播报详细程度（broadcast）：高德详细(DETAIL) / 高德简洁(CONCISE)，通过反射设到高德上。
 *
 * 设置保存在 SharedPreferences "motonav" 里。
 */
object NaviVoice {

    const val MODE_AMAP = 0      // 高德自带播报
    const val MODE_SYSTEM = 1    // 我们用 TTS 引擎念单句

    // 播报量（全局播报模式，AmapNavi.setBroadcastMode）
    const val BC_DETAIL = 0      // 高德详细播报
    const val BC_CONCISE = 1     // 高德简洁播报

    private const val PREFS = "motonav"

    // 压低/暂停其他音乐（voice_duck）
    const val DUCK_OFF = 0
    const val DUCK_LOWER = 1     // 压低其他音乐
    const val DUCK_PAUSE = 2     // 暂停其他音乐

    /**
     * Read-only views of the volatile backing fields, which change only through `load` and the
     * setters below so that every change is persisted.
     */
    val mode: Int get() = modeValue
    val engine: String get() = engineValue
    val rate: Float get() = rateValue
    val pitch: Float get() = pitchValue
    val duck: Int get() = duckValue
    val broadcast: Int get() = broadcastValue

    /**
     * Checked by `onNaviText` before anything is spoken and by `applyTo` to switch off AMap's
     * inner voice, so setting it alone does not update a navigator already configured.
     */
    @Volatile var muted: Boolean = false   // 静音：连高德自带语音也关

    private var ctx: Context? = null
    private var ready = false                 // TTS 引擎就绪了吗
    /**
     * Holds only one line; a second call to `speak` before the engine is ready overwrites the
     * first.
     */
    private var pending: String? = null       // 还没就绪时先压着
    private var onReady: (() -> Unit)? = null

    @Volatile private var modeValue = MODE_AMAP     // 默认高德自带（内置音）
    @Volatile private var engineValue = ""        // ""=手机默认引擎
    @Volatile var voiceName = ""
        private set
    @Volatile private var rateValue = 1.0f
    @Volatile private var pitchValue = 1.0f
    @Volatile private var duckValue = DUCK_LOWER
    @Volatile private var broadcastValue = BC_DETAIL  // 默认高德详细

    private var tts: TextToSpeech? = null
    @Volatile var status = "（还没初始化）"

    // ---- 压低/暂停其他音乐：播报时才请求音频焦点 ----
    private var am: AudioManager? = null
    /**
     * All focus bookkeeping (`busy`, `focusHeld`, `releaseAt`, `pausedByUs`) is changed only
     * inside runnables posted here, so TTS callbacks from other threads never touch it directly.
     */
    private val main = Handler(Looper.getMainLooper())
    private var focusHeld = false
    private var focusReq: AudioFocusRequest? = null     // API26+ 必须用同一个 request 对象来 abandon
    /**
     * Raised by one in `speakNow` and lowered by one in `utterEnd`, never below zero; `abandon`
     * resets it to zero.
     */
    private var busy = 0                       // 还在讲几句
    /**
     * `hold` only ever moves this later, and `tryRelease` waits until it passes.
     */
    private var releaseAt = 0L                 // 最晚什么时候还焦点
    /**
     * Set when focus is first taken; `tryRelease` stops extending the hold 60 s after this.
     */
    private var holdStart = 0L
    private val releaseRun = Runnable { tryRelease() }
    private val pausedByUs = ArrayList<MediaController>()  // 我们刚给暂停的他们，之后恢复
    // 焦点被永久拿走就算不再持有
    private val focusListener = AudioManager.OnAudioFocusChangeListener { ch ->
        if (ch == AudioManager.AUDIOFOCUS_LOSS) focusHeld = false
    }
    @Volatile var duckInfo = "（还没播报过）"
    private var duckCount = 0
    @Volatile var broadcastInfo = ""
    private var lastNavi: WeakReference<AMapNavi>? = null
    @Volatile private var pauseNote = ""       // 本次直接按了暂停谁；压低/关闭时不显示

    /**
     * Together with `lastAt`, this lets `onNaviText` skip the same line repeated within 1500 ms.
     */
    private var lastText = ""
    private var lastAt = 0L

    /**
     * Only the first call has any effect. The application context is kept rather than the caller's
     * context. An unknown saved mode is treated as system TTS.
     */
    fun load(ctx: Context) {
        if (this.ctx != null) return
        this.ctx = ctx.applicationContext
        val p = this.ctx!!.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        modeValue = p.getInt("voice_mode", MODE_AMAP)
        engineValue = p.getString("voice_engine", "") ?: ""
        voiceName = p.getString("voice_name", "") ?: ""
        rateValue = p.getFloat("voice_rate", 1.0f)
        pitchValue = p.getFloat("voice_pitch", 1.0f)
        duckValue = p.getInt("voice_duck", DUCK_LOWER)
        broadcastValue = p.getInt("voice_broadcast", BC_DETAIL)
        am = this.ctx!!.getSystemService(Context.AUDIO_SERVICE) as? android.media.AudioManager
        // 存的值不认识时按系统引擎处理
        if (modeValue != MODE_AMAP && modeValue != MODE_SYSTEM) modeValue = MODE_SYSTEM
        // The TTS engine is started at load only in system mode; otherwise it is created later, by
        // `setMode`, `setEngine` or `speak`.
        if (modeValue == MODE_SYSTEM) initTts()
    }

    /**
     * Does nothing before `load`, because no context exists yet; `apply()` writes asynchronously.
     */
    private fun save() {
        val c = ctx ?: return
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt("voice_mode", modeValue)
            .putString("voice_engine", engineValue)
            .putString("voice_name", voiceName)
            .putFloat("voice_rate", rateValue)
            .putFloat("voice_pitch", pitchValue)
            .putInt("voice_duck", duckValue)
            .putInt("voice_broadcast", broadcastValue)
            .apply()
    }

    // ---- TTS 引擎 ----
    fun initTts(onDone: (() -> Unit)? = null) {
        // Rebuilds the engine from scratch; calls made before `load` are ignored.
        val c = ctx ?: return
        // The old instance is shut down first, so an engine switch never leaves two engines bound.
        try { tts?.shutdown() } catch (_: Exception) {}
        ready = false
        onReady = onDone
        status = "语音引擎准备中…"
        // The init callback arrives later. Until then `ready` stays false and `speak` parks text
        // in `pending`.
        val listener = TextToSpeech.OnInitListener { r ->
            if (r == TextToSpeech.SUCCESS) {
                ready = true
                applyParams()
                tts?.setOnUtteranceProgressListener(object : UtteranceProgressListener() {
                    override fun onStart(u: String?) {}
                    override fun onDone(u: String?) = utterEnd()
                    @Deprecated("") override fun onError(u: String?) = utterEnd()
                    override fun onError(u: String?, e: Int) = utterEnd()
                    override fun onStop(u: String?, i: Boolean) = utterEnd()
                })
                status = "语音引擎：" + engineLabel()
                // The parked line is spoken only on success; on failure it stays parked for the
                // next successful init.
                pending?.let { speakNow(it) }
                pending = null
            } else {
                status = "语音引擎启动失败（$r），请换一个引擎或用高德自带语音"
            }
            // The callback runs on both success and failure, so a settings screen waiting on it
            // always gets released.
            onReady?.invoke(); onReady = null
        }
        // An empty package name means the phone's default engine.
        tts = if (engineValue.isNotEmpty()) TextToSpeech(c, listener, engineValue)
        else TextToSpeech(c, listener)
    }

    private fun applyParams() {
        val t = tts ?: return
        // 走导航通道
        try { t.setAudioAttributes(AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()) } catch (_: Exception) {}
        // The saved voice is looked up by exact name. If it is missing on this engine, the code
        // falls back to the Simplified Chinese language default.
        val v = if (voiceName.isNotEmpty())
            try { t.voices?.firstOrNull { it.name == voiceName } } catch (_: Exception) { null } else null
        if (v != null) t.voice = v else t.language = Locale.SIMPLIFIED_CHINESE
        t.setSpeechRate(rateValue)
        t.setPitch(pitchValue)
    }

    fun setMode(m: Int) {
        modeValue = m
        save()
        if (m == MODE_SYSTEM && tts == null) initTts()
    }

    fun setEngine(pkg: String, onDone: (() -> Unit)? = null) {
        engineValue = pkg
        voiceName = ""        // 换引擎旧音色不一定有，清空走默认
        save()
        initTts(onDone)
    }

    fun setVoice(name: String) {
        voiceName = name
        save()
        applyParams()
    }

    /**
     * Out-of-range values are clamped to 0.5–2.0; for example, 3.0 is stored as 2.0. The live
     * engine, if one exists, is updated at once.
     */
    fun setRate(r: Float) { rateValue = r.coerceIn(0.5f, 2.0f); save(); tts?.setSpeechRate(rateValue) }
    fun setPitch(p: Float) { pitchValue = p.coerceIn(0.5f, 2.0f); save(); tts?.setPitch(pitchValue) }

    fun setDuck(d: Int) {
        duckValue = d
        save()
        // Turning ducking off clears the deadline so that `abandon` releases focus without
        // waiting.
        if (d == DUCK_OFF) main.post { releaseAt = 0L; abandon() }   // 关了立刻还焦点
    }

    // 播报量：切档并立刻用反射设到最近一次的高德导航上。
    fun setBroadcast(b: Int) {
        broadcastValue = b
        save()
        // The navigator is held weakly; if it has been collected, only the setting is saved.
        applyBroadcast(lastNavi?.get())
    }

    /**
     * Resolves the mode name to the SDK's enum integer at run time, so the code compiles without
     * referencing that enum class.
     */
    private fun applyBroadcast(navi: AMapNavi?) {
        if (navi == null) return
        val want = if (broadcastValue == BC_CONCISE) "CONCISE" else "DETAIL"
        // 反查高德 BroadcastMode 常量；查不到退回默认值（DETAIL=2 / CONCISE=1）。
        val code = try {
            val k = Class.forName("com.amap.api.navi.enums.BroadcastMode")
            k.getField(want).getInt(null)
        } catch (_: Throwable) { if (broadcastValue == BC_CONCISE) 1 else 2 }
        // Refl.call reports in `first` whether the method existed and ran; that decides the
        // message shown.
        val ok = Refl.call(navi, "setBroadcastMode", code).first
        broadcastInfo = if (ok) "已设为" + (if (broadcastValue == BC_CONCISE) "简洁" else "详细") + "播报"
                        else "这个高德 SDK 不支持切换播报详细程度"
    }

    // ---- 引擎 / 音色列表 ----
    fun engines(): List<Pair<String, String>> = try {
        // Returns pairs of package name and display label, and is empty until a TTS instance
        // exists.
        tts?.engines?.map { it.name to it.label } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    /** 这台机器上有没有包名含 key 的引擎。 */
    fun hasEngine(key: String): Boolean =
        engines().any { it.first.contains(key, ignoreCase = true) }

    fun engineLabel(): String {
        val es = engines()
        // Falls back through the chosen package, then the engine's default package, then the
        // package name itself, and finally the "手机默认" label.
        val cur = if (engineValue.isNotEmpty()) engineValue else (try { tts?.defaultEngine } catch (_: Exception) { null }) ?: ""
        return es.firstOrNull { it.first == cur }?.second ?: cur.ifEmpty { "手机默认" }
    }

    /**
     * Keeps Mandarin and Cantonese voices, then sorts local ones (false) before network ones
     * (true), then by name.
     */
    fun zhVoices(): List<Voice> = try {
        (tts?.voices ?: emptySet()).filter {
            val lang = it.locale.language
            lang == "zh" || lang == "cmn" || lang == "yue"
        }.sortedWith(compareBy({ it.isNetworkConnectionRequired }, { it.name }))
    } catch (_: Exception) { emptyList() }

    fun voiceLabel(v: Voice): String {
        // An empty country counts as Mandarin. Language "yue" overrides the region, so yue/HK
        // becomes "粤语 · name（本地）".
        val region = when (v.locale.country) {
            "CN", "" -> "普通话"; "HK" -> "香港"; "TW" -> "台湾"; else -> v.locale.country
        }
        val lang = if (v.locale.language == "yue") "粤语" else region
        val net = if (v.isNetworkConnectionRequired) "需联网" else "本地"
        return "$lang · ${v.name}（$net）"
    }

    fun currentVoiceLabel(): String =
        if (voiceName.isEmpty()) "引擎默认"
        else zhVoices().firstOrNull { it.name == voiceName }?.let { voiceLabel(it) } ?: voiceName

    // ---- 对接高德 ----
    /** 按当前模式设好高德内置语音和播报档。 */
    fun applyTo(navi: AMapNavi?) {
        // Remembers the navigator so that later `setBroadcast` calls can reach it.
        if (navi == null) return
        lastNavi = WeakReference(navi)
        // AMap's inner voice stays on only in AMap mode and when not muted; the second flag is on
        // whenever not muted.
        val innerOn = !muted && modeValue == MODE_AMAP
        val hijack = !muted
        // 先试两个参数的版本，老版本没有就退回单参数
        if (!Refl.call(navi, "setUseInnerVoice", innerOn, hijack).first) {
            Refl.call(navi, "setUseInnerVoice", innerOn)
        }
        applyBroadcast(navi)
    }

    /** 导航文本入口：1.5 秒内的重复句跳过，每句转发给 ToooonyLink；
     *  系统引擎模式且 byAmap=false 时自己念，否则只压低/暂停其他音乐。 */
    fun onNaviText(text: String?, byAmap: Boolean = false) {
        // Muted or blank text is dropped before it is deduplicated or forwarded.
        if (text.isNullOrBlank() || muted) return
        val now = SystemClock.elapsedRealtime()
        // A repeat 1000 ms after the last line is skipped; one after 2000 ms passes. `lastAt`
        // moves only when a line passes.
        if (text == lastText && now - lastAt < 1500) return
        lastText = text; lastAt = now
        ToooonyLink.navigationSpeech(text)
        // When AMap reads the line itself, only focus is taken, for an estimated length, so other
        // music dips while it speaks.
        if (modeValue == MODE_AMAP || byAmap) {
            // 高德自己念：只压低/暂停其他音乐
            if (duckValue != DUCK_OFF) main.post { hold(estimateMs(text), "高德") }
            return
        }
        speak(text)   // 系统引擎：念这一句
    }

    /**
     * Counts non-whitespace characters: "前方三百米右转" has 7, giving 600 + 7×240 = 2280 ms.
     */
    private fun estimateMs(text: String): Long =
        600L + text.count { !it.isWhitespace() } * 240L   // ~4 字/秒，估一句要响多久

    /** 用 TTS 念一句（系统引擎模式）。 */
    fun speak(text: String) {
        // Creates the engine on demand, so a call in AMap mode still works once init finishes.
        ToooonyLink.navigationSpeech(text)
        if (tts == null) initTts()
        if (!ready) { pending = text; return }
        speakNow(text)
    }

    private fun speakNow(text: String) {
        // The hold is double the estimate scaled by the rate, plus 3000 ms. For 2280 ms at rate
        // 1.0 that is 7560 ms; at rate 2.0 it is 5280 ms.
        if (duckValue != DUCK_OFF) main.post {
            busy++
            hold((estimateMs(text) / rateValue).toLong() * 2 + 3000, "系统语音")  // 估它要多久+余量
        }
        try {
            val r = tts?.speak(text, TextToSpeech.QUEUE_ADD, Bundle(), "motonav-${SystemClock.elapsedRealtime()}")
            // Each queued line must end in exactly one `utterEnd`, or `busy` would never return to
            // zero; a failed enqueue calls it directly.
            if (r != TextToSpeech.SUCCESS) utterEnd()   // 没排上队就回收 busy
        } catch (_: Exception) { utterEnd() }
    }

    /**
     * Once the last line has finished, focus is given back 400 ms later, unless the hold deadline
     * is still further out.
     */
    internal fun utterEnd() {
        main.post {
            if (busy > 0) busy--
            if (busy == 0 && focusHeld) { releaseAt = SystemClock.elapsedRealtime() + 400; main.removeCallbacks(releaseRun); main.postDelayed(releaseRun, 400) }
        }
    }

    // ---- 压低/暂停 他人音乐 ----
    private fun hold(ms: Long, who: String) {
        // Takes focus only when none is held; while it is held, calls just push the release time
        // later.
        val now = SystemClock.elapsedRealtime()
        if (!focusHeld) {
            if (!request()) {
                // 没拿到焦点，这次不算压低
                duckInfo = "系统没给音频焦点（$who），这次没压低"
                return
            }
            // In pause mode, other players are paused 200 ms later, and only if focus is still
            // held by then.
            focusHeld = true; holdStart = now
            // 只有暂停模式才直接暂停别家音乐
            if (duckValue == DUCK_PAUSE) main.postDelayed({ if (focusHeld) pauseOthers() }, 200)
        }
        duckCount++
        duckInfo = "已" + (if (duckValue == DUCK_PAUSE) "暂停" else "压低") + "音乐 ${duckCount} 次（最近一次：$who，约 ${ms/1000.0} 秒）" +
                (if (duckValue == DUCK_PAUSE) pauseNote else "")
        val until = now + ms
        // A shorter hold never shortens an existing one; only a later deadline reschedules the
        // release.
        if (until > releaseAt) { releaseAt = until; main.removeCallbacks(releaseRun); main.postDelayed(releaseRun, ms) }
    }

    private fun tryRelease() {
        val waitMs = releaseAt - SystemClock.elapsedRealtime()
        // Checks every 500 ms until the deadline passes.
        if (waitMs > 50) { main.postDelayed(releaseRun, waitMs); return }   // 还没到，再等
        // 到点了：自己还在出声就先续（≤60 秒兜底），别把还没说完的一句劈掉
        if (busy > 0 && duckValue != DUCK_OFF &&
            SystemClock.elapsedRealtime() - holdStart < 60_000) {
            // Keeps extending while our own lines are still in progress, but stops after 60 s, so
            // a lost TTS callback cannot hold focus forever.
            main.postDelayed(releaseRun, 500); return
        }
        abandon()
    }

    /**
     * Pause mode asks for exclusive transient focus, while lower mode asks for transient focus
     * that lets others duck.
     */
    private fun request(): Boolean {
        val a = am ?: return false
        val gain = if (duckValue == DUCK_PAUSE) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                   else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
        return try {
            val req = AudioFocusRequest.Builder(gain)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)   // 导航通道
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .setOnAudioFocusChangeListener(focusListener, main)
                .build()
            // The request is stored because `abandon` must pass back this same object.
            focusReq = req
            a.requestAudioFocus(req) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        } catch (_: Exception) { false }   // 构建或请求出错就当没拿到焦点
    }

    /**
     * Always cancels the pending release. Repeat calls are harmless once focus has been returned.
     */
    private fun abandon() {
        main.removeCallbacks(releaseRun)
        if (!focusHeld) return
        // Resuming waits 300 ms; `resumeOthers` skips it if a new hold has taken focus by then.
        focusHeld = false; busy = 0
        // 我们刚才给暂停的，延一下再恢复
        if (pausedByUs.isNotEmpty()) main.postDelayed({ resumeOthers() }, 300)
        val a = am ?: return
        try { focusReq?.let { a.abandonAudioFocusRequest(it) } } catch (_: Exception) {}
    }

    // 控制别家的 MediaSession 需要通知使用权
    fun canControlMedia(): Boolean =
        (ctx?.let { AmapProbe.notifEnabled(it) } ?: false)

    /**
     * Returns an empty list without notification access, because active sessions can only be
     * listed through the notification listener component.
     */
    private fun sessions(): List<MediaController> {
        val c = ctx ?: return emptyList()
        if (!AmapProbe.notifEnabled(c)) return emptyList()
        return try {
            val msm = c.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
            msm.getActiveSessions(ComponentName(c, AmapNotifyListener::class.java))
        } catch (_: Exception) { emptyList() }
    }

    private fun appName(pkg: String): String = try {
        val pm = ctx!!.packageManager; pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString()
    } catch (_: Exception) { pkg }

    /**
     * Skips our own package and sessions that are not playing. Only sessions actually paused here
     * are remembered for resuming.
     */
    private fun pauseOthers() {
        val c = ctx ?: return
        if (!AmapProbe.notifEnabled(c)) {
            pauseNote = "\n（没开「通知使用权」，只能请音乐 App 自己暂停）"; return
        }
        val names = ArrayList<String>()
        for (mc in sessions()) {
            if (mc.packageName == c.packageName) continue
            if (mc.playbackState?.state == android.media.session.PlaybackState.STATE_PLAYING) {
                try { mc.transportControls.pause(); pausedByUs.add(mc); names.add(appName(mc.packageName)) } catch (_: Exception) {}
            }
        }
        pauseNote = if (names.isEmpty()) "\n（音乐 App 自己暂停了）" else "\n（直接按了暂停：${names.joinToString("、")}）"
        // 把暂停了谁补到本次 duck 信息上
        duckInfo = duckInfo.substringBefore("\n") + pauseNote
    }

    /**
     * If focus is held again, the list is kept and resumed after the next release.
     */
    private fun resumeOthers() {
        if (focusHeld) return   // 新一轮播报已接管，别在它中间恢复音乐
        // `play()` is sent only to sessions that are not already playing again, so a user's own
        // restart is left alone.
        for (mc in pausedByUs) try {
            if (mc.playbackState?.state != android.media.session.PlaybackState.STATE_PLAYING)
                mc.transportControls.play()
        } catch (_: Exception) {}
        pausedByUs.clear()
    }

    /**
     * Goes through `speak`, so it uses the TTS engine and focus handling even in AMap mode.
     */
    fun test() = speak("前方三百米右转，进入人民南路。注意，前方有测速，限速六十。")
}
