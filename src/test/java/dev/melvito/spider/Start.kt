/*
 * Launches the app's launcher activity under Robolectric and writes a PNG of its screen to the
 * path in start.png, by default target/start.png. It then prints the texts of the status card,
 * binds SpiderService and prints its version. When start.jar is set, it makes one spider call
 * built from the start.* properties.
 */
package dev.melvito.spider

import android.app.Activity
import android.content.Intent
import android.graphics.*
import android.view.*
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.annotation.GraphicsMode

/** Not a test: starts the app in its host (README, "Start"). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val screen = Robolectric.buildActivity(Class.forName(launch.component!!.className) as Class<Activity>, launch).setup().get()
        val root = screen.window.decorView
        val png = File(System.getProperty("start.png", "target/start.png")).absoluteFile
        // The bitmap takes the decor view's size after setup() has laid it out.
        png.outputStream().use { Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).apply { root.draw(Canvas(this)) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: $png")
        fun all(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else emptyList()
        val card = all(root).first { it is TextView && it.text == screen.getString(R.string.plugin_status) }.parent as View
        // Depth-first order puts the card first and its first child second; both are skipped.
        all(card).drop(2).forEach { if (it is TextView) println("status: ${it.text}") }
        // The binder the player gets when it binds the service.
        val spider = ISpider.Stub.asInterface(Robolectric.buildService(SpiderService::class.java).create().get().onBind(Intent()))
        println("version: ${spider.version()}")
        // A property that is not set gives "", so the call is skipped unless start.jar is given.
        fun p(name: String) = System.getProperty("start.$name", "")
        if (p("jar").isNotEmpty()) println("call: " + spider.call(p("jar"), p("api"), p("ext"), p("method"), p("args")))
    }
}
