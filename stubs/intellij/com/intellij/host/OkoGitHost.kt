// Stand-in host: opens a project folder in a window with the plug-in of /META-INF/plugin.xml: its
// tool window, its actions in the menu bar and the tree's popup, Settings… and a decorated folder tree.
package com.intellij.host

import com.intellij.ide.plugins.IdeaPluginDescriptor
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectView
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowFactory
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import java.awt.Color
import java.awt.Component
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.File
import javax.swing.JFrame
import javax.swing.JMenu
import javax.swing.JMenuBar
import javax.swing.JMenuItem
import javax.swing.JPopupMenu
import javax.swing.JScrollPane
import javax.swing.JSplitPane
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeWillExpandListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeCellRenderer
import javax.swing.tree.DefaultTreeModel
import kotlin.system.exitProcess

/** The host window of a project (notifications and dialogs are placed over it). */
val HOST_FRAME = Key.create<JFrame>("okogit.host.frame")

private val CONTEXT_COMPONENT = DataKey.create<Component>("contextComponent")

/** args[0]: the project folder (default: the working directory). */
fun main(args: Array<String>) {
    val folder = args.firstOrNull() ?: System.getProperty("user.dir")
    SwingUtilities.invokeLater { openHostWindow(folder) }
}

/** Opens [folder] as a project in a new host window, or brings its window to the front. */
fun openHostWindow(folder: String): Project {
    val path = File(folder).absoluteFile.normalize().path
    Project.OPEN.firstOrNull { it.basePath == path }?.let { p -> p.getUserData(HOST_FRAME)?.toFront(); return p }
    val plugin = PluginManagerCore.descriptor ?: error("/META-INF/plugin.xml is not on the classpath")
    val project = Project(path).also { Project.OPEN.add(it) }
    val frame = JFrame("${project.name} — OkoGit host").also { project.putUserData(HOST_FRAME, it) }

    val toolWindows = plugin.extensions("toolWindow").map { ext ->
        ToolWindow(ext.attrs.getValue("id"), project).also { tw ->
            (Class.forName(ext.attrs["factoryClass"]).getDeclaredConstructor().newInstance() as ToolWindowFactory).createToolWindowContent(project, tw)
        }
    }
    val right = toolWindows.singleOrNull()?.component
        ?: JTabbedPane().apply { toolWindows.forEach { addTab(it.id, it.component) } }

    frame.jMenuBar = JMenuBar().apply {
        add(JMenu("File").apply {
            add(JMenuItem("Settings…").apply { addActionListener { openSettings(project, plugin) } })
            add(JMenuItem("Close").apply { addActionListener { frame.dispatchEvent(WindowEvent(frame, WindowEvent.WINDOW_CLOSING)) } })
        })
        // Every action not meant for the tree's popup goes to the Git menu (plugin.xml's VCS/Git groups).
        val menuActions = plugin.actions.filter { "ProjectViewPopupMenu" !in it.groups }.map { it.id }
        add(JMenu("Git").apply {
            addMenuListener(object : javax.swing.event.MenuListener {
                override fun menuSelected(e: javax.swing.event.MenuEvent) {
                    // The menu is rebuilt, and each action's update() re-run, every time the menu
                    // opens; the actions appear as one flat list, without the groups, submenus and
                    // separators the IDE shows.
                    removeAll()
                    val ctx = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CONTEXT_COMPONENT, frame).build()
                    actionItems(menuActions, ctx, ActionPlaces.MAIN_MENU).forEach { add(it) }
                }
                override fun menuDeselected(e: javax.swing.event.MenuEvent) {}
                override fun menuCanceled(e: javax.swing.event.MenuEvent) {}
            })
        })
    }

    val tree = projectTree(project, plugin)
    frame.contentPane.add(JSplitPane(JSplitPane.HORIZONTAL_SPLIT, JScrollPane(tree), right).apply { dividerLocation = 320 })
    frame.defaultCloseOperation = JFrame.DO_NOTHING_ON_CLOSE
    frame.addWindowListener(object : WindowAdapter() {
        override fun windowClosing(e: WindowEvent) {
            frame.dispose()
            project.close()
            // Closing the last host window ends the JVM with status 0, where the IDE would show
            // its welcome screen.
            if (Project.OPEN.isEmpty()) exitProcess(0)
        }
    })
    frame.setSize(1500, 950)
    frame.setLocationByPlatform(true)
    frame.isVisible = true
    toolWindows.forEach { project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(it) }
    return project
}

private fun openSettings(project: Project, plugin: IdeaPluginDescriptor) {
    // Only the first projectConfigurable is opened, whereas the IDE's Settings dialog lists every
    // registered configurable.
    val first = plugin.extensions("projectConfigurable").firstOrNull()?.attrs?.get("instance") ?: return
    ShowSettingsUtil.getInstance().showSettingsDialog(project, Class.forName(first).asSubclass(Configurable::class.java))
}

/** Menu items for the visible actions among [ids], enabled as their update() says. */
private fun actionItems(ids: List<String>, ctx: DataContext, place: String): List<JMenuItem> = ids.mapNotNull { id ->
    val action = ActionManager.getInstance().getAction(id) ?: return@mapNotNull null
    val p = Presentation().also { it.copyFrom(action.templatePresentation) }
    action.update(AnActionEvent(ctx, p, place))
    if (!p.isVisible) return@mapNotNull null
    JMenuItem(p.text, p.icon).apply {
        isEnabled = p.isEnabled
        toolTipText = p.description
        addActionListener { ActionUtil.invokeAction(action, ctx, place, null, null) }
    }
}

