/*
 * Output of RuleProbe.analyze, whose stages already include the blocker downgrades.
 */
package dev.melvito.vod.js

data class RuleReport(
    val host: String,
    val template: String,
    val usesHostJs: Boolean,
    val stages: Map<Stage, Support>,
    val blockers: Set<Blocker>,
)
