/*
 * What AmapSdkRaster.build gives back: the screen packet, how many packets it carries, how many
 * building pixels were retained from an earlier packet (0 for a fresh build), and the optional
 * capture and class-colour previews.
 */
package com.example.motonav

import android.graphics.Bitmap

class RasterResult(
    val bytes: ByteArray,
    val layers: Int,
    val retained: Int,
    val preview: Bitmap?,
    val colors: Bitmap?
)
