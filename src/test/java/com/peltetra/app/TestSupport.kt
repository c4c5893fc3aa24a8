/*
 * Shared by the screen tests: the app's database work runs on Dispatchers.IO and comes back to the
 * main looper, so a test waits for it; and the database singleton and FileProvider's cached roots
 * outlive Robolectric's per-test application, so a test forgets them afterwards.
 */
package com.peltetra.app

import android.os.Looper
import androidx.core.content.FileProvider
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

/** Forgets FileProvider's cached roots, which still point at the previous test's cache folder. */
fun forgetFileProviderRoots() =
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
