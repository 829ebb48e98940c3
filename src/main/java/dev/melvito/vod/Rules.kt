/*
 * Turns rule text into a JSON object, throwing when the text is over the size cap or is not an
 * object.
 */
package dev.melvito.vod

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** 解析规则文本。
 *
 *  TVBox 的接口文件是 JS 风格文本，不是严格 JSON，普遍带注释、尾随逗号，
 *  所以这里用宽松模式解析，并先去掉 BOM 和首尾空白。 */
object Rules {

    private val json = Json {
        isLenient = true
        allowTrailingComma = true
        allowComments = true
    }

    fun parse(raw: String): JsonObject {
        // The cap is 1 shl 20, that is 1,048,576 characters.
        require(raw.length <= 1 shl 20) { "rule too large" }
        val text = raw.removePrefix("\uFEFF").trim()
        return json.parseToJsonElement(text) as? JsonObject
            ?: throw IllegalArgumentException("rule is not an object")
    }
}
