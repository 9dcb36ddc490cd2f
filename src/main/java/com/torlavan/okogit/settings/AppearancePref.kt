package com.torlavan.okogit.settings

import kotlin.jvm.JvmField

/** Un par clave→valor de apariencia: `id` identifica el ajuste y `text` guarda su valor serializado. */
class AppearancePref {
    /**
     * Public mutable fields with empty defaults let the XML serializer create and fill instances.
     */
    @JvmField var id: String = ""
    @JvmField var text: String = ""
}
