/*
 * Builds a modal form for creating or editing a UserCommand. The constructor fills each widget
 * from the optional initial value, falling back to blank or default values when it is null. It
 * also builds one checkbox per repository node from the repo service and wires the browse buttons
 * and the scope combo. createCenterPanel lays the widgets out, and doValidate keeps OK blocked
 * until the required fields are filled. result() reads the current widget state back into a new
 * UserCommand.
 */
package com.torlavan.okogit.settings

import com.intellij.openapi.fileChooser.FileChooser
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.ColorPanel
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.FormBuilder
import com.intellij.util.ui.UIUtil
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.toolwindow.RepoStatusUi
import java.awt.Dimension
import javax.swing.BoxLayout
import javax.swing.JComponent
import javax.swing.JPanel

/** Diálogo para crear/editar una entrada de la lista de acciones de usuario. */
class UserCommandDialog(private val project: Project, initial: UserCommand?) : DialogWrapper(project) {

    private val nameField = JBTextField(initial?.name ?: "")
    private val commandField = TextFieldWithBrowseButton(JBTextField(initial?.command ?: "").apply { columns = 40 })
    private val scopeCombo = ComboBox(CommandScope.entries.toTypedArray())
    private val dirField = TextFieldWithBrowseButton(JBTextField(initial?.workingDir ?: "").apply { columns = 40 })
    private val scopeHelp = JBLabel().apply {
        componentStyle = UIUtil.ComponentStyle.SMALL
        foreground = JBColor.GRAY
    }
    private val visibilityCombo = ComboBox(CommandVisibility.entries.toTypedArray())
    private val colorPanel = ColorPanel().apply {
        // A missing or blank stored colour leaves the panel with no colour selected, which
        // result() turns back into an empty string.
        selectedColor = initial?.color?.takeIf { it.isNotBlank() }?.let { RepoStatusUi.parseColor(it) }
    }
    private val superCheck = JBCheckBox("Súper", initial?.targetSuper ?: false)
    private val leadersCheck = JBCheckBox("Líderes", initial?.targetLeaders ?: false)
    private val childrenCheck = JBCheckBox("Hijos", initial?.targetChildren ?: false)
    /**
     * Each pair holds a repo path relative to the project settings and its checkbox; result()
     * stores the path part.
     */
    private val repoChecks: List<Pair<String, JBCheckBox>>

    init {
        val ps = OkoGitProjectSettings.getInstance(project)
        // Repos ya marcados en la acción que se edita.
        val preselected = initial?.targetRepoList()?.toSet() ?: emptySet()
        // Nodes whose relativized path is null or empty get no checkbox. A node at depth 2 is
        // labelled with eight leading spaces, and a negative depth is clamped to no indent. A box
        // starts ticked only if its relative path exactly matches an entry in the edited command.
        repoChecks = project.getService(OkoGitRepoService::class.java).orderedNodesRaw().mapNotNull { node ->
            val rel = ps.relativize(node.repo.root.path)
            if (rel.isNullOrEmpty()) null
            else {
                val indent = "    ".repeat(node.depth.coerceAtLeast(0))
                rel to JBCheckBox(indent + rel, rel in preselected)
            }
        }
        // Checks initial, the constructor parameter, so the title still distinguishes a new entry
        // from an edited one.
        title = if (initial == null) "OkoGit: nueva acción" else "OkoGit: editar acción"

        scopeCombo.selectedItem = initial?.scope ?: CommandScope.PROJECT_BASE
        // Items show their label(); a null item renders as empty text.
        scopeCombo.renderer = SimpleListCellRenderer.create("") { it?.label() ?: "" }
        scopeCombo.addActionListener { updateScopeHelp() }
        visibilityCombo.selectedItem = initial?.visibility ?: CommandVisibility.BOTH
        visibilityCombo.renderer = SimpleListCellRenderer.create("") { it?.label() ?: "" }

        commandField.addActionListener {
            val descriptor = FileChooserDescriptorFactory.createSingleFileDescriptor()
                .withTitle("Elige el script / ejecutable")
            // The chooser opens at the project base directory when it resolves, and the chosen
            // path is written back relative to that base.
            FileChooser.chooseFile(
                descriptor, project,
                project.basePath?.let { LocalFileSystem.getInstance().refreshAndFindFileByPath(it) },
            )?.let { commandField.text = projectRelative(it.path) }
        }
        dirField.addActionListener {
            val descriptor = FileChooserDescriptorFactory.createSingleFolderDescriptor()
                .withTitle("Elige la carpeta fija")
            FileChooser.chooseFile(
                descriptor, project,
                project.basePath?.let { LocalFileSystem.getInstance().refreshAndFindFileByPath(it) },
            )?.let { dirField.text = projectRelative(it.path) }
        }
        // DialogWrapper.init() builds the UI through createCenterPanel, so repoChecks and every
        // widget must already be set up at this point.
        init()
    }

