package com.torlavan.okogit.settings

import com.intellij.util.xmlb.annotations.XCollection
import kotlin.jvm.JvmField

/** Un tema de apariencia guardado (paleta/emoji/geometría). */
class AppearanceTheme {
    /**
     * The no-arg constructor and defaults let themes be rebuilt from XML; lists start empty, so a
     * missing section loads as none.
     */
    @JvmField var name: String = ""
    /** si es `true`, el tema es compartido; si no, queda local. */
    @JvmField var shared: Boolean = false
    /** paleta de color. */
    @XCollection(style = XCollection.Style.v2) @JvmField var colors: List<AppearancePref> = ArrayList()
    /** emoji/símbolos/caracteres. */
    @XCollection(style = XCollection.Style.v2) @JvmField var glyphs: List<AppearancePref> = ArrayList()
    /** valores enteros (geometría/grosor). */
    @XCollection(style = XCollection.Style.v2) @JvmField var ints: List<AppearancePref> = ArrayList()
}
