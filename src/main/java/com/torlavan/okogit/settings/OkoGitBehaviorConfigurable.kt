/*
 * Builds a settings page for OkoGit behavior options and for the project's list of user commands.
 * createComponent lays out check boxes, a commit-limit combo, two text fields and a
 * toolbar-managed command list, then calls reset to fill them from OkoGitSettings and
 * OkoGitProjectSettings. After that, the settings framework calls isModified to compare each
 * widget with the stored value, apply to write the values back, and reset to reload the stored
 * values. Between those calls the widgets are the only copy of pending edits, so a new option must
 * be handled in all three methods. apply also publishes a repository-mapping update on the project
 * message bus when the worktree, command or GitFlow-mode options change.
 */
package com.torlavan.okogit.settings

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.ui.CollectionListModel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBTextField
import java.awt.BorderLayout
import java.awt.FlowLayout
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Holds one Swing widget per option. The widgets show nothing meaningful until reset fills them,
 * and their values reach storage only through apply.
 */
class OkoGitBehaviorConfigurable(private val project: Project) : Configurable {

    /**
     * Working copy of the command list. Add, edit and remove change only this model, and the
     * stored list is replaced only in apply.
     */
    private val listModel = CollectionListModel<UserCommand>()
    private val list = JBList(listModel)
    private val allBranchesCheck = JBCheckBox(
        "Calcular ahead/behind de todas las ramas locales (fallback a origin/<rama>)"
    )

    /**
     * Each check box maps to one boolean of OkoGitSettings, and isModified, apply and reset must
     * each handle every one of them.
     */
    private val worktreesTopLevelCheck = JBCheckBox("Habilitar worktrees en el nivel superior (super)")
    private val worktreesLeadersCheck = JBCheckBox("Habilitar worktrees en líderes")
    private val worktreesChildrenCheck = JBCheckBox("Habilitar worktrees en los hijos (submódulos)")
    private val autoRefreshCheck = JBCheckBox("Refrescar automáticamente al seleccionar una pestaña o mostrar el tool window")
    private val fetchOnRefreshCheck = JBCheckBox("Hacer git fetch al arrancar y al pulsar «Refrescar» (detecta ‘atrasado’ y ‘sin info de origin’)")
    private val reloadTagsCheck = JBCheckBox("Releer los tags al reconstruir el árbol de refs")
    private val includeBaseBranchesCheck = JBCheckBox("Incluir siempre main/master y develop en el grafo (si no, no se ve el lado de main de un hotfix)")
    private val reposAsDropdownCheck = JBCheckBox("Mostrar los repositorios como desplegable (en vez de pestañas)")
    private val gitFlowLiteCheck =
        JBCheckBox("Modo GitFlow Lite (sin ramas release/*; el release es merge develop→main + fast-forward de develop)")
    /**
     * Offers only these four commit counts. isModified and apply read the selection with a
     * fallback of 50 when the selected item is null or not an Int.
     */
    private val graphLimitCombo = JComboBox(arrayOf(50, 100, 250, 500))
    private val superSyncMsgField = JBTextField(36)
    private val vaultIdentityField = JBTextField(36)

    override fun getDisplayName() = "Comportamiento"

