/*
 * The launcher: the home screen, built in code like ToooonyActivity. It shows the round-screen link,
 * starts pairing (ToooonyActivity), permissions, starts and stops the background service, route planning,
 * favourites, recent trips, cruise and the AMap navigation page, and holds the settings: map style,
 * map and weather keys, voice, incoming calls, brightness, weather, music, ride recording and the
 * last crash. The live guidance page ("数据页") replaces the home screen while shown and is
 * refreshed every 500 ms from NaviBridge's ui fields or WebMotorGuide; a web simulation can be
 * paused there and its speed changed. ToooonyActivity comes back with the extra toooony_show_home,
 * RoutePlanActivity with show_guidance.
 */
package com.example.motonav

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog

/**
 * Shows one of two content views at a time: home, built once in onCreate, or guide, the live page.
 * The menu, back key and incoming intents swap them with setContentView, and refresh tells them
 * apart by whether guide currently has a parent.
 */
class MainActivity : ComponentActivity() {
    /**
     * Main-thread handler that runs refresh; the guidance page is only updated while refresh keeps
     * re-posting itself.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The parent of the layout that page() returns. setContentView(home) puts the whole home
     * screen back.
     */
    private lateinit var home: View
    /**
     * Built once by guidancePage and reused, so its child views keep their references in the
     * guide* fields below.
     */
    private lateinit var guide: View
    private lateinit var linkStatus: TextView
    private lateinit var guideArrow: TurnArrowView
    private lateinit var guideDist: TextView
    private lateinit var guideRoad: TextView
    private lateinit var guideRemain: TextView
    private lateinit var guideExtra: TextView
    private lateinit var sim: LinearLayout
    private lateinit var suggest: LinearLayout
    private lateinit var settingsInfo: TextView
    /**
     * Its label is rewritten by refresh from NaviBridge.cruising, so it follows cruise state
     * changes made elsewhere within 500 ms.
     */
    private lateinit var cruise: android.widget.Button

