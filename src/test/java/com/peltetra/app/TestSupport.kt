/*
 * Shared by the screen tests: the app's database work runs on Dispatchers.IO and comes back to the
 * main looper, so a test waits for it; and the database singleton outlives Robolectric's
 * per-test application, so each test forgets it afterwards.
 */
package com.peltetra.app

import android.os.Looper
import com.peltetra.app.data.db.GrilloDatabase
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [done] holds, letting the app's IO coroutines finish (30 s at most). */
fun waitFor(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "condition not met within 30 s" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Closes and forgets the app's database, so that the next test opens a fresh file. */
fun resetDatabase() {
    val field = GrilloDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
    (field.get(null) as GrilloDatabase?)?.close()
    field.set(null, null)
}
