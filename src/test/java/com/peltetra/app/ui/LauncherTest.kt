/*
 * Checks the app's entry path under Robolectric: the package's launch intent must target
 * SplashActivity, the splash must start MainActivity once two seconds of main-looper time pass,
 * and the home screen built from that intent must show all four cards.
 */
package com.peltetra.app.ui

import android.view.View
import android.os.Looper
import com.peltetra.app.R
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LauncherTest {

    @Test
    fun launcherShowsSplashThenHomeWithFourCards() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(SplashActivity::class.java.name, launch.component!!.className)

        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // Advances the main looper's clock two seconds so a delayed start posted by the splash can
        // run; without it nextStartedActivity stays null and the next line fails.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        for (id in intArrayOf(R.id.cardStartNoGridSampling, R.id.cardStartKmzSampling,
                R.id.cardStartFreeSampling, R.id.cardHistory)) {
            assertTrue(main.findViewById<View>(id)!!.isShown)
        }
    }
}
