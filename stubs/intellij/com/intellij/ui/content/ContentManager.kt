// Stand-in for the IntelliJ Platform API (not the IDE's code): the ordered tabs of a tool window
// and the selected one; `component` shows them as tabs, or as a combo when `combo` is set.
package com.intellij.ui.content

import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Component
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.DefaultListCellRenderer
import javax.swing.JComboBox
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.JTabbedPane

class ContentManager internal constructor() {
    private val list = ArrayList<Content>()
    private val listeners = CopyOnWriteArrayList<ContentManagerListener>()
    private var syncing = false

    /** The view: a JTabbedPane, or a combo over a card panel. */
    val component = JPanel(BorderLayout())
    private val tabs = JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT)
    private val comboBox = JComboBox<Content>()
    private val cards = JPanel(CardLayout())

    internal var combo: Boolean = false
        set(value) { field = value; rebuildView() }

    val contents: Array<Content> get() = list.toTypedArray()
    var selectedContent: Content? = null
        private set

    init {
        tabs.addChangeListener { if (!syncing) list.getOrNull(tabs.selectedIndex)?.let { setSelectedContent(it) } }
        comboBox.addActionListener { if (!syncing) (comboBox.selectedItem as? Content)?.let { setSelectedContent(it) } }
        comboBox.renderer = object : DefaultListCellRenderer() {
            override fun getListCellRendererComponent(l: JList<*>?, v: Any?, i: Int, sel: Boolean, focus: Boolean): Component =
                super.getListCellRendererComponent(l, (v as? Content)?.displayName, i, sel, focus).also {
                    toolTipText = (v as? Content)?.description
                    if (!sel) (v as? Content)?.tabColor?.let { c -> background = c }
                }
        }
        rebuildView()
    }

    /**
     * Listeners hear nothing about the addition itself, unlike IntelliJ, which calls contentAdded.
     * Only the selection of a first content fires selectionChanged.
     */
    fun addContent(content: Content) {
        content.manager = this
        list.add(content)
        rebuildView()
        if (selectedContent == null) setSelectedContent(content)
    }

    /**
     * No contentRemoveQuery or contentRemoved event is fired, unlike IntelliJ. Listeners are told
     * only when the removed content was selected, through selectionChanged with the remove
     * operation.
     */
    fun removeContent(content: Content, dispose: Boolean): Boolean {
        val index = list.indexOf(content)
        if (index < 0) return false
        val wasSelected = content === selectedContent
        list.removeAt(index)
        content.manager = null
        if (wasSelected) {
            selectedContent = null
            fire(content, ContentManagerEvent.ContentOperation.remove)
            list.getOrNull(minOf(index, list.size - 1))?.let { setSelectedContent(it) }
        }
        rebuildView()
        if (dispose) content.dispose()
        return true
    }

    fun setSelectedContent(content: Content) {
        if (content === selectedContent || content !in list) return
        selectedContent?.let { fire(it, ContentManagerEvent.ContentOperation.remove) }
        selectedContent = content
        showSelection()
        fire(content, ContentManagerEvent.ContentOperation.add)
    }

    fun selectPreviousContent() = step(-1)
    fun selectNextContent() = step(1)

    private fun step(delta: Int) {
        if (list.isEmpty()) return
        val i = list.indexOf(selectedContent)
        setSelectedContent(list[Math.floorMod(i + delta, list.size)])
    }

    fun addContentManagerListener(listener: ContentManagerListener) { listeners.add(listener) }

    internal fun disposeContents() { list.toList().forEach { it.dispose() } }

    private fun fire(content: Content, op: ContentManagerEvent.ContentOperation) {
        val event = ContentManagerEvent(this, content, op)
        listeners.forEach { it.selectionChanged(event) }
    }

    /** A content's name, description or colour changed. */
    internal fun contentChanged(content: Content) {
        val i = list.indexOf(content)
        if (i < 0) return
        if (combo) comboBox.repaint()
        else if (i < tabs.tabCount) {
            tabs.setTitleAt(i, content.displayName)
            tabs.setToolTipTextAt(i, content.description)
            tabs.setBackgroundAt(i, content.tabColor)
        }
    }

    private fun rebuildView() = sync {
        component.removeAll()
        tabs.removeAll(); cards.removeAll(); comboBox.removeAllItems()
        if (combo) {
            for ((i, c) in list.withIndex()) { comboBox.addItem(c); cards.add(c.component, "c$i") }
            component.add(comboBox, BorderLayout.NORTH)
            component.add(cards, BorderLayout.CENTER)
        } else {
            for (c in list) {
                tabs.addTab(c.displayName, c.component)
                tabs.setToolTipTextAt(tabs.tabCount - 1, c.description)
                tabs.setBackgroundAt(tabs.tabCount - 1, c.tabColor)
            }
            component.add(tabs, BorderLayout.CENTER)
        }
        showSelection()
        component.revalidate(); component.repaint()
    }

    private fun showSelection() = sync {
        val i = list.indexOf(selectedContent)
        if (i < 0) return@sync
        if (combo) { comboBox.selectedIndex = i; (cards.layout as CardLayout).show(cards, "c$i") }
        else if (i < tabs.tabCount) tabs.selectedIndex = i
    }

    private inline fun sync(block: () -> Unit) {
        val was = syncing
        syncing = true
        try { block() } finally { syncing = was }
    }
}
