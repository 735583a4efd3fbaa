/*
 * Holds one route step and derives a short turn code from its action text.
 */
package com.example.motonav

data class MotorStep(
    val instruction: String,
    val road: String,
    val action: String,
    val distance: Int,
    val duration: Int,
    val lights: Int,
    val startIndex: Int,
    val endIndex: Int,
) {
    /** 由 action 得出的方向代码 */
    val dir: String
        get() = when {
            // The checks run in order, so a U-turn wins over any left or right text, and forward
            // or keep phrases match before plain left or right.
            action.contains("掉头") -> "U"
            action.contains("左前") || action.contains("靠左") -> "SL"  // 左前/靠左=向左前行
            action.contains("右前") || action.contains("靠右") -> "SR"
            action.contains("左") -> "L"
            action.contains("右") -> "R"
            else -> "S"
        }
}
