/*
 * Maps a navigation SDK camera type code to a small icon number, which also indexes the display
 * names. iconOf first consults a table built once, lazily, by reflecting over the SDK's CameraType
 * static int fields and classifying each field by its name. Codes missing from that table fall
 * back to a fixed table, then to UNKNOWN. If the SDK class is absent or reflection fails, only the
 * fixed table is used.
 */
package com.example.motonav

import java.lang.reflect.Modifier
import java.util.HashMap

/** 高德 CameraType → 图标编号。 */
object CamIcons {
    /**
     * Icon numbers are positions in NAMES, so the constants and the NAMES entries must stay in the
     * same order.
     */
    private const val UNKNOWN = 0
    private const val EYE = 1
    private const val SPEED = 2
    private const val LIGHT = 3
    private const val ILLEGAL = 4
    private const val BUS = 5
    private const val EMERGENCY = 6
    private const val BICYCLE = 7
    private const val SECTION_START = 8
    private const val SECTION_END = 9
    private const val FLOW = 10
    private const val ETC = 11
    private const val ZEBRA = 12
    private const val LANE_CHANGE = 13
    private const val PARK = 14
    private const val HORN = 15

    private val NAMES = arrayOf(
        "电子眼", "监控", "测速", "闯红灯", "违章拍照", "公交道", "应急车道", "非机动车道",
        "区间起点", "区间终点", "流动测速", "ETC", "礼让行人", "违法变道", "违停", "禁止鸣笛"
    )

    private val FALLBACK: Map<Int, Int> = mapOf(
        0 to SPEED,
        1 to EYE,
        2 to LIGHT, 3 to ILLEGAL, 4 to BUS, 5 to EMERGENCY,
        6 to BICYCLE, 8 to SECTION_START, 9 to SECTION_END, 10 to FLOW,
        11 to ETC
    )

    private val fromSdk: Map<Int, Int> by lazy {
        val m = HashMap<Int, Int>()
        try {
            val c = Class.forName("com.amap.api.navi.enums.CameraType")
            for (f in c.fields) {
                if (!Modifier.isStatic(f.modifiers) || f.type != Int::class.javaPrimitiveType) continue
                val icon = iconOfField(f.name) ?: continue
                val v = f.getInt(null)
                // When two fields share a value, the first field seen keeps it.
                if (v !in m) m[v] = icon
            }
        } catch (_: Throwable) {}
        m
    }

    private fun iconOfField(field: String): Int? {
        val f = field.uppercase()
        mapOf(
            "SPEED" to SPEED, "SURVEILLANCE" to EYE, "TRAFFICLIGHT" to LIGHT, "BREAKRULE" to ILLEGAL,
            "BUSWAY" to BUS, "EMERGENCY" to EMERGENCY, "BICYCLE" to BICYCLE,
            "INTERVALVELOCITYSTART" to SECTION_START, "INTERVALVELOCITYEND" to SECTION_END,
            "FLOWSPEED" to FLOW, "ETC" to ETC
        )[f]?.let { return it }
        // Substring rules run top to bottom, so their order decides overlaps. The INTERVAL checks
        // come before the SPEED/VELOCITY rule. A field named MOBILE_SPEED becomes FLOW because the
        // FLOW/MOBILE rule comes before SPEED. Unmatched names return null and are skipped by the
        // caller.
        return when {
            f.contains("PEDESTRIAN") || f.contains("ZEBRA") || f.contains("COURTESY") || f.contains("YIELD") -> ZEBRA
            f.contains("LANECHANGE") || f.contains("CHANGELANE") || f.contains("SOLIDLINE") -> LANE_CHANGE
            f.contains("INTERVAL") && f.contains("START") -> SECTION_START
            f.contains("INTERVAL") && f.contains("END") -> SECTION_END
            f.contains("FLOW") || f.contains("MOBILE") -> FLOW
            f.contains("SPEED") || f.contains("VELOCITY") -> SPEED
            f.contains("LIGHT") -> LIGHT
            f.contains("PARK") -> PARK
            f.contains("HONK") || f.contains("WHISTLE") -> HORN
            f.contains("BUS") -> BUS
            f.contains("EMERGENCY") -> EMERGENCY
            f.contains("BICYCLE") || f.contains("NONMOTOR") -> BICYCLE
            f.contains("ETC") -> ETC
            f.contains("BREAK") || f.contains("ILLEGAL") || f.contains("VIOLAT") -> ILLEGAL
            f.contains("SURVEIL") || f.contains("MONITOR") -> EYE
            else -> null
        }
    }

    fun iconOf(type: Int): Int = fromSdk[type] ?: FALLBACK[type] ?: UNKNOWN

    fun name(type: Int): String = NAMES[iconOf(type)]
}
