package com.torlavan.okogit.stacks

/** Instantánea de la versión REMOTA de una instalación, por componente.
 *  [platformVersion] es la versión de la plataforma. [components] indexa por
 *  llave de componente. */
data class StackSnapshot(
    val platformVersion: String? = null,
    val components: Map<String, RemoteVersion> = emptyMap(),
)
