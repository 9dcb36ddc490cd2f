// Stand-in for the IntelliJ Platform API (not the IDE's code): sizes, insets and borders (no
// extra scaling here), and component styles.
package com.intellij.util.ui

import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
    @JvmStatic fun scale(i: Int): Int = i
    @JvmStatic fun scale(f: Float): Float = f
    @JvmStatic fun insets(topBottom: Int, leftRight: Int) = Insets(topBottom, leftRight, topBottom, leftRight)

    object Borders {
        @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
        @JvmStatic fun empty(all: Int): Border = BorderFactory.createEmptyBorder(all, all, all, all)
        @JvmStatic fun empty(topBottom: Int, leftRight: Int): Border = BorderFactory.createEmptyBorder(topBottom, leftRight, topBottom, leftRight)
    }
}

object UIUtil {
    enum class ComponentStyle { LARGE, REGULAR, SMALL, MINI }
}
