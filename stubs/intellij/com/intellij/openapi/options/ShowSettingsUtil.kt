// Stand-in for the IntelliJ Platform API (not the IDE's code): the host's modal Settings dialog:
// a tree of the configurables plugin.xml registers (groups such as "Tools" above them), the
// selected page on the right, and OK / Cancel / Apply calling apply, reset and disposeUIResources.
package com.intellij.openapi.options

import com.intellij.host.HOST_FRAME
import com.intellij.ide.DataManager
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.options.ex.Settings
import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import java.awt.KeyboardFocusManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import javax.swing.BorderFactory
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTree
import javax.swing.Timer
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

class ShowSettingsUtil private constructor() {
    fun showSettingsDialog(project: Project, toSelect: Class<out Configurable>) {
        SettingsDialog(project).open(toSelect)
    }

    companion object {
        private val instance = ShowSettingsUtil()
        @JvmStatic fun getInstance() = instance
    }
}

private class SettingsDialog(private val project: Project) : Settings() {
    private class Page(val id: String, val parentId: String?, val configurable: Configurable) {
        var component: javax.swing.JComponent? = null
        override fun toString() = configurable.getDisplayName()
    }

    /**
     * Only this one plugin descriptor's projectConfigurable extensions become pages, while
     * IntelliJ's dialog also lists applicationConfigurable pages and the pages of the IDE and of
     * other plugins.
     */
    private val pages: List<Page> = PluginManagerCore.descriptor?.extensions("projectConfigurable").orEmpty().mapNotNull { ext ->
        val cls = runCatching { Class.forName(ext.attrs["instance"]) }.getOrNull() ?: return@mapNotNull null
        val ctor = cls.declaredConstructors.firstOrNull { it.parameterTypes.contentEquals(arrayOf(Project::class.java)) }
        val instance = (ctor?.newInstance(project) ?: cls.getDeclaredConstructor().newInstance()) as Configurable
        Page(ext.attrs["id"] ?: cls.name, ext.attrs["parentId"], instance)
    }
    private val owner = project.getUserData(HOST_FRAME) ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
    private val dialog = JDialog(owner, "Settings", java.awt.Dialog.ModalityType.APPLICATION_MODAL)
    private val nodes = HashMap<Page, DefaultMutableTreeNode>()
    private val tree: JTree
    private val title = JLabel().apply { font = font.deriveFont(Font.BOLD); border = BorderFactory.createEmptyBorder(6, 10, 6, 10) }
    private val pageHolder = JPanel(BorderLayout())
    private val error = JLabel().apply { foreground = Color(0xC03030) }
    private val applyButton = JButton("Apply")

    init {
        // Pages whose parent is another page nest under it; any other parent id becomes a group ("tools" → "Tools").
        val root = DefaultMutableTreeNode()
        val groups = HashMap<String, DefaultMutableTreeNode>()
        pages.forEach { nodes[it] = DefaultMutableTreeNode(it) }
        for (page in pages) {
            val parent = pages.firstOrNull { it.id == page.parentId }?.let { nodes[it] }
                ?: groups.getOrPut(page.parentId ?: "other") {
                    DefaultMutableTreeNode((page.parentId ?: "other").replaceFirstChar { it.uppercase() }).also { root.add(it) }
                }
            parent.add(nodes[page])
        }
        tree = JTree(DefaultTreeModel(root)).apply {
            isRootVisible = false
            addTreeSelectionListener { e -> ((e.path.lastPathComponent as DefaultMutableTreeNode).userObject as? Page)?.let { show(it) } }
        }
        for (i in 0 until 100) { if (i >= tree.rowCount) break; tree.expandRow(i) }

        val right = JPanel(BorderLayout()).apply {
            add(title, BorderLayout.NORTH)
            add(pageHolder, BorderLayout.CENTER)
        }
        DataManager.registerDataProvider(right) { id -> if (id == Settings.KEY.name) this else null }
        val buttons = JPanel(BorderLayout()).apply {
            border = BorderFactory.createEmptyBorder(6, 10, 6, 6)
            add(error, BorderLayout.CENTER)
            add(JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
                add(JButton("OK").apply { addActionListener { if (applyAll()) close() }; dialog.rootPane.defaultButton = this })
                add(JButton("Cancel").apply { addActionListener { close() } })
                add(applyButton.apply { isEnabled = false; addActionListener { applyAll() } })
            }, BorderLayout.EAST)
        }
        dialog.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), right).apply { dividerLocation = 230 })
        dialog.contentPane.add(buttons, BorderLayout.SOUTH)
        dialog.defaultCloseOperation = JDialog.DO_NOTHING_ON_CLOSE
        dialog.addWindowListener(object : WindowAdapter() { override fun windowClosing(e: WindowEvent) = close() })
        // Apply is enabled while some opened page reports a modification.
        Timer(300) { applyButton.isEnabled = pages.any { p -> p.component != null && runCatching { p.configurable.isModified() }.getOrDefault(false) } }
            .also { t -> dialog.addWindowListener(object : WindowAdapter() { override fun windowClosed(e: WindowEvent) = t.stop() }) }.start()
        dialog.size = Dimension(1000, 700)
        dialog.setLocationRelativeTo(owner)
    }

    fun open(toSelect: Class<out Configurable>) {
        (find(toSelect) ?: pages.firstOrNull()?.configurable)?.let { select(it) }
        dialog.isVisible = true
    }

    override fun find(type: Class<*>): Configurable? = pages.firstOrNull { type.isInstance(it.configurable) }?.configurable

    override fun select(configurable: Configurable?) {
        val node = nodes[pages.firstOrNull { it.configurable === configurable } ?: return] ?: return
        tree.selectionPath = TreePath(node.path)
        tree.scrollPathToVisible(tree.selectionPath)
    }

    private fun show(page: Page) {
        val component = page.component ?: page.configurable.createComponent()?.also { page.component = it; page.configurable.reset() } ?: JPanel()
        title.text = (nodes[page]?.path.orEmpty().drop(1).joinToString("  ›  ") { it.toString() })
        pageHolder.removeAll()
        pageHolder.add(JScrollPane(component).apply { border = BorderFactory.createEmptyBorder(4, 10, 4, 10) })
        pageHolder.revalidate(); pageHolder.repaint()
    }

    /** Applies every opened, modified page; false (with the message shown) when one fails. */
    private fun applyAll(): Boolean {
        error.text = ""
        // Any Exception thrown by apply is shown under the pages and keeps the dialog open,
        // whereas IntelliJ's dialog handles ConfigurationException this way.
        for (p in pages) if (p.component != null && p.configurable.isModified()) {
            try { p.configurable.apply() } catch (e: Exception) {
                error.text = "${p.configurable.getDisplayName()}: ${e.message ?: e}"
                select(p.configurable)
                return false
            }
        }
        return true
    }

    private fun close() {
        pages.filter { it.component != null }.forEach { runCatching { it.configurable.disposeUIResources() } }
        dialog.dispose()
    }
}