    override fun createComponent(): JComponent {
        // Cada acción se muestra como nombre, comando y ámbito.
        list.cellRenderer = SimpleListCellRenderer.create("") { c ->
            if (c == null) "" else "${c.name}   —   ${c.command}   [${c.scope.label()}]"
        }
        // A dialog result is kept only when showAndGet returns true, which means the dialog was
        // closed with OK. Cancelling leaves the model unchanged.
        val decorator = ToolbarDecorator.createDecorator(list)
            .setAddAction {
                val d = UserCommandDialog(project, null)
                if (d.showAndGet()) listModel.add(d.result())
            }
            .setEditAction {
                // selectedIndex is -1 when nothing is selected, so the guard skips the edit. The
                // dialog's result replaces the entry at the same index; the old entry is not
                // mutated.
                val i = list.selectedIndex
                if (i >= 0) {
                    val d = UserCommandDialog(project, listModel.getElementAt(i))
                    if (d.showAndGet()) listModel.setElementAt(d.result(), i)
                }
            }
            .setRemoveAction {
                val i = list.selectedIndex
                if (i >= 0) listModel.remove(i)
            }
        // Agrupa las casillas por áreas.
        val form = JPanel().apply {
            // Vertical BoxLayout stacks the sections from top to bottom in the order they are
            // added.
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            add(sectionSeparator("Ramas"))
            allBranchesCheck.toolTipText =
                "Si se activa, cada rama local del panel del repo muestra su propio ahead/behind " +
                    "(coloreado), con fallback a origin/<rama> cuando no hay upstream configurado. " +
                    "Tiene algo más de coste en repos con muchas ramas."
            add(allBranchesCheck)
            add(sectionSeparator("Worktrees"))
            worktreesTopLevelCheck.toolTipText = "Muestra la pestaña «Worktrees» en el repo de nivel superior (super/git único)."
            add(worktreesTopLevelCheck)
            worktreesLeadersCheck.toolTipText = "Muestra la pestaña «Worktrees» en los repos marcados como líder."
            add(worktreesLeadersCheck)
            worktreesChildrenCheck.toolTipText = "Muestra la pestaña «Worktrees» en el resto de repos (submódulos / hijos). Aplica al reabrir el proyecto o al reconstruirse las pestañas."
            add(worktreesChildrenCheck)
            add(sectionSeparator("Refresco y rendimiento"))
            autoRefreshCheck.toolTipText =
                "Si se desactiva (por defecto), el grafo/estado solo se recarga con el botón «Refrescar». " +
                "Activarlo recarga automáticamente al cambiar de pestaña o mostrar el tool window " +
                "(cómodo, pero repite trabajo pesado en proyectos grandes)."
            add(autoRefreshCheck)
            fetchOnRefreshCheck.toolTipText =
                "Si se activa (por defecto), OkoGit hace «git fetch --prune» en 2º plano de todos los " +
                "repos al abrir el proyecto y al pulsar «Refrescar», para que el ahead/behind refleje el " +
                "remoto real y marque «sin info de origin» si un repo no se puede contactar. Tiene coste " +
                "de red. NO se hace al activar pestaña."
            add(fetchOnRefreshCheck)
            reloadTagsCheck.toolTipText =
                "Releer los tags (git tag) en cada refresco del árbol de refs. " +
                "Desactivar solo ayuda en repos con miles de tags."
            add(reloadTagsCheck)
            includeBaseBranchesCheck.toolTipText =
                "Si se activa (por defecto), el grafo recorre la rama actual MÁS main/master y develop. " +
                "Recorriendo solo HEAD se pierde el lado de main: el merge de un hotfix o de un release " +
                "en main no es ancestro de develop, así que no aparece y el hotfix parece salir de la nada. " +
                "Solo aplica cuando no has elegido ramas a mano en «Ramas…» ni marcado «Todas las ramas»."
            add(includeBaseBranchesCheck)
            // Row panel is left-aligned so it lines up with the check boxes in the vertical
            // BoxLayout. It is non-opaque so the parent's background shows through.
            add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                alignmentX = JPanel.LEFT_ALIGNMENT
                isOpaque = false
                add(JBLabel("Commits que carga el grafo:  "))
                graphLimitCombo.toolTipText =
                    "Número de commits que trae git log para el grafo. Menos = más rápido en historias grandes."
                add(graphLimitCombo)
            })
            add(sectionSeparator("Presentación"))
            reposAsDropdownCheck.toolTipText =
                "Cómo se listan los repositorios en el tool window: desplegable (combo) o pestañas. Aplica al reabrir el proyecto."
            add(reposAsDropdownCheck)
            add(sectionSeparator("Git Flow"))
            gitFlowLiteCheck.toolTipText =
                "<html><b>Lite</b> (por defecto): sin ramas <b>release/*</b>; el release es <b>merge develop→main --no-ff + tag</b> " +
                    "y luego <b>fast-forward</b> de develop a main (botón «Release (lite)…» y «Re-alinear develop»).<br>" +
                    "<b>Clásico</b> (desmarcado): rama <b>release/*</b> con «Release: start…/finish».<br>" +
                    "Feature y Hotfix son iguales en ambos modos.</html>"
            add(gitFlowLiteCheck)
            add(sectionSeparator("Sincronización y vault"))
            add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                alignmentX = JPanel.LEFT_ALIGNMENT
                isOpaque = false
                add(JBLabel("Mensaje del commit al «Alinear punteros»:  "))
                superSyncMsgField.toolTipText =
                    "Mensaje del commit del superproyecto que registra los punteros de submódulo al " +
                        "«Alinear punteros» en la lengüeta Estado (el trabajo real va en los submódulos)."
                add(superSyncMsgField)
            })
            add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                alignmentX = JPanel.LEFT_ALIGNMENT
                isOpaque = false
                add(JBLabel("Clave privada del vault (age):  "))
                vaultIdentityField.toolTipText =
                    "Ruta a la clave privada (identidad age/SSH) para descifrar el vault de secretos. " +
                        "Vacío = automático (TOOLING_SECRETS_KEY → ~/.config/tooling/secrets_key → ~/.ssh/id_rsa)."
                add(vaultIdentityField)
            })
            add(sectionSeparator("Acciones / scripts"))
            add(JBLabel("Acciones/scripts que aparecerán como botones en el tool window de OkoGit.").apply {
                border = BorderFactory.createEmptyBorder(4, 0, 0, 0)
            })
        }
        // The form sits NORTH at its preferred height and the command list goes CENTER, so the
        // list takes any extra height the page gets.
        val panel = JPanel(BorderLayout()).apply {
            add(form, BorderLayout.NORTH)
            add(decorator.createPanel(), BorderLayout.CENTER)
        }
        // Fills every widget from storage before the page is returned. Without this call, the
        // check boxes would start unselected and isModified would report changes at once.
        reset()
        return panel
    }

    /**
     * True as soon as any widget differs from storage. For example, choosing 250 in the combo
     * while 100 is stored makes it true. The command lists are compared with !=, so the result
     * depends on how UserCommand defines equality.
     */
    override fun isModified(): Boolean {
        val s = OkoGitSettings.getInstance()
        val ps = OkoGitProjectSettings.getInstance(project)
        return listModel.items != ps.commands ||
            allBranchesCheck.isSelected != s.allBranchesAheadBehind ||
            worktreesTopLevelCheck.isSelected != s.worktreesTopLevel ||
            worktreesLeadersCheck.isSelected != s.worktreesLeaders ||
            worktreesChildrenCheck.isSelected != s.worktreesChildren ||
            autoRefreshCheck.isSelected != s.autoRefreshOnActivate ||
            fetchOnRefreshCheck.isSelected != s.fetchOnRefresh ||
            reloadTagsCheck.isSelected != s.reloadTags ||
            includeBaseBranchesCheck.isSelected != s.graphIncludeBaseBranches ||
            reposAsDropdownCheck.isSelected != s.reposAsDropdown ||
            gitFlowLiteCheck.isSelected != s.gitFlowLite ||
            superSyncMsgField.text != s.superSyncCommitMessage ||
            vaultIdentityField.text != s.vaultIdentityPath ||
            (graphLimitCombo.selectedItem as? Int ?: 50) != s.graphCommitLimit
    }

    /**
     * Writes every widget back to storage. The worktree, GitFlow and command change flags are
     * computed before any setter runs; if they were computed afterward, they would compare each
     * new value with itself and always be false.
     */
    override fun apply() {
        val s = OkoGitSettings.getInstance()
        // Los cambios de worktrees, acciones o modo GitFlow se notifican reusando el
        // evento de mapping-updated.
        val worktreesChanged = worktreesTopLevelCheck.isSelected != s.worktreesTopLevel ||
            worktreesLeadersCheck.isSelected != s.worktreesLeaders ||
            worktreesChildrenCheck.isSelected != s.worktreesChildren
        val gitFlowModeChanged = gitFlowLiteCheck.isSelected != s.gitFlowLite

        val ps = OkoGitProjectSettings.getInstance(project)
        // Computed before ps.commands is overwritten, for the same ordering reason. The stored
        // list is built from copy() of each entry, so it does not share entry objects with the
        // list model.
        val commandsChanged = listModel.items != ps.commands
        ps.commands = listModel.items.map { it.copy() }.toMutableList()

        // The setters below run in no required order, because no value depends on another.
        s.allBranchesAheadBehind = allBranchesCheck.isSelected
        s.worktreesTopLevel = worktreesTopLevelCheck.isSelected
        s.worktreesLeaders = worktreesLeadersCheck.isSelected
        s.worktreesChildren = worktreesChildrenCheck.isSelected
        s.autoRefreshOnActivate = autoRefreshCheck.isSelected
        s.fetchOnRefresh = fetchOnRefreshCheck.isSelected
        s.reloadTags = reloadTagsCheck.isSelected
        s.graphIncludeBaseBranches = includeBaseBranchesCheck.isSelected
        s.reposAsDropdown = reposAsDropdownCheck.isSelected
        s.gitFlowLite = gitFlowLiteCheck.isSelected
        // A blank message is never stored; it is replaced by this default text, which the field
        // then shows so the page is no longer modified.
        s.superSyncCommitMessage = superSyncMsgField.text.ifBlank { "Sincronización de estado de superproyecto" }
        superSyncMsgField.text = s.superSyncCommitMessage
        // The path is trimmed before it is stored. Empty text is stored as empty.
        s.vaultIdentityPath = vaultIdentityField.text.trim()
        // Falls back to 50 when the combo has no Int selected, matching the fallback in
        // isModified.
        s.graphCommitLimit = graphLimitCombo.selectedItem as? Int ?: 50
        // One synchronous publish covers any combination of the three kinds of change. The other
        // options are stored without publishing anything.
        if (worktreesChanged || commandsChanged || gitFlowModeChanged) {
            project.messageBus.syncPublisher(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED).mappingChanged()
        }
    }

    /**
     * Discards pending edits by copying stored values back into every widget. createComponent also
     * calls it for the first fill.
     */
    override fun reset() {
        val s = OkoGitSettings.getInstance()
        // Loads copies of the stored commands, so edits made in this page cannot reach the stored
        // entries before apply runs.
        listModel.replaceAll(OkoGitProjectSettings.getInstance(project).commands.map { it.copy() })
        allBranchesCheck.isSelected = s.allBranchesAheadBehind
        worktreesTopLevelCheck.isSelected = s.worktreesTopLevel
        worktreesLeadersCheck.isSelected = s.worktreesLeaders
        worktreesChildrenCheck.isSelected = s.worktreesChildren
        autoRefreshCheck.isSelected = s.autoRefreshOnActivate
        fetchOnRefreshCheck.isSelected = s.fetchOnRefresh
        reloadTagsCheck.isSelected = s.reloadTags
        includeBaseBranchesCheck.isSelected = s.graphIncludeBaseBranches
        reposAsDropdownCheck.isSelected = s.reposAsDropdown
        gitFlowLiteCheck.isSelected = s.gitFlowLite
        superSyncMsgField.text = s.superSyncCommitMessage
        vaultIdentityField.text = s.vaultIdentityPath
        // Selects the stored limit in the combo, which lists only 50, 100, 250 and 500.
        graphLimitCombo.selectedItem = s.graphCommitLimit
    }
}
