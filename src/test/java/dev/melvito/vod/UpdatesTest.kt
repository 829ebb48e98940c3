/*
 * Checks that Updates.parse accepts only well-formed OTA manifests, and that its version, notes
 * and schedule helpers compare as expected. rel builds one release object, and parse wraps app and
 * plugin releases in a schema-tagged manifest read from a fixed URL.
 */
package dev.melvito.vod

import org.junit.Assert.*
import org.junit.Test

class UpdatesTest {
    private fun rel(extra: String = "", url: String = "app.apk") =
        """{"package":"dev.melvito.app","versionCode":10,"versionName":"1.0","size":5,"sha256":"${"A".repeat(64)}","url":"$url"$extra}"""

    private fun parse(app: String = rel(), plugin: String = "null", schema: Int = 1) =
        Updates.parse("""{"schema":$schema,"app":$app,"plugin":$plugin}""", "https://u.example.com/ota/m.json")

    @Test fun manifests() {
        // Relative URLs resolve against the manifest URL: app.apk stays under /ota/ and /p/s.apk
        // goes to the host root. The hash comes back lowercase.
        val m = parse(plugin = rel(""","minVersionCode":8,"notes":{"zh":"修复","en":"fixes"}""", "/p/s.apk"))!!
        assertEquals("https://u.example.com/ota/app.apk", m.app.url)
        assertEquals("https://u.example.com/p/s.apk", m.plugin!!.url)
        assertEquals("a".repeat(64), m.app.sha256)
        assertNull(parse()!!.plugin)
        // Each of these makes the whole manifest null: schema 2, a quoted versionCode, a
        // minVersionCode above versionCode, a non-hex hash, or an empty plugin object.
        listOf(parse(schema = 2), parse(rel().replace("10", "\"10\"")), parse(rel(",\"minVersionCode\":12")),
            parse(rel().replace('A', 'g')), parse(plugin = "{}")).forEach(::assertNull)
    }

    @Test fun versionsAndNotes() {
        val r = parse(plugin = rel(""","minVersionCode":8,"notes":{"zh":"修复","en":"fixes"}"""))!!.plugin!!
        // newer holds when the installed code is below versionCode 10, and required holds when it
        // is below minVersionCode 8.
        assertTrue(Updates.newer(9, r) && Updates.required(7, r))
        assertFalse(Updates.newer(10, r) || Updates.required(8, r))
        // A regional tag falls back to its language, and an unknown language falls back to en.
        assertEquals(listOf("修复", "fixes", "fixes"), listOf("zh-TW", "en", "fr").map(r::notesFor))
        val h = 12L * 3600 * 1000
        // With a 12-hour interval, a check is due once that much time has passed, or when now is
        // earlier than the last check. A disabled check is not due.
        assertTrue(Updates.checkDue(true, 0, h) && Updates.checkDue(true, 1000, 10))
        assertFalse(Updates.checkDue(true, 0, h - 1) || Updates.checkDue(false, 0, h))
    }
}
