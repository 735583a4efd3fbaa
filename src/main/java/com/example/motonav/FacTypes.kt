/*
 * Classifies the AMap navigation SDK's integer traffic-facility codes by reading its enum constant
 * classes through reflection and matching keywords in the constant names. The lazily built
 * code-to-name map feeds camera detection, an icon number from 16 to 25, and a display label.
 */
package com.example.motonav

import java.lang.reflect.Modifier

object FacTypes {
    private val CLASSES = listOf(
        "com.amap.api.navi.enums.TrafficFacilityType",
        "com.amap.api.navi.enums.AMapNaviTrafficFacilityType",
        "com.amap.api.navi.enums.AimLessModeTrafficFacilityType",
        "com.amap.api.navi.enums.BroadcastType",
        "com.amap.api.navi.enums.FacilityType"
    )
    // Maps the int constants of the SDK's facility enum classes to their upper-cased field names.
    private val names: Map<Int, String> by lazy {
        buildMap {
            // Classes absent from the SDK on the classpath are skipped silently.
            for (cn in CLASSES) try {
                val c = Class.forName(cn)
                for (f in c.fields) if (Modifier.isStatic(f.modifiers) && f.type == Int::class.javaPrimitiveType) {
                    // When two constants share a value, the first class in CLASSES wins.
                    val v = f.getInt(null); if (!containsKey(v)) put(v, f.name.uppercase())
                }
            } catch (_: Throwable) {}
        }
    }
    private val labels = arrayOf("急弯", "学校", "事故多发", "注意行人", "陡坡", "村庄", "窄桥", "落石", "隧道", "注意")
    fun isCamera(type: Int): Boolean { val n = names[type] ?: return false; return "CAMERA" in n || "SPEED" in n || "MONITOR" in n || "SURVEIL" in n || "ELEC" in n }
    /**
     * The first matching branch wins, so a name holding both CURVE and TUNNEL gets 16.
     */
    fun iconOf(type: Int): Int { val n = names[type] ?: return 25; return when {
        "CURVE" in n || "BEND" in n || "TURN" in n || "WINDING" in n || "SHARP" in n -> 16
        "SCHOOL" in n || "CHILD" in n -> 17
        "ACCIDENT" in n -> 18
        "PEDESTRIAN" in n || "ZEBRA" in n || "WALK" in n -> 19
        "SLOPE" in n || "DOWNHILL" in n || "STEEP" in n || "HILL" in n -> 20
        "VILLAGE" in n -> 21
        "BRIDGE" in n -> 22
        "ROCK" in n || "FALL" in n -> 23
        "TUNNEL" in n -> 24
        else -> 25
    } }
    /**
     * Icons 16..25 index labels 0..9, so a TUNNEL name gives 24, which is labels[8], followed by
     * the raw name in parentheses; unknown codes get labels[9] with no suffix.
     */
    fun name(type: Int): String = labels[iconOf(type) - 16] + (names[type]?.let { "($it)" } ?: "")
}
