/*
 * Builds an info screen in code, with no layout XML. render() assembles a scrolling column with a
 * header, a status card, an about card, action buttons and a footer, then replaces the content
 * view. It runs from onCreate, again on every onResume, and after jars are cleared, so the status
 * rows always show current state. That state is whether a player package is installed, whether
 * SpiderService.running reports a positive proxy port, and how many .jar files sit in
 * filesDir/jars. The small helper builders share the colour fields, so every element is styled
 * from the same palette.
 */
package dev.melvito.spider

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.format.Formatter
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import java.io.File

/** A designed, self-contained info screen. No separate XML. */
class InfoActivity : Activity() {

    /**
     * Palette shared by all the builders below. ink also colours the system bars, the scroll
     * background and the primary button's text.
     */
    private val ink = Color.parseColor("#0B0D12")
    private val raised = Color.parseColor("#161A22")
    private val tile = Color.parseColor("#1F242E")
    private val paper = Color.parseColor("#F2F3F5")
    private val muted = Color.parseColor("#9AA1AE")
    private val faint = Color.parseColor("#6B7280")
    private val ember = Color.parseColor("#F0B35A")
    private val ok = Color.parseColor("#5CC48A")

    /**
     * Converts dp to pixels and truncates toward zero. For example, 22 dp at density 2.0 gives 44
     * px.
     */
    private fun dp(v: Int): Int =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics).toInt()

    /**
     * Solid fill with rounded corners. The radius is given in dp and converted through dp().
     */
    private fun round(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color); cornerRadius = dp(radiusDp).toFloat()
    }

    /**
     * The size is in sp, so it follows the user's font scale. A line-spacing multiplier of 1.25
     * adds a quarter line between lines.
     */
    private fun text(t: String, sp: Float, color: Int, bold: Boolean = false) = TextView(this).apply {
        text = t; setTextColor(color); setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); setLineSpacing(0f, 1.25f)
        if (bold) typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
    }

    /**
     * Returns the first of the two package names that the package manager finds, or null. Any
     * throwable from the lookup, including the not-found exception, counts as not installed.
     */
    private fun getMelvito(): String? = listOf("dev.melvito.player", "dev.melvito.player.debug").firstOrNull {
        try { packageManager.getPackageInfo(it, 0); true } catch (_: Throwable) { false }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = ink; window.navigationBarColor = ink
        render()
    }

    /**
     * Rebuilding on resume picks up changes made while the screen was away, such as the player
     * being installed or the proxy starting.
     */
    override fun onResume() { super.onResume(); render() }

    /**
     * Each call builds a fresh view tree and sets it as content, discarding the old one, so it can
     * be called repeatedly.
     */
    private fun render() {
        val ctx: Context = this
        val content = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL; setPadding(dp(22), dp(44), dp(22), dp(28))
        }

        // Header: icon + title + version.
        content.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
            addView(ImageView(ctx).apply {
                setImageResource(R.drawable.ic_plugin_mark)
                background = round(Color.parseColor("#2A2219"), 16)
                setPadding(dp(12), dp(12), dp(12), dp(12))
            }, LinearLayout.LayoutParams(dp(56), dp(56)))
            addView(LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL; setPadding(dp(16), 0, 0, 0)
                addView(text(getString(R.string.app_name), 24f, paper, true))
                addView(text(getString(R.string.plugin_tagline, "0.1.7"), 13f, muted))
            })
        })
        content.addView(space(22))

        // Status card.
        val svc = SpiderService.running
        // listFiles returns null when the directory is missing or unreadable. orEmpty turns that
        // into an empty array, so the checks below treat it as no jars.
        val jars = File(filesDir, "jars").listFiles { f -> f.name.endsWith(".jar") }.orEmpty()
        content.addView(card().apply {
            addView(text(getString(R.string.plugin_status), 13f, faint))
            addView(space(8))
            // The dot and the label each run their own package lookup.
            addView(row(getMelvito() != null, if (getMelvito() != null) getString(R.string.plugin_paired) else getString(R.string.plugin_no_melvito)))
            // Shows as on only when a service instance exists and its port is above 0. A null
            // service or port 0 shows the idle text.
            addView(row(svc != null && svc.proxyPort > 0,
                if (svc != null && svc.proxyPort > 0) getString(R.string.plugin_proxy_on, svc.proxyPort)
                else getString(R.string.plugin_proxy_idle)))
            // The label carries the count and the summed size. For example, jars of 1 MB and 500
            // KB show count 2 and about 1.5 MB.
            addView(row(jars.isNotEmpty(),
                if (jars.isEmpty()) getString(R.string.plugin_no_jars)
                else getString(R.string.plugin_jars, jars.size, Formatter.formatShortFileSize(ctx, jars.sumOf { it.length() }))))
        })
        content.addView(space(14))

        // About.
        content.addView(card().apply {
            addView(text(getString(R.string.plugin_about_title), 16f, paper, true))
            addView(space(10))
            listOf(R.string.plugin_point_1, R.string.plugin_point_2, R.string.plugin_point_3).forEach {
                addView(point(getString(it)))
            }
        })
        content.addView(space(22))

        // Primary action.
        content.addView(Button(ctx).apply {
            text = getString(if (getMelvito() != null) R.string.plugin_open_melvito else R.string.plugin_get_melvito)
            isAllCaps = false; setTextColor(ink); setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
            background = round(paper, 14); stateListAnimator = null
            setOnClickListener {
                val pkg = getMelvito()
                // A null launch intent, meaning the package has no launcher entry, makes the click
                // do nothing. NEW_TASK starts the player in its own task.
                if (pkg != null) packageManager.getLaunchIntentForPackage(pkg)
                    ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }?.let { startActivity(it) }
            }
            // With no player installed, the button shows the "get" label but is disabled, so its
            // listener never runs.
            isEnabled = getMelvito() != null
        }, LinearLayout.LayoutParams(-1, dp(52)))

        // The clear button exists only while jars are present.
        if (jars.isNotEmpty()) {
            content.addView(space(10))
            content.addView(Button(ctx).apply {
                text = getString(R.string.plugin_clear)
                isAllCaps = false; setTextColor(paper); setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
                background = round(tile, 14); stateListAnimator = null
                setOnClickListener {
                    AlertDialog.Builder(this@InfoActivity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                        .setMessage(R.string.plugin_clear_q)
                        .setPositiveButton(R.string.plugin_clear) { _, _ ->
                            File(filesDir, "jars").deleteRecursively(); render()
                        }
                        .setNegativeButton(android.R.string.cancel, null).show()
                }
            }, LinearLayout.LayoutParams(-1, dp(48)))
        }

        content.addView(space(18))
        content.addView(text(getString(R.string.plugin_footer), 12f, faint).apply { gravity = Gravity.CENTER })

        // isFillViewport stretches the column to at least the screen height.
        setContentView(ScrollView(ctx).apply { setBackgroundColor(ink); isFillViewport = true; addView(content) })
    }

    /**
     * Rounded panel that stacks its children vertically on the raised colour.
     */
    private fun card() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        background = round(raised, 18)
        setPadding(dp(18), dp(16), dp(18), dp(16))
    }

    /**
     * Full-width (-1 is MATCH_PARENT) blank gap, h dp tall.
     */
    private fun space(h: Int) = View(this).apply {
        layoutParams = LinearLayout.LayoutParams(-1, dp(h))
    }

    /** A status row: a coloured dot + label. [good] = green, else faint. */
    private fun row(good: Boolean, label: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, dp(6), 0, dp(6))
        // An 8 dp oval dot, green when good and faint otherwise.
        addView(View(context).apply { background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(if (good) ok else faint) } },
            LinearLayout.LayoutParams(dp(8), dp(8)))
        // Zero width with weight 1 lets the label take the remaining width and wrap.
        addView(text(label, 15f, paper).apply { setPadding(dp(12), 0, 0, 0) },
            LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }

    /**
     * Bullet row: an ember dot, then body text weighted to fill the remaining width.
     */
    private fun point(body: String) = LinearLayout(this).apply {
        orientation = LinearLayout.HORIZONTAL; setPadding(0, dp(5), 0, dp(5))
        addView(text("•", 15f, ember).apply { setPadding(0, 0, dp(10), 0) })
        addView(text(body, 14f, muted), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
}
