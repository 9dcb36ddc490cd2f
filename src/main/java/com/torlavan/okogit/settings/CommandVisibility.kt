package com.torlavan.okogit.settings

/** Dónde se muestra un comando custom. */
enum class CommandVisibility {
    /** sólo en la barra de acciones del panel */
    PANEL,

    /** sólo en menús de repo */
    REPO,

    /** panel y menús de repo */
    BOTH,
}
