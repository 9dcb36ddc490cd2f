/*
 * Appends process output to a read-only monospaced pane, turning ANSI colour (SGR) sequences into
 * character attributes and dropping the other escape sequences ESCAPE matches. append cuts the
 * text at each match and inserts the plain pieces with the current attrs. applySgr changes attrs
 * between pieces, so a colour carries over into later append calls.
 */
package com.torlavan.okogit.toolwindow

import java.awt.Color
import java.awt.Font
import javax.swing.JTextPane
import javax.swing.text.SimpleAttributeSet
import javax.swing.text.StyleConstants

/**
 * Consola de salida de solo lectura. La salida de git y de los scripts (bash -lc) trae códigos
 * ANSI: los de color (SGR) se pintan como colores y el resto de secuencias se descarta.
 */
class AnsiOutputPane : JTextPane() {

    private var attrs = SimpleAttributeSet()

    init {
        isEditable = false
        font = Font(Font.MONOSPACED, Font.PLAIN, font.size)
    }

    fun append(text: String) {
        var pos = 0
        for (m in ESCAPE.findAll(text)) {
            insert(text.substring(pos, m.range.first))
            // Only sequences ending in m are SGR: for ESC[31m group 1 is "31". Others, such as
            // ESC[2K, are removed with no effect.
            if (m.value.endsWith("m")) applySgr(m.groupValues[1])
            pos = m.range.last + 1
        }
        insert(text.substring(pos))
        caretPosition = document.length
    }

    private fun insert(s: String) {
        if (s.isNotEmpty()) document.insertString(document.length, s, attrs)
    }

    private fun applySgr(params: String) {
        // Empty or non-numeric parameters count as 0, so ESC[m resets just like ESC[0m.
        val codes = params.split(';').map { it.toIntOrNull() ?: 0 }
        var i = 0
        while (i < codes.size) {
            when (val c = codes[i]) {
                0 -> attrs = SimpleAttributeSet()
                1 -> StyleConstants.setBold(attrs, true)
                22 -> StyleConstants.setBold(attrs, false)
                39 -> attrs.removeAttribute(StyleConstants.Foreground)
                in 30..37 -> StyleConstants.setForeground(attrs, PALETTE[c - 30])
                in 90..97 -> StyleConstants.setForeground(attrs, PALETTE[c - 90].brighter())
                // 38;2;r;g;b sets an RGB colour and skips its four values; 38;5;n skips the index
                // without setting any colour.
                38 -> if (codes.getOrNull(i + 1) == 2 && i + 4 < codes.size) {
                    StyleConstants.setForeground(attrs, Color(codes[i + 2], codes[i + 3], codes[i + 4])); i += 4
                } else if (codes.getOrNull(i + 1) == 5) i += 2
            }
            i++
        }
    }

    private companion object {
        val ESCAPE = Regex("\u001B\\[([0-9;?]*)[A-Za-z]|\u001B[()][0-9A-Za-z]|\u001B[=>]")
        val PALETTE = listOf(
            Color(0x000000), Color(0xCD3131), Color(0x0DBC79), Color(0xB8860B),
            Color(0x2472C8), Color(0xBC3FBC), Color(0x11A8CD), Color(0x808080),
        )
    }
}
