/*
 * Checks FavoritePlaces against Robolectric's shared preferences: places are listed newest first,
 * a save close to an existing place replaces it and keeps its id, a blank name is refused, and a
 * save that would add a 51st place is refused.
 */
package com.example.motonav

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import android.content.Context

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FavoritePlacesTest {
    private val c: Context = RuntimeEnvironment.getApplication()

    @Test fun savesNewestFirstReplacesNearbyAndCapsAtFifty() {
        FavoritePlaces.save(c, "公司", "路 1 号", 30.0, 120.0)
        FavoritePlaces.save(c, "家", "", 31.0, 121.0)
        // Newest first, so index 1 is the earlier save, "公司".
        val id = FavoritePlaces.load(c)[1].id
        // 0.00005° of latitude is about 5.5 m from "公司", so this save replaces it, keeps its id,
        // trims the name and moves it to the front.
        FavoritePlaces.save(c, " 新公司 ", "", 30.00005, 120.0)
        assertEquals(listOf("新公司", "家"), FavoritePlaces.load(c).map { it.name })
        assertEquals(id, FavoritePlaces.load(c)[0].id)
        assertThrows(IllegalArgumentException::class.java) { FavoritePlaces.save(c, " ", "", 30.0, 120.0) }
        // 2 places plus 48 more gives 50.
        for (i in 2 until 50) FavoritePlaces.save(c, "p$i", "", 20.0 + i * 0.01, 110.0)
        assertThrows(IllegalArgumentException::class.java) { FavoritePlaces.save(c, "多", "", 10.0, 100.0) }
        // At the cap this save still succeeds because it lands on the coordinates of "家" and
        // replaces it; removing one place then leaves 49.
        FavoritePlaces.save(c, "家 2", "", 31.0, 121.0)
        FavoritePlaces.remove(c, id)
        assertEquals(49, FavoritePlaces.load(c).size)
    }
}
