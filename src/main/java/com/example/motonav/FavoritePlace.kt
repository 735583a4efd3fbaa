/*
 * An immutable saved destination with an id, name, address and coordinates.
 */
package com.example.motonav

data class FavoritePlace(
    val id: String,
    val name: String,
    val addr: String,
    val lat: Double,
    val lng: Double
)