    /** Ruta relativa a la base del proyecto; fuera de ella se devuelve tal cual. */
    private fun projectRelative(path: String): String {
        // With no project base path, the input is returned unchanged. With base "/home/p/" the
        // trailing slash is trimmed, so "/home/p" gives ".", "/home/p/tools/x.sh" gives
        // "tools/x.sh", and "/home/pq/x" stays absolute because it lacks the "/home/p/" prefix.
        val base = FileUtil.toSystemIndependentName(project.basePath ?: return path).trimEnd('/')
        val p = FileUtil.toSystemIndependentName(path)
        return when {
            p == base -> "."
            p.startsWith("$base/") -> p.removePrefix("$base/")
            else -> p
        }
    }

    override fun createCenterPanel(): JComponent {
        val roles = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.X_AXIS)
            add(superCheck); add(leadersCheck); add(childrenCheck)
        }
        val repos = JPanel().apply { layout = BoxLayout(this, BoxLayout.Y_AXIS) }
        if (repoChecks.isEmpty()) repos.add(JBLabel("(no hay repos)"))
        else repoChecks.forEach { repos.add(it.second) }

        // The combo listener only fires on changes, so this sets the help text and the enabled
        // state of the folder field for the initial scope.
        updateScopeHelp()
        return FormBuilder.createFormBuilder()
            .addLabeledComponent("Nombre:", nameField)
            .addLabeledComponent("Comando (bash -lc):", commandField)
            .addLabeledComponent("Ámbito:", scopeCombo)
            .addComponentToRightColumn(scopeHelp)
            .addLabeledComponent("Carpeta fija:", dirField)
            .addSeparator()
            .addLabeledComponent("Mostrar en:", visibilityCombo)
            .addLabeledComponent("Color del botón:", colorPanel)
            .addComponent(JBLabel("Destinatarios (vacío = todos los repos):"))
            .addLabeledComponent("  Por rol:", roles)
            .addLabeledComponent("  Repos concretos:", JBScrollPane(repos).apply {
                // A fixed preferred size makes a long repo list scroll instead of growing the
                // dialog.
                preferredSize = Dimension(360, 120)
            })
            .panel
    }

    private fun updateScopeHelp() {
        val scope = scopeCombo.selectedItem as? CommandScope ?: return
        scopeHelp.text = "<html>${scope.description()}</html>"
        // The folder field is disabled for every scope except CUSTOM_DIR, yet its text is still
        // copied into result().
        dirField.isEnabled = scope == CommandScope.CUSTOM_DIR
    }

    override fun doValidate(): ValidationInfo? {
        if (nameField.text.isBlank()) return ValidationInfo("Indica un nombre.", nameField)
        if (commandField.text.isBlank()) return ValidationInfo("Indica un comando.", commandField)
        // A fixed folder is required only for CUSTOM_DIR scope.
        if (scopeCombo.selectedItem == CommandScope.CUSTOM_DIR && dirField.text.isBlank())
            return ValidationInfo("Indica la carpeta fija.", dirField)
        return null
    }

    /**
     * The casts rely on both combos always holding a selection, which the constructor guarantees.
     */
    fun result(): UserCommand = UserCommand(
        name = nameField.text.trim(),
        command = commandField.text.trim(),
        scope = scopeCombo.selectedItem as CommandScope,
        workingDir = dirField.text.trim(),
        visibility = visibilityCombo.selectedItem as CommandVisibility,
        targetSuper = superCheck.isSelected,
        targetLeaders = leadersCheck.isSelected,
        targetChildren = childrenCheck.isSelected,
        targetRepos = repoChecks.filter { it.second.isSelected }.joinToString("\n") { it.first },
        color = colorPanel.selectedColor?.let { String.format("#%06x", it.rgb and 0xFFFFFF) } ?: "",
    )
}
