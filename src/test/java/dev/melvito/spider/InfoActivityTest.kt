/*
 * Robolectric tests of InfoActivity's launcher screen in four cases: no player installed, players
 * installed while the screen is up, SpiderService running, and stored jars with their clear
 * dialog. The helpers flatten the whole decor view tree, then find texts and buttons by formatted
 * string resources.
 */
package dev.melvito.spider

import android.app.AlertDialog
import android.content.*
import android.content.pm.PackageInfo
import android.os.Looper
import android.text.format.Formatter
import android.view.*
import android.widget.*
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class InfoActivityTest {
    private val screen = Robolectric.buildActivity(InfoActivity::class.java, Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER))
    /**
     * Read through the controller each time, so it is only valid after setup().
     */
    private val a get() = screen.get()
    private fun views(v: View = a.window.decorView): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()
    /**
     * Non-TextViews map to "null", so only real texts can match the formatted resource.
     */
    private fun has(id: Int, vararg f: Any) = views().map { (it as? TextView)?.text.toString() }.let { assertTrue("$it", a.getString(id, *f) in it) }
    /**
     * singleOrNull gives null when no button or more than one button matches, which the tests use
     * to assert absence.
     */
    private fun button(id: Int) = views().singleOrNull { it is Button && it.text == a.getString(id) }

    @Test fun withoutPlayer() {
        screen.setup()
        has(R.string.plugin_no_melvito); has(R.string.plugin_proxy_idle)
        val b = button(R.string.plugin_get_melvito)!!
        assertFalse(b.isEnabled); b.performClick()
        assertNull(shadowOf(a).nextStartedActivity); assertNull(button(R.string.plugin_clear))
    }

    /**
     * Registers a package with a launcher activity. pause().resume() then lets the screen read the
     * package manager again. The open button must start that package in a new task.
     */
    private fun install(pkg: String) = shadowOf(a.packageManager).run {
        installPackage(PackageInfo().apply { packageName = pkg })
        val c = ComponentName(pkg, "$pkg.Main")
        addActivityIfNotPresent(c)
        addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        screen.pause().resume()
        has(R.string.plugin_paired)
        button(R.string.plugin_open_melvito)!!.run { assertTrue(isEnabled); performClick() }
        val i = shadowOf(a).nextStartedActivity
        assertEquals(pkg, i.component!!.packageName); assertNotEquals(0, i.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun withPlayerOnResume() {
        screen.setup()
        install("dev.melvito.player.debug")
        // Both package names are checked in turn, and each must show as paired.
        install("dev.melvito.player")
    }

    @Test fun proxyRow() {
        val svc = Robolectric.buildService(SpiderService::class.java).create()
        screen.setup()
        // The port getter is looked up by name prefix, so a suffix on its JVM name does not
        // matter.
        has(R.string.plugin_proxy_on, SpiderService::class.java.methods.first { it.name.startsWith("getProxyPort") }.invoke(svc.get()))
        svc.destroy()
    }

    @Test fun jarsRowAndClear() {
        screen.setup()
        val dir = File(a.filesDir, "jars").apply { mkdirs() }
        // Three files of 2500 bytes each; only the two .jar files count, giving 2 jars and 5000
        // bytes.
        for (n in listOf("a.jar", "b.jar", "c.tmp")) File(dir, n).writeBytes(ByteArray(2500))
        screen.pause().resume()
        has(R.string.plugin_jars, 2, Formatter.formatShortFileSize(a, 5000))
        button(R.string.plugin_clear)!!.performClick()
        // Clicking clear alone deletes nothing; the files go only after the dialog is confirmed.
        assertTrue(dir.exists())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The main looper is run so the work posted by the confirm finishes before the checks.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dir.exists()); has(R.string.plugin_no_jars); assertNull(button(R.string.plugin_clear))
    }
}
