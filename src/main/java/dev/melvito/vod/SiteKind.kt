package dev.melvito.vod

/** 站点的请求形态。 */
enum class SiteKind { CMS, APPYS, XBPQ, XYQ, BILI, JS, JAR, NAS }
