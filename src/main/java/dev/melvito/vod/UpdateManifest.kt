package dev.melvito.vod

/** 已发布更新的元数据；plugin 可以没有。 */
data class UpdateManifest(
    val published: String,
    val app: UpdateRelease,
    val plugin: UpdateRelease?,
)
