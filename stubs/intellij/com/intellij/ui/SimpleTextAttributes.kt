// Stand-in for the IntelliJ Platform API (not the IDE's code): style and colour of a text fragment.
package com.intellij.ui

import java.awt.Color

/**
 * Holds only a style and a foreground colour, unlike IntelliJ's class, which also carries
 * background and effect colours and more style flags, such as strikeout and waved.
 */
class SimpleTextAttributes(val style: Int, val fgColor: Color?) {
    val isBold: Boolean get() = style and STYLE_BOLD != 0
    val isItalic: Boolean get() = style and STYLE_ITALIC != 0

    companion object {
        const val STYLE_PLAIN = 0
        const val STYLE_BOLD = 1
        const val STYLE_ITALIC = 2
        private val GRAY = Color(0x80, 0x80, 0x80)

        @JvmField val REGULAR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, null)
        @JvmField val REGULAR_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, null)
        @JvmField val GRAYED_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, GRAY)
        @JvmField val GRAYED_ITALIC_ATTRIBUTES = SimpleTextAttributes(STYLE_ITALIC, GRAY)
        @JvmField val GRAY_BOLD_ATTRIBUTES = SimpleTextAttributes(STYLE_BOLD, GRAY)
        @JvmField val ERROR_ATTRIBUTES = SimpleTextAttributes(STYLE_PLAIN, Color(0xCC, 0x33, 0x33))
    }
}
