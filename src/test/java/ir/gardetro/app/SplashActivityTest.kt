/*
 * Tests that SplashActivity is the launcher entry, that it starts MainActivity and finishes
 * exactly two seconds after onCreate, and that backing out first starts nothing. The main looper
 * is paused under Robolectric and is moved on only by idleFor, so the delay can be probed to the
 * millisecond.
 */
package ir.gardetro.app

import android.os.Looper
import android.os.SystemClock
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @Test
    fun launcherStartsMainActivityAfterTwoSecondsAndFinishes() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)
        // Read before setup so the wait is measured from just before onCreate, not from after the
        // startup frames.
        val created = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val looper = shadowOf(Looper.getMainLooper())

        // Starting the activity moves the clock on by a few frames: the delay counts from onCreate.
        looper.idleFor(Duration.ofMillis(created + 1999 - SystemClock.uptimeMillis()))
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // This brings the clock to exactly 2000 ms after created, so the posted start runs now and
        // not one millisecond earlier.
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun backDuringSplashStartsNothing() {
        val controller = Robolectric.buildActivity(SplashActivity::class.java).setup()
        controller.get().onBackPressedDispatcher.onBackPressed()
        // The activity is fully destroyed before the looper passes the delay; idling three seconds
        // then shows that no pending start outlives it.
        controller.pause().stop().destroy()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(controller.get()).nextStartedActivity)
    }
}
