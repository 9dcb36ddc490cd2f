package com.torlavan.okogit.stacks

/** Versión disponible en remoto. */
data class RemoteVersion(
    val versionRaw: String,
    val versionNum: Double?,
    val enabled: Boolean? = null,
)
