package com.torlavan.okogit.stacks

/**
 * Un componente a actualizar: su [componentKey], su [displayName] para el
 * aviso y la versión [toVersionRaw] a la que actualizar. [PLATFORM] es la
 * llave del componente plataforma.
 */
data class UpdateTarget(
    val componentKey: String,
    val displayName: String,
    val toVersionRaw: String?,
) {
    companion object {
        /**
         * Reserved key for the platform itself. It must not clash with any real component key.
         */
        const val PLATFORM = "__platform__"
    }
}
