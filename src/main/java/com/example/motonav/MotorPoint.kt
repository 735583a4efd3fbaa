package com.example.motonav

/** 摩托车算路端点。 */
data class MotorPoint(val lat: Double, val lng: Double, val name: String = "", val id: String = "")
