package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.ListTableModel
import com.torlavan.okogit.git.ChangedFile
import com.torlavan.okogit.git.CommitInfo
import com.torlavan.okogit.git.GitFlowConfig
import com.torlavan.okogit.git.GraphRow
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.OkoGitLocalSettings
import git4idea.repo.GitRepository
import java.util.LinkedHashSet
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * Disposable panel for one repository, holding the commit graph table, the stash and worktree
 * lists, the refs tree and the output pane.
 */
class RepoHistoryPanel(
    /** Proyecto de la ventana de Git Graph. */
    private val project: Project,
    private val repo: GitRepository,
    /** Si el repo es padre. */
    isParent: Boolean,
    /** Si el repo es de primer nivel. */
    isTopLevel: Boolean,
    /** Si el repo es el líder de su grupo. */
    isLeader: Boolean,
) : Disposable {

    private val isParent = isParent
    private val isTopLevel = isTopLevel
    /** Si el repo es el líder de su grupo; ver constructor. */
    private val isLeader = isLeader
    private val service: OkoGitRepoService = project.okoGitService
    /** `worktreeEnabled` leído en [project] para este [repo]. */
    private val worktreesEnabled = service.worktreeEnabled(project, repo)

    /** Ajustes locales del proyecto. */
    private val local: OkoGitLocalSettings = service.localSettings(project)

    /** Clave de la vista "todas las ramas". */
    val graphAllKey = "!all"

    private var applyingSizes = false

    /** Splitters propios con su clave, para persistir sus proporciones. */
    private var splitters: List<Pair<String, JBSplitter>> = emptyList()

    private val graphRenderer = GraphCellRenderer()
    /** sha → nombre de la rama para la columna Rama. */
    private var branchByHash: Map<String, String> = emptyMap()
    private val tagsRenderer = RefLabelRenderer()
    private var flowConfig: GitFlowConfig? = null
    private val messageRenderer = RefLabelRenderer()
    /**
     * The lambda reads branchByHash each time it is called, so assigning a new map takes effect in
     * the renderer without replacing the renderer.
     */
    private val branchRenderer = BranchCellRenderer().apply { provider = { branchByHash } }
    private val model: ListTableModel<GraphRow>
    private val table: JBTable

    val allBranches: JBCheckBox

    /** Lista de stashes. `JBList` simple, sin cabecera de columnas. */
    private val stashModel = DefaultListModel<StashEntry>()
    private val stashList = JBList(stashModel)

    /** Lista de worktrees. */
    private val worktreeModel = DefaultListModel<WorktreeEntry>()
    private val worktreeList = JBList(worktreeModel)

    /** CardLayout para alternar el contenido central entre la tabla
     *  del grafo, el panel de stashes y el de worktrees. */
    private val contentCards = JPanel(java.awt.CardLayout())

    /** Set de ramas marcadas (multi-select). */
    val selectedBranches = LinkedHashSet<String>()

    /** Botón del picker de ramas. */
    private val branchesButton: JButton

    /** Cabecera del repo del grafo, sobre la lista de ramas. */
    private val repoHeader: JLabel
    private val repoDetails: JLabel

    /** Árbol lateral de refs. */
    private val refsRoot = DefaultMutableTreeNode("")
    /**
     * Nodes changed under refsRoot must be reported through refsModel, for example with reload, or
     * refsTree will not show the change.
     */
    private val refsModel = DefaultTreeModel(refsRoot)
    val refsTree = Tree(refsModel)

    /** Grupo "Git Flow" del árbol de refs. */
    private val gitFlowGroup: JPanel

    /** Fila horizontal de botones de scripts. */
    val scriptsRow: JPanel
    val output: AnsiOutputPane
    private val detailText: JBTextArea

    /** Lista de archivos tocados por el commit seleccionado. */
    private val filesModel = DefaultListModel<ChangedFile>()
    val filesList = JBList(filesModel)

    private val checkoutButton: JButton
    /** Crear una nueva rama desde el commit seleccionado. */
    private val createBranchButton: JButton
    /** Etiquetar el commit seleccionado (añadir tag). */
    private val newTagButton: JButton

    private val detailScroll: JBScrollPane

    private var outputVisible = false
    private val outputPanel: JPanel
    private val centerContainer: JPanel
    private var horizontalLayout = false
    /**
     * Reading any of these before it is assigned throws UninitializedPropertyAccessException.
     */
    private lateinit var leftPanel: JComponent
    private lateinit var tableComponent: JComponent
    private lateinit var filesPanel: JComponent

    /**
     * Each volatile field is published on its own, so a reader may see a new selectedCommit
     * alongside the old selectedHash.
     */
    @Volatile private var selectedHash: String? = null
    /** Commit seleccionado entero; `selectedHash` se deriva de él. */
    @Volatile private var selectedCommit: CommitInfo? = null
    /**
     * Volatile, so a write on one thread is visible to reads on other threads.
     */
    @Volatile private var disposed = false
    val component: JComponent

    private companion object {
        /**
         * CardLayout switches cards by name, so each constant must equal the name its card was
         * added under in contentCards.
         */
        const val CARD_GRAPH = "graph"
        const val CARD_STASH = "stash"
        const val CARD_WORKTREE = "worktree"
        const val GRAPH_COLUMN_TITLE = "Carriles"
        const val GRAPH_MIN_LANES = 7

        /** Índice de columna → clave de su título. */
        val COL_KEYS: Map<Int, String> = mapOf(
            1 to "col.hash",
            2 to "col.fecha",
            3 to "col.autor",
            4 to "col.tags",
            5 to "col.branch",
        )
    }
}
