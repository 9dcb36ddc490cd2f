// Stand-in for the IntelliJ Platform API (not the IDE's code): the registered actions: those of
// plugin.xml, plus the host's own commit actions (CheckinFiles / CheckinProject), which ask for a
// message and run `git commit` on the given paths (or the project folder).
package com.intellij.openapi.actionSystem

import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vcs.VcsDataKeys
import git4idea.repo.GitRepositoryManager
import java.awt.Component
import java.awt.Dimension
import java.awt.KeyboardFocusManager
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JOptionPane
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class ActionManager private constructor() {
    private val actions = ConcurrentHashMap<String, AnAction>()

    /**
     * An action is built only when its id is first asked for, from the plugin.xml entry or the two
     * host ids below. The IDE instead registers every action of plugin.xml when the plugin loads.
     */
    fun getAction(id: String): AnAction? = actions[id] ?: synchronized(this) {
        actions[id] ?: create(id)?.also { actions[id] = it }
    }

    private fun create(id: String): AnAction? {
        // These two ids get this stub's own dialog, which runs the git command line on the chosen
        // paths. In the IDE they open the platform's commit UI instead.
        when (id) {
            "CheckinFiles" -> return CommitAction(wholeProject = false)
            "CheckinProject" -> return CommitAction(wholeProject = true)
        }
        val entry = PluginManagerCore.descriptor?.actions?.firstOrNull { it.id == id } ?: return null
        val action = Class.forName(entry.className).getDeclaredConstructor().newInstance() as AnAction
        action.templatePresentation.apply {
            if (text == null) text = entry.text
            if (description == null) description = entry.description
        }
        return action
    }

    companion object {
        private val instance = ActionManager()
        @JvmStatic fun getInstance(): ActionManager = instance
    }
}

/** Commits the paths of VcsDataKeys.FILE_PATHS (or the whole project folder) after asking for a message. */
private class CommitAction(private val wholeProject: Boolean) : AnAction(if (wholeProject) "Commit…" else "Commit archivos…") {
    override fun actionPerformed(e: AnActionEvent) {
        val project = e.project ?: return
        val paths = (if (wholeProject) null else e.getData(VcsDataKeys.FILE_PATHS)?.map { it.path })
            ?: listOfNotNull(project.basePath)
        // Each path is committed in the working tree that holds it.
        val byRoot = paths.groupBy { p -> git(File(p).let { if (it.isDirectory) it else it.parentFile }.path, "rev-parse", "--show-toplevel").second.trim() }
            .filterKeys { it.isNotEmpty() }
        val status = byRoot.map { (root, ps) -> root to git(root, "status", "--short", "--", *ps.toTypedArray()).second.trimEnd() }
            .filter { it.second.isNotEmpty() }
        val group = NotificationGroupManager.getInstance().getNotificationGroup("Git")
        if (status.isEmpty()) { group.createNotification("Nada que commitear.", NotificationType.INFORMATION).notify(project); return }

        val message = JTextArea(5, 60)
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(JLabel("Cambios:"))
            add(JScrollPane(JTextArea(status.joinToString("\n") { (root, s) -> "$root\n$s" }).apply { isEditable = false })
                .apply { preferredSize = Dimension(600, 180) })
            add(JLabel("Mensaje del commit:"))
            add(JScrollPane(message))
            components.forEach { (it as JComponent).alignmentX = 0f }
        }
        val parent = e.getData(DataKey.create<Component>("contextComponent")) ?: KeyboardFocusManager.getCurrentKeyboardFocusManager().activeWindow
        val ok = JOptionPane.showConfirmDialog(parent, panel, "Commit", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE)
        val text = message.text.trim()
        if (ok != JOptionPane.OK_OPTION || text.isEmpty()) return

        ApplicationManager.getApplication().executeOnPooledThread {
            val results = status.map { (root, _) -> root to git(root, "commit", "-m", text, "--", *byRoot.getValue(root).toTypedArray()) }
            // Re-read the committed repositories, so their listeners see the new HEAD.
            val roots = results.map { File(it.first).absoluteFile.normalize().path.replace('\\', '/') }
            GitRepositoryManager.getInstance(project).repositories.filter { it.root.path in roots }.forEach { it.update() }
            val failed = results.filter { it.second.first != 0 }
            if (failed.isEmpty()) group.createNotification("Commit hecho en ${results.size} repo(s).", NotificationType.INFORMATION).notify(project)
            else group.createNotification("Commit fallido:\n" + failed.joinToString("\n") { "${it.first}: ${it.second.second.trim()}" }, NotificationType.ERROR).notify(project)
        }
    }

    private fun git(dir: String, vararg args: String): Pair<Int, String> = try {
        val p = ProcessBuilder(listOf("git", *args)).directory(File(dir)).redirectErrorStream(true).start()
        p.outputStream.close()
        val out = p.inputStream.bufferedReader().readText()
        if (p.waitFor(60, TimeUnit.SECONDS)) p.exitValue() to out else { p.destroyForcibly(); -1 to out }
    } catch (ex: Exception) { -1 to (ex.message ?: ex.toString()) }
}
