/*
 * Each constant pairs a display label with the git arguments BatchOps runs per repository.
 */
package com.torlavan.okogit.git

enum class BatchOp(val label: String, val args: List<String>) {
    STATUS("Status", listOf("status", "-sb")),
    FETCH("Fetch", listOf("fetch", "--all", "--prune")),
    PULL("Pull", listOf("pull", "--ff-only")),
    PUSH("Push", listOf("push")),
}
