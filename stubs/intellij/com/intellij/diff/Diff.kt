// Stand-in for the IntelliJ Platform API (not the IDE's code): makes diff contents from text and
// shows a request in a modal dialog, both sides next to each other with the changed lines marked.
package com.intellij.diff

import com.intellij.diff.contents.DiffContent
import com.intellij.diff.contents.DocumentContent
import com.intellij.diff.requests.DiffRequest
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dialog
import java.awt.Dimension
import java.awt.Font
import java.awt.KeyboardFocusManager
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTextArea
import javax.swing.text.DefaultHighlighter

class DiffContentFactory private constructor() {
    fun create(@Suppress("UNUSED_PARAMETER") project: Project?, text: String): DocumentContent = DocumentContent(text)

    companion object {
        private val instance = DiffContentFactory()
        @JvmStatic fun getInstance() = instance
    }
}

class DiffManager private constructor() {
    fun showDiff(@Suppress("UNUSED_PARAMETER") project: Project?, request: DiffRequest) {
        // Any request other than SimpleDiffRequest throws ClassCastException here, while the
        // platform's DiffManager also shows other request types.
        val r = request as SimpleDiffRequest
        val left = text(r.content1).lines()
        val right = text(r.content2).lines()
        val (removed, added) = changedLines(left, right)
        val owner = KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        // The diff opens in an application-modal dialog, so showDiff returns only after it is
        // closed, whereas the platform's DiffManager by default shows a diff in a separate
        // non-modal window.
        JDialog(owner, r.title ?: "Diff", Dialog.ModalityType.APPLICATION_MODAL).apply {
            contentPane = JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                side(r.title1, left, removed, Color(0xFF, 0xDC, 0xDC)),
                side(r.title2, right, added, Color(0xD8, 0xF5, 0xD8))).apply { resizeWeight = 0.5 }
            size = Dimension(1100, 700)
            setLocationRelativeTo(owner)
            isVisible = true
        }
    }

    private fun text(c: DiffContent) = (c as? DocumentContent)?.text.orEmpty()

    private fun side(title: String?, lines: List<String>, marked: Set<Int>, color: Color) = javax.swing.JPanel(BorderLayout()).apply {
        val area = JTextArea(lines.joinToString("\n")).apply { isEditable = false; font = Font(Font.MONOSPACED, Font.PLAIN, 12) }
        val painter = DefaultHighlighter.DefaultHighlightPainter(color)
        for (i in marked) area.highlighter.addHighlight(area.getLineStartOffset(i), area.getLineEndOffset(i), painter)
        add(JLabel(title.orEmpty()), BorderLayout.NORTH)
        add(JScrollPane(area), BorderLayout.CENTER)
    }

    /** Lines only on the left and lines only on the right, by a longest common subsequence (large files: none marked). */
    private fun changedLines(a: List<String>, b: List<String>): Pair<Set<Int>, Set<Int>> {
        if (a.size.toLong() * b.size > 4_000_000L) return emptySet<Int>() to emptySet()
        val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed())
            lcs[i][j] = if (a[i] == b[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        val removed = HashSet<Int>(); val added = HashSet<Int>()
        var i = 0; var j = 0
        while (i < a.size || j < b.size) when {
            i < a.size && j < b.size && a[i] == b[j] -> { i++; j++ }
            j < b.size && (i == a.size || lcs[i][j + 1] >= lcs[i + 1][j]) -> added += j++
            else -> removed += i++
        }
        return removed to added
    }

    companion object {
        private val instance = DiffManager()
        @JvmStatic fun getInstance() = instance
    }
}
