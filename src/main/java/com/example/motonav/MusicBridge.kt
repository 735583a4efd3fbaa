/*
 * Mirrors the phone's active media session onto the round screen through BleLink and turns screen
 * taps into media commands. A self-reposting main-looper loop started by init calls refresh every
 * 1.5 s. refresh rebuilds the registered controller list when session tokens change, and both
 * refresh and the session callbacks end in publish. publish picks the current player, sends title
 * and artist images only when their text changes, passes cover art to CoverFeeder, and sends the
 * "#Z" state frame only when it differs. onScreenEvent dispatches a command, then check polls the
 * same controller until a change shows or attempts run out.
 */
package com.example.motonav

import android.content.ComponentName
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.media.session.PlaybackState
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent

/**
 * 圆屏音乐信息同步与控制；控制结果用 "#ZACK,*" 状态帧回报圆屏。
 */
object MusicBridge {
    /**
     * Everything is scheduled on this main-looper handler, so the loop, session callbacks, cover
     * retries and checks run one at a time.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var ctx: Context? = null
    private var controllers: List<MediaController> = emptyList()
    /**
     * Kept between publishes so a paused player stays selected while no other session is playing.
     */
    private var current: MediaController? = null
    /**
     * Last sent "title\nartist" and last sent frame; these suppress repeat sends unless force is
     * set.
     */
    private var lastText = ""
    private var lastState = ""
    /**
     * Incremented per command; check compares it so polls left over from an earlier command stop
     * quietly.
     */
    private var operation = 0
    @Volatile
    var info: String = "等待圆屏音乐操作"

    private val callback = object : MediaController.Callback() {
        override fun onMetadataChanged(metadata: MediaMetadata?) = publish()

        override fun onPlaybackStateChanged(state: PlaybackState?) = publish()

        override fun onSessionDestroyed() = refresh()
    }

    /**
     * A second call returns at once because ctx is already set, so only one refresh loop ever
     * runs.
     */
    fun init(context: Context) {
        if (ctx != null) return
        ctx = context.applicationContext
        handler.post(object : Runnable {
            override fun run() {
                refresh()
                handler.postDelayed(this, 1500)
            }
        })
    }

