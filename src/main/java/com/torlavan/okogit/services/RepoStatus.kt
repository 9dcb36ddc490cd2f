package com.torlavan.okogit.services

/**
 * Estado Git resumido de un repo para pintarlo en el panel: etiqueta de la
 * rama actual, conteos ahead/behind frente a su remoto y flags de estado
 * (sin upstream, HEAD suelto, upstream desaparecido, fijado a una rama).
 */
data class RepoStatus(
    val label: String,
    val ahead: Int = 0,
    val behind: Int = 0,
    val hasUpstream: Boolean = false,
    val detached: Boolean = false,
    val staleRemote: Boolean = false,
    val pinned: Boolean = false,
) {
    /** al día con el remoto: con upstream y sin ahead/behind */
    val synced: Boolean get() = hasUpstream && ahead == 0 && behind == 0
}
