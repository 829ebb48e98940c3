/*
 * Two media formats that MediaRules.entry infers from a URL path suffix.
 */
package dev.melvito.vod

enum class MediaKind { MP4, HLS }
