package com.torlavan.okogit.stacks

/** Componente instalable. */
data class Component(
    val key: String,
    val name: String,
    val versionRaw: String,
    val versionNum: Double?,
    val localPath: String? = null,
)
