/*
 * Checks that starting WakeActivity sets the woken flag in DebugHooks and finishes the activity at
 * once.
 */
package dev.melvito.spider

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WakeActivityTest {
    @Test fun marksWokenAndFinishes() {
        // DebugHooks is internal: its flag is read by reflection.
        val woken = Class.forName("dev.melvito.spider.DebugHooks").getDeclaredField("woken").apply { isAccessible = true }
        // The static flag is reset first, so the later assertion proves this activity set it.
        woken.set(null, false)
        assertTrue(Robolectric.buildActivity(WakeActivity::class.java).setup().get().isFinishing)
        assertEquals(true, woken.get(null))
    }
}