    /** The permissions the manifest asks for at run time; the service starts whatever is granted. */
    private val permissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        // Runs whatever the user answered, so the service starts even when every permission is
        // refused; only the toast differs.
        NavService.start(this)
        toast(if (it.values.all { granted -> granted }) "权限已授予，后台服务已启动" else "部分权限未授予，相关功能不可用")
    }
    /**
     * Enables and starts CallWatcher without checking the result map, so the switch stays on even
     * if the call permissions are refused.
     */
    private val callPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        CallWatcher.setEnabled(this, true)
        CallWatcher.start(this)
    }

    /**
     * Runs every 500 ms between onResume and onPause. Only the page that is showing is refreshed:
     * settingsInfo is not updated while the guidance page is up.
     */
    private val refresh = object : Runnable {
        override fun run() {
            // Blank statuses are dropped so an idle link adds no empty line.
            linkStatus.text = listOf(ToooonyLink.status, BleLink.status).filter { it.isNotBlank() }.joinToString("\n")
            // guide.parent is non-null only while setContentView(guide) has made it the content.
            if (guide.parent != null) showGuidance() else settingsInfo.text = settingsText()
            cruise.text = if (NaviBridge.cruising) "结束巡航" else "开始巡航"
            handler.postDelayed(this, 500)
        }
    }

    /**
     * The four loads run before the views below read CallWatcher.enabled, Brightness.auto and
     * Brightness.manualLevel for their starting state.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Weather.init(this); CallWatcher.load(this); Brightness.load(this); NaviVoice.load(this)
        val root = page()
        home = root.parent as View
        root.addView(label(BootBrand.label, 28f, true).apply { gravity = Gravity.CENTER; typeface = NavStyle.BOLD })
        root.addView(label("摩托车圆屏导航", 15f).apply { gravity = Gravity.CENTER; setPadding(0, dp(8), 0, dp(20)) })

        val screen = card(root, "圆屏")
        linkStatus = label(ToooonyLink.status, 16f).apply { setTextColor(NavStyle.TEXT); setPadding(0, dp(10), 0, 0) }
        screen.addView(linkStatus)
        screen.addView(button("连接 Toooony", true) { startActivity(Intent(this, ToooonyActivity::class.java)) })
        screen.addView(button("1. 授予权限") { permissions.launch(runtimePermissions()) })
        screen.addView(button("停止后台服务") { NavService.stop(this) })

        val navigation = card(root, "导航")
        navigation.addView(button("规划路线", true) { startActivity(Intent(this, RoutePlanActivity::class.java)) })
        // Swaps the whole content to the guidance page; onBackPressed and the page's 返回首页 button
        // swap back.
        navigation.addView(button("数据页") { setContentView(guide) })
        // The first callback is empty; choosing a place opens route planning for it.
        navigation.addView(button("常用目的地") { FavoritePlacesUi.manage(this, {}) { plan(it.name, it.addr, it.lat, it.lng) } })
        navigation.addView(button("最近导航") { recentTrips() })
        // startCruise returns a message only when it cannot start, and that message is shown as a
        // toast.
        cruise = button("开始巡航") {
            if (NaviBridge.cruising) NaviBridge.stopCruise()
            else NaviBridge.startCruise(this)?.let { toast(it) }
        }
        navigation.addView(cruise)
        navigation.addView(button("高德导航页") { NaviBridge.startNaviComponent(this) })

        val settings = card(root, "设置")
        settings.addView(button("地图风格") { mapStyle() })
        settings.addView(button("地图 Key 与天气 Key") { keys() })
        settings.addView(button("语音播报") { voice() })
        // Turning the switch on only asks for the permissions; callPermissions' callback does the
        // enabling. Turning it off disables at once.
        settings.addView(switch("来电显示", CallWatcher.enabled) { on ->
            if (on) callPermissions.launch(CallWatcher.PERMS) else CallWatcher.setEnabled(this, false)
        })
        settings.addView(switch("圆屏亮度按日出日落自动", Brightness.auto) { Brightness.changeAuto(it) })
        // Range 0–255; only changes the user makes are passed on, see seek.
        settings.addView(seek(255, Brightness.manualLevel) { Brightness.changeManual(it) })
        settings.addView(button("查询天气") { Weather.request() })
        settings.addView(button("天气详情") { AlertDialog.Builder(this).setTitle("天气").setMessage(Weather.detailText()).setPositiveButton("关闭", null).show() })
        settings.addView(button("音乐通知使用权") { startActivity(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) })
        settings.addView(switch("自动记录骑行轨迹", RideRecorder.enabled) { RideRecorder.enabled = it })
        settings.addView(button("骑行轨迹") { startActivity(Intent(this, RideHistoryActivity::class.java)) })
        settings.addView(button("上次崩溃") { crash() })
        settingsInfo = label("", 13f).apply { setPadding(0, dp(12), 0, 0) }
        settings.addView(settingsInfo)

        guide = guidancePage()
        // Sends the launch intent through the same extras handling as later intents, so a
        // show_guidance start opens directly on the guide page.
        onNewIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // If both extras are present, the second check runs last and home wins.
        if (intent.getBooleanExtra("show_guidance", false)) setContentView(guide)
        if (intent.getBooleanExtra("toooony_show_home", false)) { setContentView(home); toast("圆屏已连接") }
    }

    /**
     * Posting on resume and removing on pause keeps exactly one refresh chain alive while the page
     * is visible.
     */
    override fun onResume() { super.onResume(); handler.post(refresh) }
    override fun onPause() { handler.removeCallbacks(refresh); super.onPause() }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // From the guide page, back returns to home instead of finishing the activity.
        if (guide.parent != null) setContentView(home) else @Suppress("DEPRECATION") super.onBackPressed()
    }

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * The listener is attached after isChecked is set, so the starting value does not fire change.
     */
    private fun switch(text: String, checked: Boolean, change: (Boolean) -> Unit) = Switch(this).apply {
        this.text = text; textSize = 16f; setTextColor(NavStyle.TEXT); minHeight = dp(56); isChecked = checked
        setOnCheckedChangeListener { _, on -> change(on) }
    }

    /** A slider that reports the values a person sets. */
    private fun seek(max: Int, value: Int, change: (Int) -> Unit) = SeekBar(this).apply {
        // max is set before progress because progress is clamped to the current max. With the
        // default of 100, a brightness of 200 would be stored as 100.
        this.max = max; progress = value
        setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            // Programmatic changes (fromUser false) are ignored, so only the user's drags reach
            // change.
            override fun onProgressChanged(s: SeekBar, v: Int, fromUser: Boolean) { if (fromUser) change(v) }
            override fun onStartTrackingTouch(s: SeekBar) = Unit
            override fun onStopTrackingTouch(s: SeekBar) = Unit
        })
    }

    /**
     * Location, camera and CallWatcher's permissions, plus POST_NOTIFICATIONS only on API 33 and
     * later, where it is a runtime permission.
     */
    private fun runtimePermissions(): Array<String> = (listOf(Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CAMERA) + CallWatcher.PERMS +
        (if (Build.VERSION.SDK_INT >= 33) listOf(Manifest.permission.POST_NOTIFICATIONS) else emptyList())).toTypedArray()

    /**
     * RoutePlanActivity receives the destination as the name, addr, lat and lng extras.
     */
    private fun plan(name: String, addr: String, lat: Double, lng: Double) {
        startActivity(Intent(this, RoutePlanActivity::class.java)
            .putExtra("name", name).putExtra("addr", addr).putExtra("lat", lat).putExtra("lng", lng))
    }

    /**
     * NavHistory's order is kept; tapping entry i plans items[i].
     */
    private fun recentTrips() {
        val items = NavHistory.load(this)
        // toast returns Unit, so the empty case shows a hint and leaves before any dialog is
        // built.
        if (items.isEmpty()) return toast("还没有最近导航")
        AlertDialog.Builder(this).setTitle("最近导航")
            .setItems(items.map { "${it.name}\n${it.addr}" }.toTypedArray()) { _, i -> items[i].let { plan(it.name, it.addr, it.lat, it.lng) } }
            .setNeutralButton("清空") { _, _ -> NavHistory.clear(this) }
            .setNegativeButton("关闭", null).show()
    }

    /** The styles MapFeeder draws, with their previews; the choice goes to prefs motonav/map_style. */
    private fun mapStyle() {
        // The style is stored under map_style in the motonav preferences that this activity also
        // uses for nav_muted.
        val prefs = getSharedPreferences("motonav", MODE_PRIVATE)
        val styles = listOf(MapStylePolicy.ORIGINAL to "高德原版", MapStylePolicy.VICE_CITY to "罪恶都市",
            MapStylePolicy.MINIMAL to "极简道路", MapStylePolicy.DRAGON_RADAR to "龙之雷达", MapStylePolicy.TOOOONY_BABY to "速度黑")
        val previews = mapOf(MapStylePolicy.ORIGINAL to R.drawable.theme_0, MapStylePolicy.VICE_CITY to R.drawable.theme_1,
            MapStylePolicy.MINIMAL to R.drawable.theme_5, MapStylePolicy.DRAGON_RADAR to R.drawable.theme_11,
            MapStylePolicy.TOOOONY_BABY to R.drawable.theme_13)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        // An absent key falls back to VICE_CITY, and normalize is applied before comparing, so the
        // 当前 mark matches the stored style as normalized.
        val current = MapStylePolicy.normalize(prefs.getInt("map_style", MapStylePolicy.VICE_CITY))
        // Assigned only after the loop; the row click listeners that dismiss it can fire only once
        // the dialog is shown, so it is set by then.
        lateinit var dialog: AlertDialog
        for ((style, name) in styles) {
            list.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL; setPadding(0, dp(6), 0, dp(6))
                // getValue throws for a style without an entry in previews; every style listed in
                // styles has one.
                addView(ImageView(this@MainActivity).apply { setImageResource(previews.getValue(style)) }, LinearLayout.LayoutParams(dp(48), dp(48)))
                // Only the speed style gets a second preview image beside its theme icon.
                if (style == MapStylePolicy.TOOOONY_BABY) addView(ImageView(this@MainActivity).apply {
                    setImageResource(R.drawable.theme_speed_preview) }, LinearLayout.LayoutParams(dp(48), dp(48)).apply { leftMargin = dp(6) })
                addView(TextView(this@MainActivity).apply {
                    text = if (style == current) "$name（当前）" else name; textSize = 17f; setPadding(dp(14), 0, 0, 0)
                })
                // Saving, closing and toasting happen together; nothing here redraws the screen
                // map.
                setOnClickListener { prefs.edit().putInt("map_style", style).apply(); dialog.dismiss(); toast("地图风格：$name") }
            })
        }
        dialog = AlertDialog.Builder(this).setTitle("圆屏地图风格").setView(list).setNegativeButton("关闭", null).show()
    }

    /**
     * The Amap key field starts empty and shows only a masked hint of the stored key, while the
     * weather host field is prefilled with the current value.
     */
    private fun keys() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        val amap = EditText(this).apply { hint = "高德 Key（${Keys.mask(Keys.userAmap(this@MainActivity))}）"; setSingleLine() }
        val host = EditText(this).apply { hint = "和风 API Host（xxxx.qweatherapi.com）"; setSingleLine(); setText(Weather.host()) }
        val key = EditText(this).apply { hint = "和风 API Key"; setSingleLine() }
        box.addView(amap); box.addView(host); box.addView(key)
        box.addView(TextView(this).apply { text = "签名 SHA1：${Keys.signSha1(this@MainActivity)}\n${Keys.applyInfo}"; textSize = 13f })
        val dialog = AlertDialog.Builder(this).setTitle("地图 Key 与天气 Key").setView(box)
            .setPositiveButton("保存", null).setNegativeButton("取消", null).create()
        // The click handler is replaced after show so that a rejected weather key keeps the dialog
        // open instead of closing it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                try {
                    // The weather host and key are saved only when a key was typed. An
                    // IllegalArgumentException from save is shown on the key field and the dialog
                    // stays open.
                    if (key.text.isNotBlank()) Weather.save(host.text.toString(), key.text.toString())
                } catch (e: IllegalArgumentException) { key.error = e.message; return@setOnClickListener }
                // && skips Keys.save when the field is blank; changed is true only if save reports
                // a change, and only then is the key applied and a restart offered.
                val changed = amap.text.isNotBlank() && Keys.save(this, amap.text.toString())
                if (changed) Keys.apply(this)
                dialog.dismiss()
                // Shows Keys.applyInfo, or Weather.info when that is blank.
                val b = AlertDialog.Builder(this).setTitle("已保存").setMessage(Keys.applyInfo.ifBlank { Weather.info })
                if (changed) b.setPositiveButton("重启生效") { _, _ -> Keys.restartApp(this) }.setNegativeButton("稍后", null)
                else b.setPositiveButton("好", null)
                b.show()
            }
        }
        dialog.show()
    }

    /**
     * Each row's label captures the setting at the moment the dialog is built, so a choice takes
     * effect but shows up only when the dialog is reopened.
     */
    private fun voice() {
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(dp(20), dp(8), dp(20), 0) }
        fun row(text: String, action: () -> Unit) = box.addView(TextView(this).apply {
            this.text = text; textSize = 16f; minHeight = dp(44); gravity = Gravity.CENTER_VERTICAL; setOnClickListener { action() }
        })
        fun choose(title: String, names: List<String>, pick: (Int) -> Unit) =
            AlertDialog.Builder(this).setTitle(title).setItems(names.toTypedArray()) { _, i -> pick(i) }.show()
        row("播报方式：${if (NaviVoice.mode == NaviVoice.MODE_AMAP) "高德自带" else "手机语音引擎"}") {
            choose("播报方式", listOf("高德自带", "手机语音引擎")) { NaviVoice.setMode(if (it == 0) NaviVoice.MODE_AMAP else NaviVoice.MODE_SYSTEM) }
        }
        row("语音引擎：${NaviVoice.engineLabel()}") {
            val engines = NaviVoice.engines()
            // Entry 0 maps to "" (the phone default); entry i maps to engines[i - 1].
            choose("语音引擎", listOf("手机默认") + engines.map { it.second }) { NaviVoice.setEngine(if (it == 0) "" else engines[it - 1].first) }
        }
        row("音色：${NaviVoice.currentVoiceLabel()}") {
            val voices = NaviVoice.zhVoices()
            // Same offset as the engines: 0 is the engine default "", i is voices[i - 1].
            choose("音色", listOf("引擎默认") + voices.map { NaviVoice.voiceLabel(it) }) { NaviVoice.setVoice(if (it == 0) "" else voices[it - 1].name) }
        }
        // Rate and pitch share one slider mapping. Progress 0–150 stands for 0.5–2.0, so a rate of
        // 1.0 shows as 50, and dragging to 100 sets 1.5. The toInt conversion truncates toward
        // zero.
        for ((title, get, set) in listOf(Triple("语速", { NaviVoice.rate }, NaviVoice::setRate), Triple("音调", { NaviVoice.pitch }, NaviVoice::setPitch))) {
            box.addView(TextView(this).apply { text = title; textSize = 14f })
            box.addView(seek(150, ((get() - 0.5f) * 100).toInt()) { set(0.5f + it / 100f) })
        }
        val ducks = listOf("不处理其他音乐", "压低其他音乐", "暂停其他音乐")
        // The choice index is passed straight to setDuck, and NaviVoice.duck indexes the same
        // three labels.
        row("其他音乐：${ducks[NaviVoice.duck]}") { choose("播报时其他音乐", ducks) { NaviVoice.setDuck(it) } }
        row("播报量：${if (NaviVoice.broadcast == NaviVoice.BC_DETAIL) "详细" else "简洁"}") {
            choose("播报量", listOf("详细", "简洁")) { NaviVoice.setBroadcast(if (it == 0) NaviVoice.BC_DETAIL else NaviVoice.BC_CONCISE) }
        }
        val prefs = getSharedPreferences("motonav", MODE_PRIVATE)
        // The preference is written before NaviVoice.muted is set.
        box.addView(switch("导航静音", prefs.getBoolean("nav_muted", false)) { on ->
            prefs.edit().putBoolean("nav_muted", on).apply(); NaviVoice.muted = on
        })
        row("试听") { NaviVoice.test() }
        box.addView(TextView(this).apply { text = "${NaviVoice.status}\n${NaviVoice.duckInfo}\n${NaviVoice.broadcastInfo}"; textSize = 13f })
        AlertDialog.Builder(this).setTitle("语音播报").setView(android.widget.ScrollView(this).apply { addView(box) })
            .setPositiveButton("完成", null).show()
    }

    /**
     * The clear button is offered only when there is a crash to clear; a blank log shows a
     * placeholder instead.
     */
    private fun crash() {
        val text = CrashLog.last()
        val b = AlertDialog.Builder(this).setTitle("上次崩溃").setMessage(text.ifBlank { "没有崩溃记录" })
        if (text.isNotBlank()) b.setNeutralButton("清除") { _, _ -> CrashLog.clear() }
        b.setPositiveButton("关闭", null).show()
    }

    /**
     * One line per subsystem. The music line gets a note appended when AmapNotifyListener lacks
     * notification access.
     */
    private fun settingsText() = listOf(
        "天气：${Weather.info}", "来电：${CallWatcher.lastInfo}", "亮度：${if (Brightness.auto) "自动" else "手动 ${Brightness.manualLevel}"} ${Brightness.desc}",
        "音乐：${MusicBridge.info}" + if (AmapProbe.notifEnabled(this)) "" else "（未开启通知使用权）",
        "轨迹：${RideRecorder.status()}", "地图：${MapFeeder.screenMapStatus()}"
    ).joinToString("\n")

    /**
     * The live guidance page: turn arrow, distance to the turn, road, what remains, speed, lights,
     * camera and lanes, the simulation's controls, faster route, exit.
     */
    private fun guidancePage(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; gravity = Gravity.CENTER_HORIZONTAL
            setPadding(dp(20), dp(24), dp(20), dp(28)); setBackgroundColor(NavStyle.BG)
        }
        guideArrow = TurnArrowView(this).apply { color = NavStyle.PINK }
        root.addView(guideArrow, LinearLayout.LayoutParams(dp(180), dp(180)))
        guideDist = label("--", 56f, true).apply { gravity = Gravity.CENTER; typeface = NavStyle.NUM }
        guideRoad = label("", 22f).apply { gravity = Gravity.CENTER; setTextColor(NavStyle.TEXT) }
        guideRemain = label("", 16f).apply { gravity = Gravity.CENTER; setPadding(0, dp(10), 0, 0) }
        guideExtra = label("", 16f).apply { gravity = Gravity.CENTER; setTextColor(NavStyle.TEXT); setPadding(0, dp(10), 0, 0) }
        root.addView(guideDist); root.addView(guideRoad); root.addView(guideRemain); root.addView(guideExtra)
        sim = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        sim.addView(button("暂停模拟") { WebMotorGuide.togglePause() })
        // 模拟速度按 30/60/90/120 轮换
        sim.addView(button("模拟速度") {
            // getOrElse also covers a speed not in the list: indexOf gives -1, and -1 + 1 picks
            // 30. From 120, index 4 is out of range and the cycle wraps to 30.
            WebMotorGuide.simulationKmh = SIM_KMH.getOrElse(SIM_KMH.indexOf(WebMotorGuide.simulationKmh) + 1) { SIM_KMH[0] }
        })
        root.addView(sim, LinearLayout.LayoutParams(-1, -2))
        suggest = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        suggest.addView(button("换更快的路线", true) { NaviBridge.acceptSuggest() })
        suggest.addView(button("忽略") { NaviBridge.clearSuggest() })
        root.addView(suggest, LinearLayout.LayoutParams(-1, -2))
        // A web guide that is active or has arrived is stopped; otherwise the SDK navigation is
        // exited.
        root.addView(button("退出导航") { if (WebMotorGuide.active || WebMotorGuide.arrived) WebMotorGuide.stop() else NaviBridge.exitNavi() })
        root.addView(button("返回首页") { setContentView(home) })
        // fillViewport stretches the page to at least screen height, so the background covers the
        // whole screen when the content is short.
        return android.widget.ScrollView(this).apply { isFillViewport = true; setBackgroundColor(NavStyle.BG); addView(root) }
    }

    /**
     * Picks one source in order: the web guide if active or arrived, a fixed arrival line if the
     * SDK has arrived, otherwise NaviBridge's live ui fields.
     */
    private fun showGuidance() {
        val web = WebMotorGuide.active || WebMotorGuide.arrived
        // Each branch yields a List<Any> in the same order (direction, turn metres, road,
        // remaining metres, remaining seconds); the casts below depend on that order and those
        // types.
        val (dir, dist, road, remainM, remainS) = if (web) listOf(WebMotorGuide.direction, WebMotorGuide.turnMeters,
            WebMotorGuide.instruction, WebMotorGuide.remaining, WebMotorGuide.remainingS)
        else if (NaviBridge.uiArrived) listOf("A", 0, "已到达目的地", 0, 0)
        else listOf(NaviBridge.uiDir, NaviBridge.uiDist, NaviBridge.uiNextRoad.ifBlank { NaviBridge.uiCurRoad }, NaviBridge.uiRemainM, NaviBridge.uiRemainS)
        // Idle means there is no web guide and the SDK has nothing to show; then
        // NaviBridge.lastInfo replaces the road and the distance is shown as -1.
        val idle = !web && !NaviBridge.uiHasInfo
        // A blank direction falls back to "S". The angle is used only for SDK guidance, and is
        // null for the web guide.
        guideArrow.dir = (dir as String).ifBlank { "S" }; guideArrow.angle = if (web) null else NaviBridge.uiAngle; guideArrow.invalidate()
        val (number, unit) = NavStyle.distParts(if (idle) -1 else dist as Int)
        guideDist.text = "$number$unit"
        guideRoad.text = if (idle) NaviBridge.lastInfo else road as String
        // For the SDK, ShareGuide.info is added on its own line when it is non-blank; the web
        // guide adds its status instead.
        guideRemain.text = if (idle) (if (web) WebMotorGuide.status else "") else
            "剩余 ${NavStyle.distText(remainM as Int)} · ${NavStyle.durText(remainS as Int)}" +
                if (web) "\n${WebMotorGuide.status}" else ShareGuide.info.let { if (it.isBlank()) "" else "\n$it" }
        val speed = if (web) WebMotorGuide.speed else NaviBridge.uiSpeed
        // Traffic lights, speed cameras and lanes come only from live SDK guidance, so they are
        // hidden for the web guide and after SDK arrival.
        val sdk = !web && !NaviBridge.uiArrived
        // 车道：推荐的 ■，其余 □（255 为不推荐）
        val lanes = NaviBridge.uiLanes.let { l -> (1 until l.size step 2).joinToString(" ") { if (l[it] == 255) "□" else "■" } }
        // Empty entries are filtered out, so missing data leaves no blank lines.
        guideExtra.text = listOf(
            if (!idle && speed >= 0) "车速 $speed km/h" else "",
            if (!sdk || NaviBridge.uiLights <= 0) "" else "红绿灯 ${NaviBridge.uiLights} 个" +
                if (NaviBridge.uiLightDist >= 0) " · 下一个 ${NavStyle.distText(NaviBridge.uiLightDist)}" else "",
            if (!sdk || NaviBridge.uiCamLimit <= 0) "" else "测速 ${NaviBridge.uiCamLimit} km/h · ${NavStyle.distText(NaviBridge.uiCamDist)}",
            if (!sdk || lanes.isEmpty()) "" else "车道 $lanes"
        ).filter { it.isNotBlank() }.joinToString("\n")
        // The simulation controls appear only for an active web guide that is simulating; their
        // labels follow paused and the current speed.
        sim.visibility = if (WebMotorGuide.active && WebMotorGuide.simulation) View.VISIBLE else View.GONE
        (sim.getChildAt(0) as android.widget.Button).text = if (WebMotorGuide.paused) "继续模拟" else "暂停模拟"
        (sim.getChildAt(1) as android.widget.Button).text = "模拟速度：${WebMotorGuide.simulationKmh} km/h"
        // The faster-route offer is shown only while NaviBridge reports minutes saved above zero.
        suggest.visibility = if (NaviBridge.uiSuggestMin > 0) View.VISIBLE else View.GONE
        (suggest.getChildAt(0) as android.widget.Button).text = "换更快的路线（省 ${NaviBridge.uiSuggestMin} 分钟）"
    }

    companion object {
        /** The simulation speeds the page steps through, in km/h. */
        private val SIM_KMH = listOf(30, 60, 90, 120)
    }
}
