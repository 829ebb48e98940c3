/*
 * Finds the player object in page HTML, parses it through Rules and decodes its url field; a regex
 * miss or a parse failure returns null instead of throwing.
 */
package dev.melvito.vod

import java.util.Base64
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

/** 从 CMS 播放页的 player_aaaa 脚本里取出已解密的真实播放地址。
 *
 *  encrypt 为 1 走 unescape、为 2 走 base64 加 unescape，其余原样返回。
 *  空地址返回 null。 */
object PlayPage {

    private val player = Regex("""player_[a-zA-Z0-9]{1,8}\s*=\s*(\{[\s\S]*?\})\s*(?:;|</script>|\n)""")

    fun streamUrl(html: String): String? {
        // Group 1 is matched lazily, so it ends at the first closing brace that is followed by a
        // semicolon, a script end or a newline.
        val body = player.find(html)?.groupValues?.get(1) ?: return null
        val text = runCatching { Rules.parse(body) }.getOrNull() ?: return null
        val raw = (text["url"] as? JsonPrimitive)?.contentOrNull?.trim().orEmpty()
        // Escaped slashes are restored after decoding, whatever the encrypt value.
        val url = when ((text["encrypt"] as? JsonPrimitive)?.content) {
            "1" -> Web.unescape(raw)
            "2" -> decodeBase64(raw)
            else -> raw
        }.replace("\\/", "/")
        return url.ifBlank { null }
    }

    /**
     * Bad base64 input gives an empty string, which streamUrl then turns into null.
     */
    private fun decodeBase64(raw: String) = runCatching {
        val decoded = Base64.getDecoder().decode(raw).toString(Charsets.UTF_8)
        Web.unescape(decoded)
    }.getOrDefault("")
}
