/*
 * Declares six named blocker constants; no behaviour is attached here.
 */
package dev.melvito.vod.js

enum class Blocker {
    INSECURE_HOST,
    LOCAL_PROXY,
    WEBVIEW_SNIFF,
    CAPTCHA,
    REMOTE_CODE,
    FILE_ACCESS
}
