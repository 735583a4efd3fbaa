/*
 * Exercises RideRecorder through its asynchronous API. init points it at app storage, then start,
 * onFix and stop record a ride. history, preview, export and delete answer through callbacks,
 * which the await helper waits for by idling the main looper. The second test writes a ride's
 * summary and point files by hand before init, to check how init treats a ride that was never
 * stopped.
 */
package com.example.motonav

import android.net.Uri
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RideRecorderTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Runs the main looper until the recorder's callback has come back. */
    private fun <T> await(call: ((T) -> Unit) -> Unit): T {
        // Unit marks "no answer yet", because export and delete answer null on success.
        var result: Any? = Unit
        call { result = it }
        val end = System.currentTimeMillis() + 10_000
        // Sleeping and idling in turn gives background work time to post its callback to the main
        // looper, for at most ten seconds.
        while (result === Unit && System.currentTimeMillis() < end) { Thread.sleep(10); shadowOf(Looper.getMainLooper()).idle() }
        @Suppress("UNCHECKED_CAST") return result as T
    }

    private fun history() = await<List<RideSummary>> { done -> RideRecorder.history { list, _ -> done(list) } }

    @Test fun recordsPreviewsExportsAndDeletesARide() {
        RideRecorder.init(app)
        RideRecorder.start("导航", "去公司")
        val now = System.currentTimeMillis()
        // Five fixes 0.0005 degree of latitude apart, about 55.6 m each, make four steps and about
        // 222 m in all.
        for (i in 0..4) RideRecorder.onFix(30.0 + i * 0.0005, 120.0, now - 40_000 + i * 5_000L, now, 5.0, 30.0)
        RideRecorder.stop()
        val ride = history().single()
        assertEquals("去公司", ride.title)
        assertEquals(5, ride.points)
        assertEquals(222.0, ride.meters, 2.0)
        assertEquals(5, await<List<RidePoint>> { done -> RideRecorder.preview(ride.id) { p, _ -> done(p) } }.size)
        val gpx = File(app.cacheDir, "ride.gpx")
        assertNull(await<String?> { done -> RideRecorder.export(ride.id, Uri.fromFile(gpx), done) })
        assertEquals(5, Regex("<trkpt ").findAll(gpx.readText()).count())
        assertNull(await<String?> { done -> RideRecorder.delete(ride.id, done) })
        assertTrue(history().isEmpty())
    }

    @Test fun aRideLeftActiveIsRecoveredAsInterrupted() {
        val dir = File(app.noBackupFilesDir, "ride_tracks").apply { mkdirs() }
        val id = "6f1c1f6e-0000-4000-8000-000000000001"
        // The summary's point count and distance are zero, so the two points, 111 m and end time
        // asserted below must come from the point lines.
        File(dir, "$id.json").writeText(RideSummary(id, "巡航", "巡航", 1_000, 1_000, 0.0, 0, 0.0, true).json().toString())
        File(dir, "$id.jsonl").writeText(
            """{"lat":30.0,"lng":120.0,"time":1700000000000,"segment":true,"meters":0,"maxKmh":20}
{"lat":30.001,"lng":120.0,"time":1700000010000,"segment":false,"meters":111,"maxKmh":35}
""")
        RideRecorder.init(app)
        val ride = history().single()
        assertTrue(ride.interrupted && !ride.active)
        assertEquals(2, ride.points)
        // The distance and end time are those of the last point line: 111 m, and its time stamp.
        assertEquals(111.0, ride.meters, 0.0)
        assertEquals(1_700_000_010_000, ride.end)
    }
}
