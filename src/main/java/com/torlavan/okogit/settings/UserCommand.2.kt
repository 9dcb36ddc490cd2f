package com.torlavan.okogit.settings

/**
 * Exhaustive when: adding a scope does not compile until it gets a label and a description.
 */
fun CommandScope.label(): String = when (this) {
    CommandScope.PROJECT_BASE -> "Carpeta del proyecto"
    CommandScope.EACH_SELECTED_REPO -> "Cada repo marcado"
    CommandScope.CUSTOM_DIR -> "Carpeta fija"
}

fun CommandScope.description(): String = when (this) {
    CommandScope.PROJECT_BASE ->
        "Se ejecuta UNA vez, con el directorio de trabajo en la carpeta base del proyecto (el superproyecto)."
    CommandScope.EACH_SELECTED_REPO ->
        "Se ejecuta una vez POR CADA repositorio marcado en el tool window (cwd = raíz de cada repo). Si no hay ninguno marcado, sobre todos los aplicables."
    CommandScope.CUSTOM_DIR ->
        "Se ejecuta UNA vez, con el directorio de trabajo en la «Carpeta fija» que indiques abajo."
}

fun CommandVisibility.label(): String = when (this) {
    CommandVisibility.PANEL -> "Panel TODOS"
    CommandVisibility.REPO -> "Pestaña de repo"
    CommandVisibility.BOTH -> "Ambos"
}

/**
 * PANEL and BOTH show the command in the panel; REPO never does.
 */
fun CommandVisibility.inPanel(): Boolean = this == CommandVisibility.PANEL || this == CommandVisibility.BOTH

/**
 * REPO and BOTH show it in a repo tab, so BOTH appears in both places.
 */
fun CommandVisibility.inRepoTab(): Boolean = this == CommandVisibility.REPO || this == CommandVisibility.BOTH
