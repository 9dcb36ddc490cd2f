// Stand-in for the IntelliJ Platform API (not the IDE's code): a colour with a light and a dark variant.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

/** Takes the dark variant when the look and feel has a dark panel background. */
open class JBColor(regular: Color, dark: Color) : Color((if (isDark()) dark else regular).rgb, true) {
    constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

    companion object {
        @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color.GRAY)

        private fun isDark(): Boolean {
            val bg = UIManager.getColor("Panel.background") ?: return false
            return (bg.red * 299 + bg.green * 587 + bg.blue * 114) / 1000 < 128
        }

        private fun ui(key: String, fallback: Color): JBColor = (UIManager.getColor(key) ?: fallback).let { JBColor(it, it) }

        @JvmStatic fun foreground(): JBColor = ui("Label.foreground", Color.BLACK)
        @JvmStatic fun border(): JBColor = ui("Separator.foreground", Color.GRAY)
    }
}