/** The folder tree: children load on expansion and are re-read on refresh; each row's text goes through the registered decorators. */
private fun projectTree(project: Project, plugin: IdeaPluginDescriptor): JTree {
    val decorators = plugin.extensions("projectViewNodeDecorator").mapNotNull { ext ->
        runCatching { Class.forName(ext.attrs["implementation"]).getDeclaredConstructor().newInstance() as ProjectViewNodeDecorator }
            .onFailure { it.printStackTrace() }.getOrNull()
    }
    fun node(vf: VirtualFile) = DefaultMutableTreeNode(vf, vf.isDirectory).also { if (vf.isDirectory) it.add(DefaultMutableTreeNode("…")) }
    val base = LocalFileSystem.getInstance().findFileByPath(project.basePath!!) ?: VirtualFile(project.basePath!!)
    // Entries keep the order that children gives them, folders first, and only .git is hidden; the
    // IDE's Project view sorts entries by name.
    fun listed(vf: VirtualFile) = vf.children.filter { it.name != ".git" }.sortedBy { !it.isDirectory }
    fun unloaded(n: DefaultMutableTreeNode) = n.childCount == 1 && (n.firstChild as DefaultMutableTreeNode).userObject == "…"
    fun load(n: DefaultMutableTreeNode) {
        val vf = n.userObject as? VirtualFile ?: return
        if (!unloaded(n)) return
        n.removeAllChildren()
        listed(vf).forEach { n.add(node(it)) }
    }
    val root = node(base).also { load(it) }
    val tree = JTree(DefaultTreeModel(root))
    tree.addTreeWillExpandListener(object : TreeWillExpandListener {
        override fun treeWillExpand(e: TreeExpansionEvent) {
            val n = e.path.lastPathComponent as DefaultMutableTreeNode
            load(n)
            (tree.model as DefaultTreeModel).nodeStructureChanged(n)
        }
        override fun treeWillCollapse(e: TreeExpansionEvent) {}
    })

    val labels = HashMap<String, String>()
    fun label(vf: VirtualFile): String = labels.getOrPut(vf.path) {
        val data = PresentationData(vf.name)
        val pvNode = ProjectViewNode<VirtualFile>(project, vf)
        decorators.forEach { d -> runCatching { d.decorate(pvNode, data) }.onFailure { it.printStackTrace() } }
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(" ", "&nbsp;")
        if (data.coloredText.isEmpty()) data.presentableText ?: vf.name
        else "<html>" + data.coloredText.joinToString("") { f ->
            val c: Color? = f.attributes.fgColor
            // Each colored fragment keeps only its foreground colour; other text attributes, such
            // as bold or italic, are dropped, unlike the IDE's tree renderer, which draws them.
            if (c == null) esc(f.text) else "<font color='#%06x'>%s</font>".format(c.rgb and 0xffffff, esc(f.text))
        } + "</html>"
    }
    tree.cellRenderer = object : DefaultTreeCellRenderer() {
        override fun getTreeCellRendererComponent(t: JTree, value: Any?, sel: Boolean, exp: Boolean, leaf: Boolean, row: Int, focus: Boolean): Component {
            val vf = (value as? DefaultMutableTreeNode)?.userObject as? VirtualFile
            return super.getTreeCellRendererComponent(t, vf?.let { label(it) } ?: value, sel, exp, leaf, row, focus)
        }
    }
    /** Re-reads a folder already loaded and those under it: new children are added, gone ones dropped. */
    fun relist(n: DefaultMutableTreeNode) {
        val vf = n.userObject as? VirtualFile ?: return
        if (!vf.isDirectory || unloaded(n)) return
        val model = tree.model as DefaultTreeModel
        val now = listed(vf)
        n.children().toList().filter { (it as DefaultMutableTreeNode).userObject !in now }.forEach { model.removeNodeFromParent(it as DefaultMutableTreeNode) }
        now.forEachIndexed { i, f -> if (i >= n.childCount || (n.getChildAt(i) as DefaultMutableTreeNode).userObject != f) model.insertNodeInto(node(f), n, i) }
        n.children().toList().forEach { relist(it as DefaultMutableTreeNode) }
    }
    // ProjectView.refresh() re-lists the loaded folders and re-decorates the rows.
    ProjectView.getInstance(project).addRefreshListener {
        SwingUtilities.invokeLater { labels.clear(); relist(root)
            root.depthFirstEnumeration().toList().forEach { (tree.model as DefaultTreeModel).nodeChanged(it) } }
    }

    // Right-click: the project-view popup actions, for the clicked file.
    val popupActions = plugin.actions.filter { "ProjectViewPopupMenu" in it.groups }.map { it.id }
    tree.addMouseListener(object : MouseAdapter() {
        override fun mousePressed(e: MouseEvent) = popup(e)
        override fun mouseReleased(e: MouseEvent) = popup(e)
        private fun popup(e: MouseEvent) {
            if (!e.isPopupTrigger) return
            val path = tree.getPathForLocation(e.x, e.y) ?: return
            tree.selectionPath = path
            val vf = (path.lastPathComponent as DefaultMutableTreeNode).userObject as? VirtualFile ?: return
            val ctx = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.VIRTUAL_FILE, vf)
                .add(CONTEXT_COMPONENT, tree).build()
            val items = actionItems(popupActions, ctx, ActionPlaces.PROJECT_VIEW_POPUP)
            JPopupMenu().apply {
                items.forEach { add(it) }
                if (items.isEmpty()) add(JMenuItem("(sin acciones)").apply { isEnabled = false })
            }.show(tree, e.x, e.y)
        }
    })
    return tree
}
