// Stand-in for the IntelliJ Platform API (not the IDE's code): cell renderers that build a label
// from appended coloured fragments (shown as HTML), or from a customizer lambda.
package com.intellij.ui

import com.intellij.ui.components.JBLabel
import java.awt.Color
import java.awt.Component
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JTable
import javax.swing.JTree
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.table.TableCellRenderer
import javax.swing.tree.TreeCellRenderer

/** A label whose text is made of fragments, each with its own [SimpleTextAttributes]. */
open class SimpleColoredComponent : JLabel() {
    private val fragments = mutableListOf<Pair<String, SimpleTextAttributes>>()
    private var rendering = false

    fun append(fragment: String) = append(fragment, SimpleTextAttributes.REGULAR_ATTRIBUTES)

    fun append(fragment: String, attributes: SimpleTextAttributes) {
        fragments += fragment to attributes
        if (!rendering) text = html()
    }

    open fun clear() {
        fragments.clear(); text = ""; icon = null; toolTipText = null
    }

    /**
     * Fragments become HTML text in a plain JLabel, unlike IntelliJ, where SimpleColoredComponent
     * extends JComponent and paints each fragment itself with its own font and colour. When no
     * fragment has a style or colour, the text stays plain and no HTML is built.
     */
    private fun html(): String {
        if (fragments.all { it.second.style == 0 && it.second.fgColor == null }) return fragments.joinToString("") { it.first }
        val sb = StringBuilder("<html><nobr>")
        for ((s, a) in fragments) {
            var t = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace(" ", "&nbsp;")
            if (a.isBold) t = "<b>$t</b>"
            if (a.isItalic) t = "<i>$t</i>"
            // Only bold, italic and the foreground colour reach the HTML here, and the colour's
            // alpha is dropped by the mask.
            a.fgColor?.let { t = "<font color='#" + "%06x".format(it.rgb and 0xFFFFFF) + "'>" + t + "</font>" }
            sb.append(t)
        }
        return sb.append("</nobr></html>").toString()
    }

    /** Runs [customize] as a renderer pass: colours for the selection state, then the fragments as one text. */
    internal fun render(selected: Boolean, bg: Color?, selBg: Color?, fg: Color?, selFg: Color?, font: java.awt.Font?, customize: () -> Unit) {
        clear()
        isOpaque = selected || bg != null
        background = if (selected) selBg else bg
        foreground = if (selected) selFg else fg
        this.font = font
        rendering = true
        try { customize() } finally { rendering = false }
        text = html().ifEmpty { " " }
    }
}

abstract class ColoredListCellRenderer<T> : SimpleColoredComponent(), ListCellRenderer<T> {
    protected abstract fun customizeCellRenderer(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

    override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
        render(selected, list.background, list.selectionBackground, list.foreground, list.selectionForeground, list.font) {
            customizeCellRenderer(list, value, index, selected, hasFocus)
        }
        return this
    }
}

abstract class ColoredTableCellRenderer : SimpleColoredComponent(), TableCellRenderer {
    protected abstract fun customizeCellRenderer(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int)

    override fun getTableCellRendererComponent(table: JTable, value: Any?, selected: Boolean, hasFocus: Boolean, row: Int, column: Int): Component {
        render(selected, table.background, table.selectionBackground, table.foreground, table.selectionForeground, table.font) {
            customizeCellRenderer(table, value, selected, hasFocus, row, column)
        }
        return this
    }
}

abstract class ColoredTreeCellRenderer : SimpleColoredComponent(), TreeCellRenderer {
    protected abstract fun customizeCellRenderer(
        tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
    )

    override fun getTreeCellRendererComponent(
        tree: JTree, value: Any?, selected: Boolean, expanded: Boolean, leaf: Boolean, row: Int, hasFocus: Boolean,
    ): Component {
        render(selected, null, UIManager.getColor("Tree.selectionBackground"), tree.foreground,
            UIManager.getColor("Tree.selectionForeground"), tree.font) {
            customizeCellRenderer(tree, value, selected, expanded, leaf, row, hasFocus)
        }
        return this
    }
}

/** A list renderer that is a [JBLabel]; [create] builds one from a lambda. */
abstract class SimpleListCellRenderer<T> : JBLabel(), ListCellRenderer<T> {
    fun interface Customizer<T> {
        fun customize(label: JBLabel, value: T?, index: Int)
    }

    abstract fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean)

    override fun getListCellRendererComponent(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean): Component {
        text = ""; icon = null; toolTipText = null
        isOpaque = true
        background = if (selected) list.selectionBackground else list.background
        foreground = if (selected) list.selectionForeground else list.foreground
        font = list.font
        customize(list, value, index, selected, hasFocus)
        if (text.isNullOrEmpty()) text = " "
        return this
    }

    companion object {
        @JvmStatic fun <T> create(customizer: Customizer<T>): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
            override fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean) =
                customizer.customize(this, value, index)
        }

        /** [getText] gives the text of a non-null value; null shows [nullValue]. */
        @JvmStatic fun <T> create(nullValue: String, getText: (T?) -> String): SimpleListCellRenderer<T> = object : SimpleListCellRenderer<T>() {
            override fun customize(list: JList<out T>, value: T?, index: Int, selected: Boolean, hasFocus: Boolean) {
                text = if (value == null) nullValue else getText(value)
            }
        }
    }
}
