package com.torlavan.okogit.git

/**
 * Immutable lane carrier, interned to one object per branch.
 * [branch]: the branch this carrier is interned to (used as the identity key).
 * [role]: derived from [branch] via [BranchRole.of]. It is the display label + color role only.
 */
data class LaneId(val branch: String, val role: BranchRole)