    fun refresh(force: Boolean = false) {
        // Calls from other threads are re-posted so the list and callbacks are only changed on the
        // main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post { refresh(force) }
            return
        }
        val c = ctx ?: return
        // Without notification access the list is empty, and publish then shows the permission
        // prompt as the title.
        val list = if (!AmapProbe.notifEnabled(c)) {
            emptyList()
        } else {
            try {
                val msm = c.getSystemService(Context.MEDIA_SESSION_SERVICE) as MediaSessionManager
                val comp = ComponentName(c, AmapNotifyListener::class.java)
                // Our own session is dropped so it is never mirrored or controlled.
                msm.getActiveSessions(comp).filter { it.packageName != c.packageName }
            } catch (e: SecurityException) {
                emptyList()
            }
        }
        // Token lists are compared in order; callbacks are swapped only on a real change, not on
        // every 1.5 s tick.
        if (controllers.map { it.sessionToken } != list.map { it.sessionToken }) {
            controllers.forEach {
                try {
                    it.unregisterCallback(callback)
                } catch (_: Exception) {
                }
            }
            controllers = list
            controllers.forEach {
                try {
                    it.registerCallback(callback, handler)
                } catch (_: Exception) {
                }
            }
        }
        publish(force)
    }

    private fun publish(force: Boolean = false) {
        val c = ctx ?: return
        // Priority: any playing session, then the previous choice, then the first listed one.
        current = controllers.firstOrNull { it.playbackState?.state == PlaybackState.STATE_PLAYING }
            ?: controllers.firstOrNull { it.sessionToken == current?.sessionToken }
            ?: controllers.firstOrNull()
        val mc = current
        val meta = mc?.metadata
        val title = meta?.getString(MediaMetadata.METADATA_KEY_TITLE)?.takeIf { it.isNotBlank() }
            ?: meta?.getString(MediaMetadata.METADATA_KEY_DISPLAY_TITLE)?.takeIf { it.isNotBlank() }
            ?: if (mc != null) "未知歌曲" else if (AmapProbe.notifEnabled(c)) "暂无音乐播放" else "请开启 MotoNav 通知使用权"
        val artist = meta?.getString(MediaMetadata.METADATA_KEY_ARTIST)?.takeIf { it.isNotBlank() }
            ?: meta?.getString(MediaMetadata.METADATA_KEY_ALBUM_ARTIST)?.takeIf { it.isNotBlank() }
            ?: ""
        val state = mc?.playbackState
        val playing = state?.state == PlaybackState.STATE_PLAYING
        // All three bits depend on the same test, so caps is 7 with a controller and 0 without.
        val caps = (if (mc != null) 0x01 else 0) or
            (if (mc != null) 0x02 else 0) or
            (if (mc != null) 0x04 else 0)
        // Integer division: 215340 ms gives 215 s; with no metadata -1 / 1000 is already 0.
        val durationSec = ((meta?.getLong(MediaMetadata.METADATA_KEY_DURATION) ?: -1) / 1000).toInt()
            .coerceAtLeast(0)
        val posSec = ((state?.position ?: -1) / 1000).toInt().coerceAtLeast(0)
        // Example: a playing track at 42 s of 215 s gives "#Z,1,1,7,215,42".
        val frame = "#Z,${if (mc != null) 1 else 0},${if (playing) 1 else 0},$caps,$durationSec,$posSec"
        if (force || lastText != "$title\n$artist") {
            lastText = "$title\n$artist"
            listOf(5 to title, 6 to artist).forEach { (slot, text) ->
                val image = TextImage.render(text.take(200), 360, if (slot == 5) 32f else 24f)
                BleLink.sendImage(slot, image?.w ?: 0, image?.h ?: 0, image?.data ?: ByteArray(0))
            }
        }
        // Runs on every publish; CoverFeeder's keys decide whether anything is actually resent.
        syncCover(mc, meta, c, force)
        if (force || lastState != frame) {
            lastState = frame
            BleLink.send(frame)
        }
    }

    private fun syncCover(mc: MediaController?, meta: MediaMetadata?, context: Context, force: Boolean) {
        if (mc == null || meta == null) {
            CoverFeeder.clearCover()
            return
        }
        val tKey = track(mc)
        val memBmp = try {
            meta.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART)
                ?: meta.getBitmap(MediaMetadata.METADATA_KEY_ART)
        } catch (t: Throwable) {
            null
        }
        if (memBmp != null && !memBmp.isRecycled) {
            // generationId is part of the key, so a bitmap whose pixels change is treated as a new
            // cover.
            CoverFeeder.feedCover(memBmp, "$tKey#${memBmp.generationId}", force)
            return
        }
        val uriStr = meta.getString(MediaMetadata.METADATA_KEY_ALBUM_ART_URI)
            ?: meta.getString(MediaMetadata.METADATA_KEY_ART_URI)
        if (!uriStr.isNullOrBlank() && (uriStr.startsWith("content://") || uriStr.startsWith("file://"))) {
            val covKey = "$tKey#$uriStr"
            // Skips opening and decoding the URI when CoverFeeder already holds this key.
            if (!force && !CoverFeeder.needsCover(covKey)) return
            val decoded = try {
                context.contentResolver.openInputStream(Uri.parse(uriStr))?.use {
                    BitmapFactory.decodeStream(it)
                }
            } catch (t: Throwable) {
                null
            }
            if (decoded != null) {
                CoverFeeder.feedCover(decoded, covKey, force)
                // Only the bitmap decoded here is recycled; the metadata bitmap above is left
                // untouched.
                decoded.recycle()
                return
            }
        }
        if (CoverFeeder.needsCover(tKey)) {
            // Each new pair of retries at 600 and 1500 ms bumps the sequence, so only the newest
            // pair calls refresh.
            val retrySeq = ++coverRetrySeq
            handler.postDelayed({ if (coverRetrySeq == retrySeq) refresh() }, 600)
            handler.postDelayed({ if (coverRetrySeq == retrySeq) refresh() }, 1500)
        } else {
            CoverFeeder.clearCover()
        }
    }

    private var coverRetrySeq = 0

    /**
     * Track identity, for example "id|Title|Artist|Album"; missing fields become empty strings.
     */
    private fun track(mc: MediaController): String {
        val m = mc.metadata
        return listOf(
            MediaMetadata.METADATA_KEY_MEDIA_ID,
            MediaMetadata.METADATA_KEY_TITLE,
            MediaMetadata.METADATA_KEY_ARTIST,
            MediaMetadata.METADATA_KEY_ALBUM
        ).joinToString("|") { m?.getString(it) ?: "" }
    }

    fun onScreenEvent(action: String, touchInfo: String = "") {
        handler.post {
            // "H" only records the missed touch; "Q" forces a full resend; "P", "N" and "T" are
            // commands; any other action just refreshes.
            if (action == "H") {
                info = "触摸未命中按钮：$touchInfo"
                return@post
            }
            // Refreshing first makes current reflect the sessions as they are now.
            refresh(force = action == "Q")
            if (action == "Q") return@post
            when (action) {
                "P", "N", "T" -> {}
                else -> return@post
            }
            val mc = current
            if (mc == null) {
                info = "收到 $action，但没有可控制的播放器"
                // No player to control, so "#ZACK,5" is sent and nothing is dispatched.
                BleLink.sendEvent("#ZACK,5")
                return@post
            }
            // Snapshot taken before the command; check compares against it.
            val beforeTrack = track(mc)
            val beforePosition = mc.playbackState?.position ?: -1L
            val beforePlaying = mc.playbackState?.state == PlaybackState.STATE_PLAYING
            operation++
            val op = operation
            val name = when (action) {
                "P" -> "上一首"
                "N" -> "下一首"
                else -> "播放/暂停"
            }
            info = "收到$name · ${mc.packageName} · 触摸 $touchInfo"
            // "#ZACK,2" is sent before dispatch, and check later follows with 3 or 4.
            BleLink.sendEvent("#ZACK,2")
            try {
                val code = when (action) {
                    "P" -> KeyEvent.KEYCODE_MEDIA_PREVIOUS
                    "N" -> KeyEvent.KEYCODE_MEDIA_NEXT
                    else -> KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                }
                val now = SystemClock.uptimeMillis()
                // Down and up share the same down time; if neither is handled, transport controls
                // are used instead.
                val down = mc.dispatchMediaButtonEvent(KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))
                val up = mc.dispatchMediaButtonEvent(
                    KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0)
                )
                if (down || up) {
                    info = "$info · 媒体按键"
                } else {
                    when (action) {
                        "N" -> mc.transportControls.skipToNext()
                        "P" -> mc.transportControls.skipToPrevious()
                        else -> if (beforePlaying) mc.transportControls.pause() else mc.transportControls.play()
                    }
                    info = "$info · 会话控制"
                }
                // The first check comes 300 ms later, giving the player time to update its state.
                handler.postDelayed(
                    { check(op, mc, action, beforePlaying, beforeTrack, beforePosition, 0) },
                    300
                )
            } catch (e: Exception) {
                // Any exception reports "#ZACK,4" and forces a full resend.
                info = "$info · 控制失败：${e.javaClass.simpleName}"
                BleLink.sendEvent("#ZACK,4")
                refresh(force = true)
            }
        }
    }

    private fun check(
        op: Int,
        mc: MediaController,
        action: String,
        beforePlaying: Boolean,
        beforeTrack: String,
        beforePosition: Long,
        attempt: Int
    ) {
        // A newer command has started, so this poll chain ends.
        if (operation != op) return
        val after = mc.playbackState
        val changed = if (action == "T") {
            val nowPlaying = after?.state == PlaybackState.STATE_PLAYING
            // A toggle counts as done when a playing player is now paused or stopped, or a
            // non-playing one now plays.
            if (beforePlaying) after?.state == PlaybackState.STATE_PAUSED ||
                after?.state == PlaybackState.STATE_STOPPED else nowPlaying
        } else {
            // A skip counts when the track key changes or the position jumps back: 95000 ms before
            // and 800 after gives 800 < 93500, changed; a start under 2000 ms is never judged by
            // position.
            track(mc) != beforeTrack ||
                (beforePosition > 2000 && after != null && after.position >= 0 &&
                    after.position < beforePosition - 1500)
        }
        if (changed) {
            info = "$info · 播放器已响应"
            BleLink.sendEvent("#ZACK,3")
            refresh(force = true)
        } else if (attempt < 5) {
            handler.postDelayed({
                check(op, mc, action, beforePlaying, beforeTrack, beforePosition, attempt + 1)
            }, 300)
        } else {
            info = "$info · 已发送，但未收到播放器状态变化"
            BleLink.sendEvent("#ZACK,4")
            refresh(force = true)
        }
    }
}
