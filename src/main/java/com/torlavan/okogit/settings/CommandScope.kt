package com.torlavan.okogit.settings

/** Base de ejecución de una acción custom. */
enum class CommandScope {
    /** corre en la raíz del proyecto */
    PROJECT_BASE,

    /** corre una vez por repo seleccionado, con el path del repo como directorio de trabajo */
    EACH_SELECTED_REPO,

    /** corre en un path fijo configurable */
    CUSTOM_DIR,
}
