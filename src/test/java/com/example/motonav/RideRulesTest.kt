/*
 * Tests, run without Android, for the rule classes behind recording and guidance. These cover the
 * fix gate that starts, extends or drops a track, the cruise idle timer, the arrival policy's
 * session tokens, the MotorTrack matcher and the RouteMapPlan sampler. Each test feeds fixed
 * coordinates and times and checks the decision at every step. Order matters inside a test,
 * because each offer or update is judged against the state the earlier calls left behind.
 */
package com.example.motonav

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules that ride recording, cruise and guidance rest on. */
class RideRulesTest {
    private val t0 = 1_700_000_000_000L

    @Test fun gateStartsExtendsDropsAndSplitsTheTrack() {
        val g = RideTrackMath.Gate()
        // offer answers 2 where a segment starts, 1 where it is extended and 0 where the fix is
        // dropped. Here the time is given in seconds while the clock is in milliseconds, and the
        // fix still starts the track.
        assertEquals(2, g.offer(30.0, 120.0, t0 / 1000, t0, 10.0)) // seconds stamp, first fix
        assertEquals(0, g.offer(30.0001, 120.0, t0 + 1_000, t0 + 1_000, 10.0)) // under 2 s
        // Measured from the first kept point, 0.0005 degree of latitude is about 55.6 m, which is
        // added to addedMeters.
        assertEquals(1, g.offer(30.0005, 120.0, t0 + 5_000, t0 + 5_000, 10.0))
        assertEquals(55.6, g.addedMeters, 0.5)
        assertEquals(0, g.offer(30.0010, 120.0, t0 + 9_000, t0 + 9_000, 120.0)) // poor accuracy
        // About 11 km in 7 s from the last kept point opens a new segment instead of adding a
        // step.
        assertEquals(2, g.offer(30.1, 120.0, t0 + 12_000, t0 + 12_000, 10.0)) // implausible jump
        // A fix at 0,0 is dropped even though its accuracy is good.
        assertEquals(0, g.offer(0.0, 0.0, t0 + 20_000, t0 + 20_000, 5.0))
    }

    @Test fun cruiseStopsOnlyAfterTenQuietMinutesWithFreshFixes() {
        val c = CruiseIdleTimer()
        c.start(0)
        var t = 0L
        // One slow fix every 10 s from 0 through TIMEOUT_MS; the last one lands at t - 10_000.
        while (t <= CruiseIdleTimer.TIMEOUT_MS) { c.onFix(t, 0, 0.5, 30.0, 120.0, 10.0); t += 10_000 }
        assertTrue(c.shouldStop(t - 10_000))
        // Asked 30 s after the last fix, the timer refuses to stop.
        assertFalse(c.shouldStop(t + 20_000)) // the last fix is stale

        c.start(0); t = 0
        while (t <= CruiseIdleTimer.TIMEOUT_MS) {
            // A single faster fix at 300 s restarts the quiet interval, so the full timeout has
            // not passed by the end of the loop.
            c.onFix(t, 0, if (t == 300_000L) 20.0 else 0.5, 30.0, 120.0, 10.0); t += 10_000
        }
        assertFalse(c.shouldStop(t - 10_000)) // moving restarted the interval
        c.start(0); t = 0
        while (t <= CruiseIdleTimer.TIMEOUT_MS) { c.onFix(t, 0, 0.5, 30.0, 120.0, 10.0); t += 20_000 }
        assertFalse(c.shouldStop(t - 20_000)) // fix gaps over 15 s never add up
    }

    @Test fun arrivalPolicyHonoursOnlyTheCurrentSession() {
        val p = ArrivalPolicy()
        // Each prepare hands out a new session token, and only the newest one is honoured.
        val old = p.prepare()
        val now = p.prepare()
        assertFalse(p.begin(old, false))
        assertFalse(p.arrive(now)) // not running yet
        assertTrue(p.begin(now, true))
        // A session begins only once, and the simulation flag given to begin is remembered.
        assertFalse(p.begin(now, true))
        assertTrue(p.isSimulation(now))
        // Cancelling the stale token leaves the current session open.
        p.cancel(old)
        assertTrue(p.acceptsGuidance(now))
        assertTrue(p.arrive(now))
        assertFalse(p.isOpen(now))
        assertEquals("S", ArrivalPolicy.guidanceDirection("A"))
    }

    @Test fun motorTrackKeepsProgressForwardAndArrivesAfterADwell() {
        val track = MotorTrack(arrayOf(doubleArrayOf(30.0, 120.0), doubleArrayOf(30.0, 120.002), doubleArrayOf(30.0, 120.004)))
        // Converts metres east into longitude at latitude 30, where a degree spans 111 320 × cos
        // 30°, about 96 405 m. Each 0.002-degree leg is therefore about 193 m, and the track about
        // 386 m.
        val lng = { m: Double -> 120.0 + m / (111_320.0 * Math.cos(Math.toRadians(30.0))) }
        assertEquals(100.0, track.update(30.0, lng(100.0), 5.0, 10.0, 0)!!.progress, 1.0)
        assertNull(track.update(30.0, lng(110.0), 5.0, 10.0, 200)) // under 400 ms
        assertNull(track.update(30.05, lng(110.0), 5.0, 10.0, 1_000)) // a jump of kilometres
        assertEquals(150.0, track.update(30.0, lng(150.0), 5.0, 10.0, 2_000)!!.progress, 1.0)
        // Falling back to 120 m leaves progress at 150, because progress only moves forward.
        assertEquals(150.0, track.update(30.0, lng(120.0), 5.0, 10.0, 3_000)!!.progress, 1.0)
        var m: MotorTrack.Match? = null
        // Five fixes one second apart, 5 m short of the end with the fourth argument at 0, make
        // the dwell that ends in arrival.
        for (i in 0..4) m = track.update(30.0, lng(track.total - 5), 5.0, 0.0, 10_000L + i * 1_000)
        assertTrue(m!!.arrived)
        assertFalse(MotorTrack(arrayOf(doubleArrayOf(30.0, 120.0), doubleArrayOf(30.0, 120.001)))
            .update(30.0, 120.001, 5.0, 0.0, 0)!!.arrived) // starting at the end is no arrival
    }

    @Test fun routePlanSamplesEveryStepAndFollowsProgress() {
        // Flat x,y pairs: 1000 m along x, then 500 m along y, 1500 m in all.
        val plan = RouteMapPlan(doubleArrayOf(0.0, 0.0, 1_000.0, 0.0, 1_000.0, 500.0))
        // Nodes fall every 600 m along the path, plus the end: 0, 600, 1200 and 1500.
        assertEquals(listOf(0.0, 600.0, 1_200.0, 1_500.0), plan.nodes.map { it.distance })
        assertEquals(1_000.0, plan.nodes[2].x, 0.0)
        // 1200 m is 1000 m along the first leg and 200 m up the second, so node 2 sits at (1000,
        // 200).
        assertEquals(200.0, plan.nodes[2].y, 0.0)
        // The point (1010, 300) lies 300 m up the second leg, giving 1300, close to the 1200
        // passed as the last argument.
        assertEquals(1_300.0, plan.progress(1_010.0, 300.0, 1_200.0), 0.5)
        assertEquals(400.0, plan.progress(400.0, 5.0, 1_400.0), 0.5) // far off: searched again
        assertEquals(3, plan.target(1_000.0, false))
        // With the flag set, the target at 1000 m is the node before: 2 instead of 3.
        assertEquals(2, plan.target(1_000.0, true))
    }
}
