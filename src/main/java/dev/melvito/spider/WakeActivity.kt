package dev.melvito.spider

import android.app.Activity
import android.os.Bundle

/**
 * No-UI Activity used to wake the app process: it marks [DebugHooks] as woken and finishes
 * immediately without a transition animation.
 */
class WakeActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        DebugHooks.woken = true
        finish()
        overridePendingTransition(0, 0)
    }
}
