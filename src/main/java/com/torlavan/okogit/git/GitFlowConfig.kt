/*
 * Groups branch names, branch prefixes and a tag prefix; persisted defaults to true.
 */
package com.torlavan.okogit.git

data class GitFlowConfig(
    val master: String,
    val develop: String,
    val featurePrefix: String,
    val releasePrefix: String,
    val hotfixPrefix: String,
    val versionTagPrefix: String,
    val persisted: Boolean = true,
)
