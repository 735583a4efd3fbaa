/*
 * Tests the AMap capture path under Robolectric. A raster build run on a worker thread fails with
 * an IOException whose message shows whether a capturer is available, and a Capturer must report
 * exactly one end for every capture request. Capture timeouts run on the main looper, so the tests
 * advance its clock by hand.
 */
package com.example.motonav

import android.os.Looper
import java.io.IOException
import java.time.Duration
import java.util.concurrent.Executors
import java.util.concurrent.Future
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AmapCaptureTest {
    private val app = RuntimeEnvironment.getApplication()
    private val frame = MapGeo.Frame(30.0, 120.0, 1)

    /** Runs one build off the main thread and returns the message it failed with. */
    private fun buildFailure(): String {
        // The build runs on its own thread because it waits for the capture to end, and the test
        // thread must stay free to advance the main looper.
        val build: Future<*> = Executors.newSingleThreadExecutor().submit { AmapSdkRaster.build(frame, 0.0, 0.0, 1200.0) }
        // Each pass moves the looper clock on 5 s so that capture timeouts can fire, then sleeps
        // briefly to give the worker time.
        while (!build.isDone) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5)); Thread.sleep(50) }
        // Future.get wraps the build's exception in an ExecutionException; its cause must be an
        // IOException carrying the user-facing message.
        return try { build.get(); "built" } catch (e: java.util.concurrent.ExecutionException) {
            assertTrue(e.cause is IOException); e.cause!!.message!!
        }
    }

    @Test fun theServiceProvidesTheCapturerWhileItRuns() {
        AmapCaptureHost.install(app)
        // Installing the host alone is not enough; a capturer exists only between serviceStarted
        // and serviceStopped.
        assertEquals("地图取图器未就绪，请确认后台服务已开启", buildFailure())
        AmapCaptureHost.serviceStarted(app)
        // AMap draws nothing here, so the capture ends in the capturer's own timeout.
        assertEquals("高德地图加载超时，保留当前地图等待重试", buildFailure())
        AmapCaptureHost.serviceStopped(app)
        assertEquals("地图取图器未就绪，请确认后台服务已开启", buildFailure())
    }

    @Test fun eachCaptureEndsOnceWhetherReplacedCancelledOrTimedOut() {
        val capturer = AmapCaptureHost.Capturer(app)
        val ends = ArrayList<String?>()
        capturer.capture(frame, 0, 0, 1200, false, 1) { _, e -> ends += "first: $e" }
        capturer.capture(frame, 0, 0, 600, false, 1) { _, e -> ends += "second: $e" }
        // The second cancel finds nothing running and must not end any capture a second time.
        capturer.cancelCapture(); capturer.cancelCapture()
        capturer.capture(frame, 0, 0, 400, true, 1) { _, e -> ends += "third: $e" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        capturer.close()
        // The first capture ends when the second replaces it, the second when it is cancelled, and
        // the third only through the timeout during the 30 s idle.
        assertEquals(listOf("first: 取图已取消", "second: 取图已取消", "third: 高德地图加载超时，保留当前地图等待重试"), ends)
    }
}
