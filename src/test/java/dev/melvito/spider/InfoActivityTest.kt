package dev.melvito.spider

import android.widget.TextView
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {
    @Test
    fun opensWithStatusRows() {
        val activity = Robolectric.buildActivity(InfoActivity::class.java).setup().get()
        val texts = mutableListOf<String>()
        fun walk(v: android.view.View) {
            if (v is TextView) texts += v.text.toString()
            if (v is android.view.ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(activity.window.decorView)
        assertTrue(texts.toString(), "Melvito is not installed" in texts)
    }
}
