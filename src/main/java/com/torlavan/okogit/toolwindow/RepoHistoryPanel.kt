/*
 * Builds and runs the Swing panel for one git repository. The panel has a refs tree on the left, a
 * centre card that switches between the commit graph, the stash list and the worktree list, the
 * selected commit's detail and changed files, and an output pane that opens as soon as anything is
 * logged. Git work runs on pooled threads through GitCli, GitBrancher and helper objects, and
 * results return to the EDT via invokeLater, where each callback first checks the volatile
 * disposed flag. reload() is the common end point of repo-change events, buttons and popups.
 * Splitter proportions and column widths persist as integers in the local project settings.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.icons.AllIcons
import com.intellij.ide.impl.ProjectUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.ex.ActionUtil
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.options.ShowSettingsUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.vcs.VcsDataKeys
import com.intellij.ui.CheckBoxList
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import com.intellij.util.ui.tree.TreeUtil
import com.intellij.vcsUtil.VcsUtil
import com.torlavan.okogit.git.BatchOp
import com.torlavan.okogit.git.BatchOps
import com.torlavan.okogit.git.BranchAttribution
import com.torlavan.okogit.git.BranchMerger
import com.torlavan.okogit.git.ChangedFile
import com.torlavan.okogit.git.CommitDetail
import com.torlavan.okogit.git.CommitGraph
import com.torlavan.okogit.git.CommitInfo
import com.torlavan.okogit.git.CoordinatedBranch
import com.torlavan.okogit.git.GitFlow
import com.torlavan.okogit.git.GitFlowConfig
import com.torlavan.okogit.git.GitFlowMenu
import com.torlavan.okogit.git.GitLog
import com.torlavan.okogit.git.GraphRow
import com.torlavan.okogit.git.LaneBranches
import com.torlavan.okogit.git.RefSwitcher
import com.torlavan.okogit.git.SubmodulePointer
import com.torlavan.okogit.git.UserCommandRunner
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.services.RepoStatus
import com.torlavan.okogit.settings.OkoGitBehaviorConfigurable
import com.torlavan.okogit.settings.OkoGitLocalSettings
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.settings.RepoRole
import com.torlavan.okogit.settings.inRepoTab
import com.torlavan.okogit.util.GitCli
import git4idea.branch.GitBrancher
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryChangeListener
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import java.awt.FlowLayout
import java.awt.Font
import java.awt.event.MouseEvent
import java.io.File
import java.util.LinkedHashSet
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JMenuItem
import javax.swing.JPanel
import javax.swing.JPopupMenu
import javax.swing.JTable
import javax.swing.JToggleButton
import javax.swing.JTree
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import javax.swing.table.TableColumnModel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

/**
 * Implements Disposable so that dispose() can set the disposed flag and so that the message-bus
 * connection opened in init can use this panel as its parent. Callers display `component`.
 * Everything else is driven from inside the panel.
 */
class RepoHistoryPanel(
    /** Proyecto de la ventana de Git Graph. */
    private val project: Project,
    private val repo: GitRepository,
    /** Si el repo es padre. */
    private val isParent: Boolean,
    /** Si el repo es de primer nivel. */
    private val isTopLevel: Boolean,
    /** Si el repo es el líder de su grupo. */
    private val isLeader: Boolean,
) : Disposable {

    /**
     * May be null; refresh paths that use `?.` fall back to a plain reload() when no service is
     * available.
     */
    private val service = project.getService(OkoGitRepoService::class.java)

    /** Si los Worktrees están activos para este tipo de repo (según sus ajustes globales). */
    private val worktreesEnabled: Boolean = run {
        val s = OkoGitSettings.getInstance()
        // Precedence is top-level first, then leader, then child, so a top-level repo reads
        // worktreesTopLevel even when it is also a leader. The value is read once, so a later
        // settings change only affects panels built afterwards.
        if (isTopLevel) s.worktreesTopLevel else if (isLeader) s.worktreesLeaders else s.worktreesChildren
    }

    /** Estado local del proyecto. */
    internal val local = OkoGitLocalSettings.getInstance(project)

    /** Clave local de "Todas las ramas" para este repo (por su ruta relativa, o su nombre si no la hay). */
    internal val graphAllKey: String = "graph.all." + run {
        // Example: if relativize returns "libs/core", the key is "graph.all.libs/core". A null or
        // empty relative path falls back to the root folder name, so a root folder "app" gives
        // "graph.all.app".
        val rel = OkoGitProjectSettings.getInstance(project).relativize(repo.root.path)
        if (rel != null) {
            if (rel.isEmpty()) repo.root.name else rel
        } else repo.root.name
    }

    /**
     * The splitters of the layout currently on screen, each paired with the settings key its
     * proportion is stored under. buildVertical and buildHorizontal replace this list on every
     * applyLayout, so applySavedSizes only touches live splitters.
     */
    private var splitters: List<Pair<String, JBSplitter>> = emptyList()
    /**
     * True while applySavedSizes sets sizes programmatically. The proportion listener and
     * saveColumnWidths both check it, so restored values are not written back as if the user had
     * changed them.
     */
    private var applyingSizes = false

    private val graphRenderer = GraphCellRenderer()

    /** Hash → ramas apuntando ahí (del grafo actual). */
    private var branchByHash: Map<String, String> = emptyMap()
    /**
     * Set on the EDT in loadHistory together with branchByHash. The message and branch renderers
     * look up branchByHash through lambdas at paint time, so a newly assigned map takes effect on
     * the next repaint without rebuilding the renderers.
     */
    private var flowConfig: GitFlowConfig? = null

    /** Columna de tags. */
    private val tagsRenderer = RefLabelRenderer(RefLabelRenderer.Mode.TAGS)
    /** Columna del mensaje. */
    private val messageRenderer = RefLabelRenderer(RefLabelRenderer.Mode.MESSAGE) { branchByHash[it] }
    /** Columna de ramas. */
    private val branchRenderer = BranchCellRenderer { branchByHash[it].orEmpty() }

    /**
     * Column indices follow the order of columns(): 0 graph, 1 hash, 2 date, 3 author, 4 tags, 5
     * branch, 6 message. The hard-coded indices in the table setup, COL_KEYS and applyColumnWidths
     * all depend on this order.
     */
    private val model = ListTableModel<GraphRow>(*columns())
    /** La última columna toma el ancho sobrante al redimensionar. */
    private val table: JBTable = JBTable(model).apply {
        setShowGrid(false)
        rowHeight = RepoStatusUi.graphRowHeight
        selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
        columnModel.getColumn(0).cellRenderer = graphRenderer
        // grafo: ancho fijo (7 × laneWidth).
        fixGraphColumnWidth(
            GRAPH_MIN_LANES * RepoStatusUi.graphLaneWidth,
            columnModel
        )
        // These are only defaults. applySavedSizes later overrides columns 1 to 5 with any widths
        // stored in the local settings.
        columnModel.getColumn(1).preferredWidth = 90
        columnModel.getColumn(2).preferredWidth = 100
        columnModel.getColumn(3).preferredWidth = 160
        columnModel.getColumn(4).cellRenderer = tagsRenderer   // Tags
        columnModel.getColumn(4).preferredWidth = 90
        columnModel.getColumn(5).cellRenderer = branchRenderer // Branch/tag
        columnModel.getColumn(5).preferredWidth = 180
        columnModel.getColumn(6).cellRenderer = messageRenderer // mensaje lo último (toma el ancho sobrante)
        // headers centrados (con el renderer por defecto), para todas las columnas.
        tableHeader?.let { header ->
            val base = header.defaultRenderer
            // Wraps the look-and-feel header renderer instead of replacing it, so each header
            // keeps its native appearance. Only the alignment changes, and only when the returned
            // component is a JLabel.
            header.defaultRenderer = TableCellRenderer { t, value, selected, focused, row, col ->
                base.getTableCellRendererComponent(t, value, selected, focused, row, col).also {
                    if (it is JLabel) it.horizontalAlignment = SwingConstants.CENTER
                }
            }
        }
    }
    /**
     * Starts unchecked. init then restores it from the stored graphAllKey value, and reload()
     * reads it on every run to decide whether the graph loads all refs.
     */
    internal val allBranches = JBCheckBox("Todas las ramas", false)

    /** Stash del repo. Vista bajo demanda (NO sigue la selección del grafo): se recarga al entrar a la pestaña. */
    private val stashModel = DefaultListModel<StashEntry>()
    /**
     * Single selection, because apply, pop, drop and diff each act on selectedValue only.
     */
    private val stashList =
        JBList(stashModel).apply {
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer =
                SimpleListCellRenderer.create<StashEntry> { label, e, i -> renderStash(label, e, i) }
        }

    /** Worktrees del repo. Igual: bajo demanda, no siguen la selección del grafo. */
    private val worktreeModel = DefaultListModel<WorktreeEntry>()
    private val worktreeList =
        JBList(worktreeModel).apply {
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer =
                SimpleListCellRenderer.create<WorktreeEntry> { label, e, i -> renderWorktree(label, e, i) }
        }

    /** Cards de la vista central. */
    private val contentCards = JPanel(CardLayout())

    /** Ramas marcadas en "Ramas…". */
    internal val selectedBranches = LinkedHashSet<String>()
    /** Botón "Ramas…" que abre el selector de ramas. */
    private val branchesButton: JButton = JButton("Ramas\u2026").apply {
        toolTipText = "Elige qu\u00e9 ramas muestra el grafo: \u00abTodas las ramas\u00bb o una selecci\u00f3n concreta (locales y remotas)."
        // The click does not open the popup directly. chooseBranches first reads the branch lists
        // on a pooled thread and then builds the popup on the EDT.
        addActionListener { chooseBranches() }
    }
    /** Nombre del repo en grande. */
    private val repoHeader: JLabel = JLabel().apply {
        border = BorderFactory.createEmptyBorder(6, 6, 2, 6)
        // Bold, and two points larger than the label's default font, so the repo name stands out
        // above the grey details line.
        font = font.deriveFont(Font.BOLD, font.size2D + 2.0f)
        icon = AllIcons.Vcs.Branch
    }
    /** Segunda línea de detalles bajo el nombre del repo. */
    private val repoDetails: JLabel = JLabel().apply {
        border = BorderFactory.createEmptyBorder(0, 8, 6, 6)
        foreground = JBColor.GRAY
        font = font.deriveFont(font.size2D - 1.0f)
    }
    /** Árbol izquierdo (refs) del repo. */
    private val refsRoot = DefaultMutableTreeNode("root")
    private val refsModel = DefaultTreeModel(refsRoot)
    /**
     * The root node is hidden, so the three category nodes added by rebuildRefsTree appear as
     * top-level entries with their own expand handles.
     */
    internal val refsTree = Tree(refsModel).apply {
        isRootVisible = false; showsRootHandles = true
        cellRenderer = RefTreeRenderer()
    }

    /** Grupo GitFlow (caja "Git Flow" o "GitFlow Lite" según el ajuste). */
    private val gitFlowGroup = JPanel(FlowLayout(FlowLayout.LEFT, 4, 0))
    /** Fila de scripts de este repo (se rellena en rebuildRepoScripts). */
    private val scriptsRow = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))

    /** Salida de los comandos. */
    private val output = AnsiOutputPane()
    /** Detalle del commit seleccionado en el grafo. */
    private val detailText = JBTextArea().apply { isEditable = false; lineWrap = true; wrapStyleWord = true }

    /** Files changed del commit seleccionado. */
    private val filesModel = DefaultListModel<ChangedFile>()
    /**
     * Filled in showDetail from the commit detail. FileDoubleClickListener, installed in init, is
     * given this panel and the list.
     */
    internal val filesList =
        JBList(filesModel).apply {
            cellRenderer =
                SimpleListCellRenderer.create<ChangedFile> { label, f, i -> renderChangedFile(label, f, i) }
        }

    /**
     * The three commit buttons start disabled. onSelectionChanged enables them when a row is
     * selected, and clearDetail disables them again, so their actions only run with a non-null
     * selectedHash.
     */
    private val checkoutButton = JButton("Checkout").apply {
        isEnabled = false; toolTipText = "Checkout del commit seleccionado (HEAD desprendido sobre ese commit)."
        addActionListener { checkoutSelected() }
    }
    private val createBranchButton = JButton("Crear rama\u2026").apply {
        isEnabled = false; toolTipText = "Crea una rama nueva a partir del commit seleccionado."
        addActionListener { createBranchFromSelected() }
    }
    private val newTagButton = JButton("Nuevo tag\u2026").apply {
        isEnabled = false; toolTipText = "Crea un tag sobre el commit seleccionado (anotado si escribes mensaje, ligero si no)."
        addActionListener { createTagOnSelected() }
    }

    /** Scroll del detalle del commit. */
    private val detailScroll = JBScrollPane(detailText)

    /** Si el panel de salida se muestra. */
    private var outputVisible = false

    /**
     * Built once and reused. applyLayout puts it into a new bottom splitter only while
     * outputVisible is true.
     */
    private val outputPanel = JPanel(BorderLayout()).apply {
        // Cabecera "Salida": título a la izquierda (WEST) y botones a la derecha (EAST).
        add(
            JPanel(BorderLayout()).apply {
                add(JLabel(" Salida"), BorderLayout.WEST)
                add(
                    JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                        add(JButton("Limpiar").apply {
                            toolTipText = "Vac\u00eda el texto de la salida."
                            // Only clears the text. The pane stays visible until it is hidden.
                            addActionListener { output.setText("") }
                        })
                        add(JButton("Ocultar").apply {
                            toolTipText = "Oculta el panel de salida (se vuelve a mostrar cuando haya salida nueva)."
                            // Hiding rebuilds the layout without the output pane. The next log()
                            // call sets outputVisible again and shows it.
                            addActionListener { outputVisible = false; applyLayout() }
                        })
                    },
                    BorderLayout.EAST
                )
            },
            BorderLayout.NORTH
        ); add(JBScrollPane(output), BorderLayout.CENTER)
    }

    /** Contenedor central. */
    private val centerContainer = JPanel(BorderLayout())

    /** Orientación del split salida/detalle: izquierda a derecha (true) o arriba abajo (false). */
    private var horizontalLayout = OkoGitSettings.getInstance().wideLayout

    /**
     * These three have no initializer and are assigned in init. The assignments must come before
     * the applyLayout() call, because the layout builders read them.
     */
    private var leftPanel: JComponent
    private var tableComponent: JComponent
    private var filesPanel: JComponent

    /**
     * Set as soon as a row is selected, before its detail has loaded, whereas selectedCommit only
     * becomes non-null in showDetail. The detail callback compares against selectedHash to drop
     * stale results, and the checkout, branch and tag buttons read it.
     */
    @Volatile private var selectedHash: String? = null
    /** Commit seleccionado entero; `selectedHash` se deriva de él. */
    @Volatile private var selectedCommit: CommitInfo? = null

    /**
     * Written on the EDT by dispose() and read by pooled-thread work and queued EDT callbacks,
     * hence volatile.
     */
    @Volatile
    internal var disposed = false

    /**
     * Assigned near the end of init: the operations row sits at the top and centerContainer fills
     * the rest.
     */
    val component: JComponent

    /**
     * Order matters in this block: cards, the centre, the left panel and the files panel are built
     * first, then the scripts row and the layout, then the listeners, and reload() runs last, once
     * every component exists.
     */
    init {
        // Selector de la vista central (Grafo│Stash│Worktrees), agrupado en la caja "selector".
        val viewGroup = ButtonGroup()
        val viewSelector = GroupBox(project, this, "selector", "Selector")
        // The graph card needs no reload when shown, because reload() keeps it current. Stash and
        // worktree views reload each time they are entered, since they are not tied to the graph
        // selection.
        val graphBtn = segButton("Grafo", "Grafo de commits", true) { showCard(CARD_GRAPH) }
        val stashBtn = segButton("Stash", "Gesti\u00f3n de stash de este repo", false) { showCard(CARD_STASH); reloadStashes() }
        viewGroup.add(graphBtn)
        viewGroup.add(stashBtn)
        viewSelector.add(graphBtn)
        viewSelector.add(stashBtn)
        // Vista de worktrees: solo si el ajuste global lo permite para este tipo de repo.
        if (worktreesEnabled) {
            val worktreeBtn = segButton("Worktrees", "Worktrees de este repo", false) { showCard(CARD_WORKTREE); reloadWorktrees() }
            viewGroup.add(worktreeBtn)
            viewSelector.add(worktreeBtn)
        }

        // Barra sobre la vista: selector, Refrescar, Ramas… y la caja "commit".
        val toolbar = JPanel(WrapLayout(FlowLayout.CENTER, 5, 5)).apply {
            add(viewSelector)
            add(JButton("Refrescar").apply {
                toolTipText = "<html>Comprueba si hay algo nuevo en el remoto (<b>git fetch</b> de este repo), relee los refs del disco y recarga grafo, \u00e1rbol de refs y estado.<br>Con \u00abfetch al refrescar\u00bb apagado no toca la red, pero s\u00ed relee los refs (ramas y tags tra\u00eddos fuera del IDE).</html>"
                addActionListener { refreshWithFetch() }
            })
            add(branchesButton)
            add(GroupBox(project, this@RepoHistoryPanel, "commit", "Commit").apply {
                add(checkoutButton)
                add(createBranchButton)
                add(newTagButton)
            })
        }

        // Selecting a commit in the graph updates the detail views.
        table.selectionModel.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                // Skipping adjusting events means a drag through several rows triggers a single
                // detail load, for the final row, instead of one background load per intermediate
                // row.
                onSelectionChanged()
            }
        }

        // CardLayout initially shows the first card added, so the graph card is shown at start,
        // matching the pre-selected "Grafo" toggle.
        contentCards.add(JBScrollPane(table), CARD_GRAPH)
        contentCards.add(buildStashPanel(), CARD_STASH)
        if (worktreesEnabled) {
            contentCards.add(buildWorktreePanel(), CARD_WORKTREE)
        }

        // Center = toolbar + view cards.
        tableComponent = JPanel(BorderLayout()).apply {
            add(toolbar, BorderLayout.NORTH)
            add(contentCards, BorderLayout.CENTER)
        }
        filesPanel = JPanel(BorderLayout()).apply {
            add(JBScrollPane(filesList), BorderLayout.CENTER)   // solo el listado de ficheros del commit (sin caja)
        }

        // The double-click listeners and the mouse adapter receive this panel, so they act on this repo's
        // own views.
        FileDoubleClickListener(this).installOn(filesList)
        RefDoubleClickListener(this).installOn(refsTree)

        refsTree.addMouseListener(RefTreeMouseAdapter(this))

        // Cabecera del repo: nombre + detalles.
        val header = JPanel(BorderLayout()).apply {
            add(repoHeader, BorderLayout.NORTH)
            add(repoDetails, BorderLayout.CENTER)
        }

        // === Panel izquierdo = cabecera del repo + árbol de refs.
        leftPanel = JPanel(BorderLayout()).apply {
            add(header, BorderLayout.NORTH)
            add(JBScrollPane(refsTree), BorderLayout.CENTER)
        }

        // === Fila de operaciones (arriba): cajas "git", GitFlow, "Coordinados" (solo repos padre) y "Scripts".
        // WrapLayout: si no caben se parten en varias filas.
        val gitRow = JPanel(WrapLayout(FlowLayout.LEFT, 4, 2)).apply {
            // Inside apply blocks `this` is the component being configured, which is why the panel
            // is passed explicitly as this@RepoHistoryPanel wherever it is needed.
            val gitBox = GroupBox(project, this@RepoHistoryPanel, "git", "Git")
            gitBox.add(JButton("Fetch").apply { toolTipText = "<html><b>git fetch</b><br>Trae refs y objetos del remoto. <b>No</b> toca tu working copy ni fusiona: solo actualiza el conocimiento del remoto.</html>"; addActionListener { runRepoOp(BatchOp.FETCH) } })
            gitBox.add(JButton("Pull").apply { toolTipText = "<html><b>git pull</b><br>Trae e integra los cambios del remoto en la rama actual de este repo.</html>"; addActionListener { runRepoOp(BatchOp.PULL) } })
            gitBox.add(JButton("Push").apply { toolTipText = "<html><b>git push</b><br>Sube los commits de la rama actual al remoto.</html>"; addActionListener { runRepoOp(BatchOp.PUSH) } })
            gitBox.add(JButton("Status").apply { toolTipText = "<html><b>git status</b><br>Muestra el estado del working copy (ficheros modificados, en stage y sin seguir).</html>"; addActionListener { runRepoOp(BatchOp.STATUS) } })
            gitBox.add(JButton("Commit\u2026").apply {
                toolTipText = "<html>Abre el commit del IDE <b>acotado a este repo</b>: trae marcados solo sus ficheros (no los del super ni los de otros subm\u00f3dulos).</html>"
                addActionListener { launchCommit() }
            })
            gitBox.add(JButton("Nuevo tag\u2026").apply {
                toolTipText = "Crea un tag sobre HEAD (anotado si escribes mensaje, ligero si lo dejas vac\u00edo)."
                addActionListener { createTag() }
            })
            gitBox.add(JButton("Fijar puntero\u2026").apply {
                toolTipText = "<html>Registra en el <b>superproyecto</b> el commit en el que est\u00e1 este repo (su <i>gitlink</i>), que es c\u00f3mo viaja al equipo la decisi\u00f3n de \u00abeste subm\u00f3dulo va en esta versi\u00f3n\u00bb.<br>Hace <b>git add + commit</b> acotados a esa ruta, as\u00ed que <b>no</b> salta el aviso de \u00abcommit en detached HEAD\u00bb del IDE. Luego queda hacer Push del super.<br>Solo aplica a subm\u00f3dulos.</html>"
                addActionListener { pinPointer() }
            })
            gitBox.add(JButton("Cambiar rama/tag").apply {
                // El popup se muestra bajo este botón.
                toolTipText = "Cambia la rama o el tag de este repo (checkout con b\u00fasqueda de ramas y tags)."
                // Here `this` is the "Cambiar rama/tag" button itself, so the chooser popup
                // appears underneath it. The same pattern is used for the Merge button below.
                addActionListener { RefSwitcher.choose(project, repo) { p -> p.showUnderneathOf(this) } }
            })
            // Merge: fusiona la rama elegida (local o remota) en la rama ACTUAL de este repo (git merge).
            gitBox.add(JButton("Merge\u2026").apply {
                toolTipText = "<html><b>git merge</b><br>Fusiona la rama que elijas (local o remota) en la <b>rama actual</b> de este repo. Los conflictos se resuelven con la UI del IDE.</html>"
                addActionListener { BranchMerger.choose(project, repo) { p -> p.showUnderneathOf(this) } }
            })
            add(gitBox)
            // The box title is chosen once, when the panel is built, from the gitFlowLite setting.
            // Only the buttons inside gitFlowGroup are rebuilt on each reload, by rebuildGitFlow.
            add(GroupBox(project, this@RepoHistoryPanel, "gitflow", if (OkoGitSettings.getInstance().gitFlowLite) "GitFlow Lite" else "Git Flow").apply {
                add(gitFlowGroup)
            })
            // Operaciones COORDINADAS (caja "Coordinados"): Sync/Pull/Push solo si hay submódulos reales;
            // las de ramas coordinadas, siempre.
            if (isParent) {
                // Checked once, at construction. Sync, coordinated pull and coordinated push
                // appear only when other repositories sit under this root. The four
                // coordinated-branch buttons are added for every parent repo regardless.
                val hasSub = hasRealSubmodules()
                add(GroupBox(project, this@RepoHistoryPanel, "submodules", "Coordinados").apply {
                    if (hasSub) {
                        add(JButton("Sync subm\u00f3dulos").apply {
                            toolTipText = "<html><b>git submodule update --init --recursive</b><br>Pone cada subm\u00f3dulo en el commit que <b>ya registra</b> este superproyecto (e inicializa los que falten).<br><b>NO</b> baja nada nuevo del remoto ni cambia punteros: solo recoloca los subm\u00f3dulos en el commit apuntado. Para traer novedades usa \u00abPull coordinado\u00bb.</html>"
                            addActionListener { syncSubmodules() }
                        })
                        add(JButton("Pull coordinado").apply {
                            toolTipText = "<html><b>git pull --recurse-submodules</b><br>Trae del remoto el superproyecto <b>y</b> los commits de subm\u00f3dulo que referencia, actualizando sus punteros en una sola operaci\u00f3n.<br>Es el pull que S\u00cd baja novedades (a diferencia de \u00abSync subm\u00f3dulos\u00bb, que solo recoloca en el puntero ya registrado).</html>"
                            addActionListener { pullCoordinated() }
                        })
                        add(JButton("Push coordinado").apply {
                            toolTipText = "<html><b>git push --recurse-submodules=on-demand</b><br>Empuja primero los commits de subm\u00f3dulo necesarios y luego el superproyecto, dejando los punteros v\u00e1lidos en el remoto.<br>Avisa si alg\u00fan subm\u00f3dulo tiene el HEAD distinto del puntero registrado (hay que commitear el superproyecto antes de subir).</html>"
                            addActionListener { pushCoordinated() }
                        })
                    }
                    add(JButton("Rama coordinada\u2026").apply {
                        toolTipText = "<html>Crea (o cambia a) la <b>misma rama en el superproyecto y en todos los subm\u00f3dulos</b> a la vez: un playground de experimentos para todo el \u00e1rbol.<br>Se crea desde una <b>base estable</b> (la <b>develop</b> de gitflow, o la rama por defecto), no desde el HEAD actual.<br>Pide el nombre; puede haber varias ramas coordinadas.</html>"
                        addActionListener { createCoordinatedBranch() }
                    })
                    add(JButton("Cambiar rama coordinada\u2026").apply {
                        toolTipText = "<html>Hace <b>checkout</b> de una rama coordinada (existente en el super/l\u00edder y en todos sus subm\u00f3dulos) en <b>todo el \u00e1rbol a la vez</b>.<br>\u00datil para devolver todos los repos a la rama coordinada cuando alguno se qued\u00f3 en otra. Muestra la lista para elegir cu\u00e1l.</html>"
                        addActionListener { switchCoordinatedBranch() }
                    })
                    add(JButton("Merge coordinado\u2026").apply {
                        toolTipText = "<html>Fusiona una rama coordinada (existente en el super/l\u00edder y en todos sus subm\u00f3dulos) <b>en la rama actual de cada repo</b>, con <b>merge --no-ff</b> en todo el \u00e1rbol a la vez.<br>Ideal tras \u00abCambiar rama coordinada\u00bb a develop: mergea la feature en develop en super + subm\u00f3dulos. Los conflictos se resuelven por repo en el IDE.</html>"
                        addActionListener { mergeCoordinatedBranch() }
                    })
                    add(JButton("Borrar rama coordinada\u2026").apply {
                        toolTipText = "<html>Borra una rama coordinada (existente en el super y en todos los subm\u00f3dulos) en todo el \u00e1rbol. Muestra la lista para elegir cu\u00e1l.</html>"
                        addActionListener { deleteCoordinatedBranch() }
                    })
                })
            }
            // Scripts de este repo: última caja.
            add(GroupBox(project, this@RepoHistoryPanel, "ScriptsProyecto", "Scripts").apply {
                add(scriptsRow)
            })
        }
        // Fills the scripts row before the first layout, so the operations row has its final
        // contents when it is first shown.
        rebuildRepoScripts()
        // Builds the centre splitters and restores saved sizes. It relies on leftPanel,
        // tableComponent and filesPanel having been assigned above.
        applyLayout()
        component = JPanel(BorderLayout()).apply {
            add(gitRow, BorderLayout.NORTH)   // fila de operaciones
            add(centerContainer, BorderLayout.CENTER)   // contenedor central
        }
        // Vigila los cambios en las columnas del grafo.
        table.columnModel.addColumnModelListener(ColumnWidthListener(this))
        // Recarga este repo cuando cambia su estado en git.
        val conn = project.messageBus.connect(this)
        // GIT_REPO_CHANGE fires for every repository in the project, so only events for this
        // panel's repo trigger a reload. The reload runs on the EDT once the statuses are
        // recomputed, and by the time it runs the panel may already be disposed. The disposed
        // check stops a queued reload from touching a torn-down panel.
        conn.subscribe(GitRepository.GIT_REPO_CHANGE, GitRepositoryChangeListener { if (it == repo) service?.refreshStatuses { if (!disposed) reload() } })
        // Al cambiar el mapeo de repos del VCS: re-evalúa la orientación y reconstruye los scripts.
        conn.subscribe(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED, VcsRepositoryMappingListener {
            // Marshals to the EDT before touching any Swing component, and checks disposed in case
            // the panel was closed in the meantime.
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) {
                    val wide = OkoGitSettings.getInstance().wideLayout
                    // The layout is rebuilt only when the wide-layout setting actually differs,
                    // because applyLayout discards and recreates every splitter.
                    if (wide != horizontalLayout) { horizontalLayout = wide; applyLayout() }
                    rebuildRepoScripts()
                }
            }
        })
        // "Todas las ramas" recuerda su estado por repo.
        allBranches.isSelected = (local.uiInt(graphAllKey) == 1)
        // The first load runs last, once the tree, table, lists and restored "Todas las ramas"
        // state are all in place.
        reload()
    }

    /**
     * Rebuilds the whole centre each time. New splitters wrap the same long-lived components:
     * leftPanel, tableComponent, detailScroll, filesPanel and outputPanel. Swing moves a component
     * out of its old parent when it is added to a new one.
     */
    private fun applyLayout() {
        centerContainer.removeAll()
        val content: JComponent = if (horizontalLayout) buildHorizontal() else buildVertical()
        val root: JComponent = if (outputVisible) {
            // The output split stacks content on top (80%) and output below. It is not in
            // `splitters`, so its proportion is not persisted.
            JBSplitter(true, 0.8f).apply {
                firstComponent = content
                secondComponent = outputPanel
            }
        } else {
            content
        }
        centerContainer.add(root, BorderLayout.CENTER)
        // Runs after assembly so that stored proportions replace the defaults just passed to
        // splitter().
        applySavedSizes()
        centerContainer.revalidate()
        centerContainer.repaint()
    }

    // Creación común de splitters: guarda la proporción, por separado para el modo vertical Y
    // el horizontal (claves distintas).
    private fun splitter(vertical: Boolean, key: String, default: Float, first: JComponent, second: JComponent): JBSplitter {
        // Proportions are stored as thousandths. For example, 620 becomes 0.62, 20 is clamped up
        // to 0.05, 990 is clamped down to 0.95, and a missing key uses `default`.
        val frac = local.uiInt(key)?.let { (it / 1000f).coerceIn(0.05f, 0.95f) } ?: default
        val s = JBSplitter(vertical, frac)
        s.firstComponent = first
        s.secondComponent = second
        // Every proportion change is saved, such as the user dragging a divider; 0.3333 is stored
        // as 333. The check skips saves while applySavedSizes is restoring values.
        s.addPropertyChangeListener("proportion") {
            if (applyingSizes) return@addPropertyChangeListener
            local.setUiInt(key, (s.proportion * 1000).toInt())
        }
        return s
    }

    // Vertical (compacta): detalle bajo el grafo, split vertical grafo/detalle.
    private fun buildVertical(): JComponent {
        // A JBSplitter created with vertical=false places its parts side by side, and one created
        // with true stacks them. So here detail and files sit side by side, the graph sits above
        // them, and the refs panel sits to the left of everything. The "compact" keys are kept
        // separate from the wide ones.
        val detail = splitter(false, "split.compact.detail", 0.5f, detailScroll, filesPanel)
        val graph = splitter(true, "split.compact.graphV", 0.6f, tableComponent, detail)
        val root = splitter(false, "split.compact.left", 0.22f, leftPanel, graph)
        splitters = listOf(
            "split.compact.detail" to detail,
            "split.compact.graphV" to graph,
            "split.compact.left" to root,
        )
        return root
    }

    // Horizontal: paneles lado a lado en el eje x.
    private fun buildHorizontal(): JComponent {
        // Every split is side by side, giving left to right: refs, graph, detail, files. The
        // "wide" keys let this mode remember its own proportions.
        val detail = splitter(false, "split.wide.files", 0.5f, detailScroll, filesPanel)
        val graph = splitter(false, "split.wide.graph", 0.4f, tableComponent, detail)
        val root = splitter(false, "split.wide.left", 0.18f, leftPanel, graph)
        splitters = listOf(
            "split.wide.files" to detail,
            "split.wide.graph" to graph,
            "split.wide.left" to root,
        )
        return root
    }

    // Graph-column is fixed-width. It must be set on BOTH min and max: a column clamps
    // its preferred width to [min, max], so a wide stored value would otherwise change
    // the fixed width.
    private fun fixGraphColumnWidth(w: Int, columns: TableColumnModel = table.columnModel) {
        // The default argument exists for the table's own apply block. While that block runs,
        // `table` is not yet assigned, so it passes its columnModel explicitly.
        with(columns.getColumn(0)) {
            minWidth = w
            preferredWidth = w
            maxWidth = w
        }
    }

    // Applies the stored splitter proportions, the graph row height and the column widths.
    fun applySavedSizes() {
        // The flag is cleared in finally, so an exception while restoring cannot leave the
        // proportion listener and saveColumnWidths permanently muted.
        applyingSizes = true
        try {
            for ((key, splitter) in splitters) {
                // Uses the same thousandths encoding and 0.05 to 0.95 clamp as splitter(). Keys
                // with no stored value leave the current proportion as it is.
                local.uiInt(key)?.let { splitter.proportion = (it / 1000f).coerceIn(0.05f, 0.95f) }
            }
            // Re-applies the shared graph row height each time, so a change in
            // RepoStatusUi.graphRowHeight reaches the table on the next layout.
            table.rowHeight = RepoStatusUi.graphRowHeight
            applyColumnWidths()
        } finally {
            applyingSizes = false
        }
    }

    private fun applyColumnWidths() {
        // Restores only when the table has all seven columns, since COL_KEYS addresses indices 1
        // to 5.
        if (table.columnModel.columnCount <= 6) return
        // Sets both preferredWidth and width and then calls doLayout. A stored 140 for col.autor
        // therefore shows at once, with the message column still taking the remaining space.
        COL_KEYS.forEach { (mi, key) ->
            local.uiInt(key)?.let { w ->
                val col = table.columnModel.getColumn(mi)
                col.preferredWidth = w
                col.width = w
            }
        }
        table.doLayout()
    }

    // Persist the current column widths into the local settings.
    internal fun saveColumnWidths() {
        // Stores the actual widths of columns 1 to 5 under their COL_KEYS keys. Column 0 has a
        // fixed width and column 6 absorbs leftover width, so neither is stored. Nothing is saved
        // while applySavedSizes is writing widths.
        if (applyingSizes || table.columnModel.columnCount <= 6) return
        COL_KEYS.forEach { (mi, key) -> local.setUiInt(key, table.columnModel.getColumn(mi).width) }
    }

    // ---- data ----

    /** Rereads the refs and statuses in the background, then reloads. */
    fun refresh() {
        // Without a service, this reloads from what the repository object already holds. Otherwise
        // the refs for this repo are reread off the EDT, and reload() runs from the status-refresh
        // callback.
        val svc = service ?: run { reload(); return }
        ApplicationManager.getApplication().executeOnPooledThread {
            svc.rereadRefs(listOf(repo))
            svc.refreshStatuses { if (!disposed) reload() }
        }
    }

    /** git fetch first, then reload. */
    private fun refreshWithFetch() {
        // Network work and the follow-up are left to the service. The callback still checks
        // disposed, because the panel may close while the fetch is running.
        val svc = service ?: run { reload(); return }
        svc.fetchAsync(listOf(repo)) { if (!disposed) reload() }
    }

    internal fun reload() {
        // Read on the EDT and passed to loadHistory as a plain value, so the background load does
        // not touch the checkbox.
        val all = allBranches.isSelected
        // Drop selections for branches that no longer exist.
        val existing = buildSet {
            repo.branches.localBranches.forEach { add(it.name) }
            repo.branches.remoteBranches.forEach { add(it.name) }
        }
        selectedBranches.retainAll(existing)
        updateBranchesButton()
        reloadRefs()
        reloadGitFlow()
        reloadStashes()
        if (worktreesEnabled) reloadWorktrees()
        // A snapshot copy, because the selection set may be edited by the branch popup while the
        // history loads.
        val sel = selectedBranches.toList()
        // knownBranches = local names, remote names and remote names without the remote prefix.
        val knownBranches = buildSet {
            repo.branches.localBranches.forEach { add(it.name) }
            // Example: remote "origin/feature/x" adds both "origin/feature/x" and "feature/x", so
            // attribution can match a branch name either with or without its remote prefix.
            repo.branches.remoteBranches.forEach { add(it.name); add(it.name.substringAfter('/')) }
        }
        // loadHistory only adds Git Flow base branches that exist locally, and uses this set to
        // check that.
        val localNameSet = repo.branches.localBranches.map { it.name }.toSet()
        // "HEAD" stands in for a detached head, so loadHistory can still use it as a revision.
        val current = repo.currentBranch?.name ?: "HEAD"
        // Only the detail view is cleared here.
        clearDetail()
        // Settings are captured on the EDT before the thread hop, so one load uses a consistent
        // limit and base-branch choice.
        val settings = OkoGitSettings.instance
        val limit = settings.graphCommitLimit
        val includeBase = settings.graphIncludeBaseBranches
        ApplicationManager.getApplication().executeOnPooledThread {
            loadHistory(all, sel, includeBase, current, limit, knownBranches, localNameSet)
        }
    }

    /**
     * All git reads run off the EDT. The config is written back once when it was not yet
     * persisted, then buttons are rebuilt on the EDT unless the panel has been disposed.
     */
    private fun reloadGitFlow() {
        ApplicationManager.getApplication().executeOnPooledThread {
            val config = GitFlow.readConfig(repo)
            if (config != null && !config.persisted) GitFlow.persistConfig(repo, config)
            val master = GitFlow.detectMaster(repo)
            val current = repo.currentBranch?.name
            // Resolve the branch existence and compute develop-behind in the background.
            val devLocal = config != null && GitFlow.localBranchExists(repo, config.develop)
            val devRemote = config != null && GitFlow.remoteBranchExists(repo, config.develop)
            // Prefers origin/<master> when that remote branch exists, otherwise the local master.
            // The comparison therefore follows the remote when possible.
            val masterRef = when {
                config == null -> null
                GitFlow.remoteBranchExists(repo, config.master) -> "origin/" + config.master
                else -> config.master
            }
            // Counts commits reachable from masterRef but not from develop. For example, "rev-list
            // --count develop..origin/main" printing 3 means develop is behind. Non-numeric or
            // empty output makes the comparison false, so no re-align button appears.
            val devBehind = config != null && devLocal && masterRef != null &&
                GitCli.git(repo.root.path, arrayOf("rev-list", "--count", "${config.develop}..$masterRef"), 10_000)
                    .stdout.trim().toIntOrNull()?.let { it > 0 } == true
            // Results are handed to the EDT as plain values, so rebuildGitFlow never calls git
            // itself.
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                rebuildGitFlow(config, master, current, devLocal, devRemote, devBehind)
            }
        }
    }

    /** Reconstruye el grupo Git Flow según la configuración y la rama actual. */
    private fun rebuildGitFlow(
        config: GitFlowConfig?,
        master: String,
        current: String?,
        developLocal: Boolean,
        developRemote: Boolean,
        developBehind: Boolean = false,
    ) {
        // The group is cleared and refilled on each reload, so the buttons always match the latest
        // config and current branch.
        gitFlowGroup.removeAll()
        // With no config, the only action offered is initialising Git Flow, seeded with the
        // detected master name.
        if (config == null) {
            gitFlowGroup.button("init…", "<html>Inicializa Git Flow en este repo: fija la rama de producción/integración y los prefijos en <b>gitflow.*</b> y crea <b>develop</b> si falta.</html>") {
                GitFlowMenu.promptInit(project, repo, master)
            }
        } else {
            // Solo-remoto: crear la rama desde origin antes de operar.
            if (developRemote && !developLocal) {
                gitFlowGroup.button(
                    "Descargar ${config.develop}",
                    "<html>Crea la rama local <b>${config.develop}</b> siguiendo <b>origin/${config.develop}</b> " +
                        "(git fetch + branch --track). Necesaria para empezar features/releases en un clon recién poblado.</html>",
                ) { GitFlow.downloadDevelop(project, repo, config) }
            }
            gitFlowGroup.button(
                "Feature: start…",
                "<html>Crea una rama <b>${config.featurePrefix}&lt;nombre&gt;</b> desde <b>${config.develop}</b>.</html>",
            ) { GitFlowMenu.startFeature(project, repo, config) }

            // Lite (sin rama release/*): reemplaza el start de release
            // con un atajo que mergea a master+tag y empuja, y ofrece re-alinear develop
            // (para los casos en que el release se hizo a mano y develop quedó atrás).
            if (OkoGitSettings.getInstance().gitFlowLite) {
                gitFlowGroup.button(
                    "Release (lite)…",
                    "<html>Publica un release <b>sin rama release/*</b>: merge <b>${config.develop}→${config.master}</b> (--no-ff) + tag, y re-alinea <b>${config.develop}</b> a <b>${config.master}</b> por fast-forward. Sube master, tag y develop.<br>El <b>bump</b> debe estar ya commiteado en <b>${config.develop}</b>.</html>",
                ) { GitFlowMenu.startReleaseLite(project, repo, config) }
                // Shown only in lite mode, and only when the background count found develop behind
                // master.
                if (developBehind) {
                    gitFlowGroup.button(
                        "Re-alinear ${config.develop}",
                        "<html>Pone <b>${config.master}</b> al día con <b>origin/${config.master}</b> y adelanta " +
                            "<b>${config.develop}</b> hasta él por <b>fast-forward</b> (para cuando el release se hizo " +
                            "a mano). No fuerza: si alguna rama diverge, aborta y avisa.</html>",
                    ) { GitFlowMenu.realignDevelop(project, repo, config) }
                }
            } else {
                gitFlowGroup.button(
                    "Release: start…",
                    "<html>Crea una rama <b>${config.releasePrefix}&lt;versión&gt;</b> desde <b>${config.develop}</b>.</html>",
                ) { GitFlowMenu.startRelease(project, repo, config) }
            }
            gitFlowGroup.button(
                "Hotfix: start…",
                "<html>Crea una rama <b>${config.hotfixPrefix}&lt;versión&gt;</b> desde <b>${config.master}</b>.</html>",
            ) { GitFlowMenu.startHotfix(project, repo, config) }

            // Finish and Publish need a current branch that onGitflowBranch accepts. A detached
            // head gives a null current, so neither appears.
            if (current != null && GitFlowMenu.onGitflowBranch(config, current)) {
                gitFlowGroup.button(
                    "Finish ($current)",
                    "<html>Finaliza <b>$current</b>: merge --no-ff a su destino (y crea el tag de versión en release/hotfix), " +
                        "y borra la rama local.<br>En features pregunta si además subir <b>${config.develop}</b> a origin " +
                        "y borrar la rama remota.</html>",
                ) { GitFlowMenu.finishCurrent(project, repo, config, current) }
                gitFlowGroup.button(
                    "Publish ($current)",
                    "Publica la rama actual en el remoto (git push -u origin $current).",
                ) { GitFlow.publish(project, repo, current) }
            }
        }
        // Revalidate and repaint are needed because components were removed and added after the
        // panel was laid out.
        gitFlowGroup.revalidate()
        gitFlowGroup.repaint()
    }

    /** Recarga la cabecera, los detalles del repositorio y el árbol de ramas y tags. */
    private fun reloadRefs() {
        // Cabecera con el estado del repositorio, en color.
        val svc = service
        // Uses the service's cached status when present, otherwise a quick one. With no service,
        // the header shows just the folder name, without suffix or colour.
        val status = svc?.let { it.cachedStatus(repo.root.path) ?: it.quickStatus(repo) }
        if (status != null) {
            repoHeader.text = repo.root.name + RepoStatusUi.suffix(status)
            repoHeader.foreground = RepoStatusUi.headerColor(status)
        } else {
            repoHeader.text = repo.root.name
        }

        // Detalles: ruta absoluta + remoto origin (o el primero). Se conservan saltos de línea vía <br>.
        val path = repo.root.path
        // The remote named "origin" is preferred; otherwise the first remote in the list is used.
        val origin = repo.remotes.firstOrNull { it.name == "origin" } ?: repo.remotes.firstOrNull()
        // "(sin remoto)" covers both a repo without remotes and a remote that has no URL.
        val remoteText = origin?.let { r -> r.firstUrl?.let { "${r.name}: $it" } ?: "(sin remoto)" } ?: "(sin remoto)"
        repoDetails.text = "<html>$path<br>$remoteText</html>"
        repoDetails.toolTipText = "$path\n$remoteText"

        // El resto en segundo plano, sin congelar la UI.
        val allBranchesStatus = OkoGitSettings.getInstance().allBranchesAheadBehind
        ApplicationManager.getApplication().executeOnPooledThread {
            val current = repo.currentBranch?.name
            val cached = svc?.let { it.cachedStatus(repo.root.path) ?: it.quickStatus(repo) }
            // A set of full remote names, used below to check whether "origin/<name>" exists for a
            // local branch.
            val remoteNames = repo.branches.remoteBranches.mapTo(HashSet()) { it.name }

            // In this mode only the current branch gets counts, and only when a status is known
            // and HEAD is not detached. Every other branch gets showStatus=false and is drawn
            // plainly by RefTreeRenderer.
            val localNodes: List<RefNode> = if (!allBranchesStatus) {
                // Sin conteos salvo la rama actual, que usa el estado del servicio.
                repo.branches.localBranches.map { it.name }.sorted().map { name ->
                    val isCur = name == current
                    if (isCur && cached != null && !cached.detached) {
                        RefNode(name, name, RefNode.Kind.LOCAL, true, cached.ahead, cached.behind, cached.hasUpstream, true)
                    } else {
                        RefNode(name, name, RefNode.Kind.LOCAL, isCur)
                    }
                }
            } else {
                // Una sola llamada: upstream + ahead/behind de todas las ramas.
                val info = HashMap<String, Triple<Boolean, Int, Int>>() // name -> (hasUpstream, ahead, behind)
                // One git call covers every local branch. The tab-separated fields are short name,
                // full upstream ref and track text, for example
                // "feature\trefs/remotes/origin/feature\t[ahead 2, behind 1]".
                val track = GitCli.git(
                    repo.root.path,
                    "for-each-ref", "--format=%(refname:short)%09%(upstream)%09%(upstream:track)", "refs/heads",
                    timeoutMs = 15_000,
                )
                if (track.exitCode == 0) {
                    track.stdout.lineSequence().forEach { ln ->
                        val f = ln.split('\t')
                        if (f.isEmpty() || f[0].isBlank()) return@forEach
                        val upstream = f.getOrElse(1) { "" }
                        // Example: a track field of "[gone]" marks an upstream whose remote branch
                        // has been deleted. That branch then counts as having no upstream.
                        val gone = f.getOrElse(2) { "" }.trim().removeSurrounding("[", "]") == "gone"
                        val tr = f.getOrElse(2) { "" }
                        val ahead = Regex("ahead (\\d+)").find(tr)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                        val behind = Regex("behind (\\d+)").find(tr)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                        // The example line above yields (true, 2, 1). A branch without an upstream
                        // yields (false, 0, 0), and is then handled by the fallback below.
                        info[f[0]] = Triple(upstream.isNotEmpty() && !gone, ahead, behind)
                    }
                }
                repo.branches.localBranches.map { it.name }.sorted().map { name ->
                    val isCur = name == current
                    // Precedence: the current branch uses the service status; a branch with a live
                    // upstream uses the for-each-ref counts; a branch with a matching
                    // origin/<name> is counted against it; anything else shows no upstream. The
                    // third case reports hasUpstream=true, so arrows appear even without
                    // configured tracking.
                    val counts = when {
                        isCur && cached != null && !cached.detached -> Triple(cached.hasUpstream, cached.ahead, cached.behind)
                        info[name]?.first == true -> info[name]!!
                        remoteNames.contains("origin/$name") -> countAgainstRemote("origin/$name", name)
                        else -> Triple(false, 0, 0) // sin remoto
                    }
                    RefNode(name, name, RefNode.Kind.LOCAL, isCur, counts.second, counts.third, counts.first, true)
                }
            }

            // The display keeps the remote ref ("origin/feature/x"); the checkout name drops the
            // first path segment ("feature/x"). A REMOTE checkout uses that as the new local branch name.
            val remoteNodes = repo.branches.remoteBranches.map { it.name }.sorted()
                .map { RefNode(it, it.substringAfter('/'), RefNode.Kind.REMOTE, false) }

            // Tags are sorted newest version first, so "v1.10" lists before "v1.9". A failing call
            // gives an empty list, and so does the setting being off; either way the category
            // reads "Tags (0)".
            val tags = if (OkoGitSettings.getInstance().reloadTags) {
                runCatching {
                    GitCli.git(repo.root.path, "tag", "--sort=-v:refname", timeoutMs = 15_000)
                        .stdout.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
                }.getOrDefault(emptyList()).map {
                    RefNode(it, it, RefNode.Kind.TAG, false)
                }
            } else emptyList()

            // The tree is rebuilt on the EDT from immutable node lists computed above.
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                rebuildRefsTree(localNodes, remoteNodes, tags)
            }
        }
    }

    /** Commits vs. `remoteRef` para una rama sin upstream (con "todas las ramas" activo). */
    private fun countAgainstRemote(remoteRef: String, branch: String): Triple<Boolean, Int, Int> {
        // Uses the three-dot range with --left-right. The left count is commits only in the remote
        // ref (behind), the right count is commits only in the branch (ahead). For example, output
        // "2\t5" gives (true, 5, 2). A failed command gives no upstream and zero counts.
        val out = GitCli.git(repo.root.path, "rev-list", "--left-right", "--count", "$remoteRef...$branch", timeoutMs = 10_000)
        if (out.exitCode != 0) return Triple(false, 0, 0)
        val p = out.stdout.trim().split(Regex("\\s+"))
        val behind = p.getOrNull(0)?.toIntOrNull() ?: 0
        val ahead = p.getOrNull(1)?.toIntOrNull() ?: 0
        return Triple(true, ahead, behind)
    }

    /**
     * Clears and re-adds all categories. After reload() the tree is collapsed, so it is fully
     * expanded again.
     */
    private fun rebuildRefsTree(locals: List<RefNode>, remotes: List<RefNode>, tags: List<RefNode>) {
        refsRoot.removeAllChildren()
        addCategory("Ramas locales", locals)
        addCategory("Ramas remotas", remotes)
        addCategory("Tags", tags)

        refsModel.reload()
        TreeUtil.expandAll(refsTree)
    }

    private fun addCategory(title: String, nodes: List<RefNode>) {
        // The category node holds a String with its count, such as "Ramas locales (4)".
        // RefTreeRenderer draws String nodes as bold headers.
        val cat = DefaultMutableTreeNode("$title (${nodes.size})")
        nodes.forEach { cat.add(DefaultMutableTreeNode(it)) }
        refsRoot.add(cat)
    }

    /**
     * Checking out the current ref does nothing. Every other path passes refreshCallback, so
     * statuses and the graph reload once the checkout completes.
     */
    internal fun checkoutRef(ref: RefNode) {
        if (ref.current) return
        val brancher = GitBrancher.getInstance(project)
        val done = refreshCallback()
        when (ref.kind) {
            RefNode.Kind.LOCAL -> brancher.checkout(ref.checkoutName, false, listOf(repo), done)
            RefNode.Kind.TAG -> brancher.checkout(ref.checkoutName, true, listOf(repo), done)
            // A remote ref creates a local branch named after its checkoutName, starting from the
            // full remote name. For example, "origin/feature/x" creates "feature/x" from it.
            RefNode.Kind.REMOTE -> brancher.checkoutNewBranchStartingFrom(ref.checkoutName, ref.display, listOf(repo), done)
        }
    }

    // ── Menú contextual de refs (rama local / remota / tag) ────────────────

    internal fun refContextMenu(ref: RefNode): JPopupMenu {
        // The current local branch offers only "create branch from" and "rename". Checkout, merge
        // and delete appear only for other branches.
        val menu = JPopupMenu()
        when (ref.kind) {
            RefNode.Kind.LOCAL -> {
                if (!ref.current) refContextMenuItem(menu, "Checkout") { checkoutRef(ref) }
                if (!ref.current) refContextMenuItem(menu, "Merge en la rama actual…") {
                    BranchMerger.mergeBranch(project, repo, ref.checkoutName)
                }
                refContextMenuItem(menu, "Crear rama desde «${ref.display}»…") { createBranchFrom(ref.checkoutName) }
                refContextMenuItem(menu, "Renombrar…") { renameBranchRef(ref.checkoutName) }
                if (!ref.current) {
                    menu.addSeparator()
                    refContextMenuItem(menu, "Borrar rama…") { deleteLocalBranchRef(ref.checkoutName) }
                }
            }
            RefNode.Kind.TAG -> {
                refContextMenuItem(menu, "Checkout (detached)") { checkoutRef(ref) }
                refContextMenuItem(menu, "Crear rama desde el tag «${ref.display}»…") { createBranchFrom(ref.checkoutName) }
            }
            // Remote actions use `display`, the full remote name such as "origin/feature/x", since
            // that is what merge, branch creation and remote deletion need.
            RefNode.Kind.REMOTE -> {
                refContextMenuItem(menu, "Checkout (crear rama local que la siga)") { checkoutRef(ref) }
                refContextMenuItem(menu, "Merge en la rama actual…") {
                    BranchMerger.mergeBranch(project, repo, ref.display)
                }
                refContextMenuItem(menu, "Crear rama local desde «${ref.display}»…") { createBranchFrom(ref.display) }
                menu.addSeparator()
                refContextMenuItem(menu, "Borrar rama remota…") { deleteRemoteBranchRef(ref.display) }
            }
        }
        return menu
    }

    private fun createBranchFrom(startPoint: String) {
        // Cancelling or entering a blank name stops here. Otherwise the branch is created from
        // startPoint and checked out in this repo only.
        val name = Messages.showInputDialog(
            project, "Nombre de la nueva rama (se crea desde «$startPoint» y se cambia a ella):",
            "OkoGit: crear rama", null,
        )?.trim()
        if (name.isNullOrEmpty()) return
        GitBrancher.getInstance(project).checkoutNewBranchStartingFrom(name, startPoint, listOf(repo), refreshCallback())
    }

    private fun renameBranchRef(name: String) {
        // The dialog is pre-filled with the current name. Cancelling, clearing the field or
        // leaving the name unchanged skips the rename.
        val newName = Messages.showInputDialog(
            project, "Nuevo nombre para «$name»:", "OkoGit: renombrar rama",
            null, name, null,
        )?.trim()
        if (newName.isNullOrEmpty() || newName == name) return
        GitBrancher.getInstance(project).renameBranch(name, newName, listOf(repo))
    }

    private fun deleteLocalBranchRef(name: String) {
        // Only a YES answer proceeds. Any other answer, including closing the dialog, leaves the
        // branch as it is.
        val ok = Messages.showYesNoDialog(
            project, "¿Borrar la rama local «$name»? (git branch -d; git avisa si no está fusionada)",
            "OkoGit: borrar rama", "Borrar", "Cancelar", Messages.getWarningIcon(),
        ) == Messages.YES
        if (ok) GitBrancher.getInstance(project).deleteBranch(name, listOf(repo))
    }

    private fun deleteRemoteBranchRef(name: String) {
        // Same confirmation pattern as local deletion, with a separate dialog warning that the
        // deletion happens on the remote.
        val ok = Messages.showYesNoDialog(
            project, "¿Borrar la rama REMOTA «$name»? Se elimina en el remoto (origin), afecta a todo el equipo.",
            "OkoGit: borrar rama remota", "Borrar en remoto", "Cancelar", Messages.getWarningIcon(),
        ) == Messages.YES
        if (ok) GitBrancher.getInstance(project).deleteRemoteBranch(name, listOf(repo))
    }

    /**
     * Delegates to BatchOps with this single repo. Its log lines go to the output pane, and the
     * panel reloads when it finishes, unless disposed.
     */
    private fun runRepoOp(op: BatchOp) {
        BatchOps.run(
            project,
            listOf(repo),
            op = op,
            onDone = { if (!disposed) reload() },
            log = { log(it) },
        )
    }

    /**
     * Runs on a pooled thread with a five-minute timeout. stdout and stderr are logged together,
     * then the remote-contact result is recorded and statuses refresh before reload().
     */
    private fun pullCoordinated() {
        ApplicationManager.getApplication().executeOnPooledThread {
            log("── ${repo.root.name}   $ git pull --recurse-submodules")
            val out = GitCli.git(repo.root.path, arrayOf("pull", "--recurse-submodules"), timeoutMs = 300_000)
            val text = (out.stdout + out.stderr).trim()
            if (text.isNotEmpty()) log(text)
            log(if (out.exitCode == 0) "   ✓ pull coordinado OK" else "   ✗ exit ${out.exitCode}")
            // Registra en el servicio el resultado del contacto con el remoto.
            service.markRemoteContact(repo.root.path, out.exitCode == 0)
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) service.refreshStatuses { if (!disposed) reload() }
            }
        }
    }

    private fun pushCoordinated() {
        ApplicationManager.getApplication().executeOnPooledThread {
            // Avisa de los submódulos cuyo HEAD no coincide con el puntero registrado en el superproyecto.
            val st = GitCli.git(repo.root.path, arrayOf("submodule", "status"), timeoutMs = 60_000)
            val pending = st.stdout.lineSequence().map { pushCoordinatedLine(it) }.filter { pushCoordinatedPending(it) }.toList()
            // This is only a warning. The push below runs whether or not any pending submodules
            // were found.
            if (pending.isNotEmpty()) {
                log("⚠ Submódulos con el HEAD distinto al puntero registrado (commitea el superproyecto para reflejar el nuevo puntero antes de empujar):")
                pending.forEach { log("   $it") }
            }
            log("── ${repo.root.name}   $ git push --recurse-submodules=on-demand")
            // on-demand: empuja también los submódulos con commits nuevos
            val out = GitCli.git(repo.root.path, arrayOf("push", "--recurse-submodules=on-demand"), timeoutMs = 300_000)
            val text = (out.stdout + out.stderr).trim()
            if (text.isNotEmpty()) log(text)
            log(if (out.exitCode == 0) "   ✓ push coordinado OK" else "   ✗ exit ${out.exitCode}")
            // Registra en el servicio el resultado del contacto con el remoto.
            service.markRemoteContact(repo.root.path, out.exitCode == 0)
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) service.refreshStatuses { if (!disposed) reload() }
            }
        }
    }

    /** Línea de `git submodule status`, tal cual (se muestra en la salida). */
    private fun pushCoordinatedLine(line: String): String = line.trimEnd()

    /** '+' al inicio: el HEAD del submódulo difiere del puntero registrado en el superproyecto. */
    private fun pushCoordinatedPending(line: String): Boolean = line.startsWith('+')

    /**
     * Works only from commits already recorded, with recursive init of missing submodules. It does
     * not record remote contact.
     */
    private fun syncSubmodules() {
        ApplicationManager.getApplication().executeOnPooledThread {
            log("── ${repo.root.name}   $ git submodule update --init --recursive")
            val out = GitCli.git(repo.root.path, arrayOf("submodule", "update", "--init", "--recursive"), timeoutMs = 300_000)
            val text = (out.stdout + out.stderr).trim()
            if (text.isNotEmpty()) log(text)
            log(if (out.exitCode == 0) "   ✓ submódulos sincronizados" else "   ✗ exit ${out.exitCode}")
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) service.refreshStatuses { if (!disposed) reload() }
            }
        }
    }

    // ── Submódulos y ramas coordinadas ────

    /** Submódulos asociados a este repo. Si este repo es un LÍDER, usa la agrupación
     *  del servicio (groupChildren); si NO, toma los repos cuyas rutas están bajo su root. */
    private fun mySubmodules(): List<GitRepository> {
        // No service means no submodules. A leader uses the service's grouping; any other repo
        // matches paths below its root with a trailing slash.
        val svc = service ?: return emptyList()
        if (svc.isLeader(repo)) return svc.groupChildren(repo)
        val prefix = repo.root.path.trimEnd('/') + "/"
        return svc.repositories().filter { it.root.path.startsWith(prefix) }
    }

    /** ¿El repo actual tiene submódulos reales (otros repos bajo su root)? */
    private fun hasRealSubmodules(): Boolean {
        // The trailing slash keeps "/w/app" from matching a sibling such as "/w/app-tools". Only
        // "/w/app/..." paths count, and the repo itself is excluded.
        val prefix = repo.root.path.trimEnd('/') + "/"
        return service?.repositories()
            ?.any { it !== repo && it.root.path.startsWith(prefix) } == true
    }

    private fun createCoordinatedBranch() {
        // Gives up early, with a log line, when there are no submodules, before asking for a name.
        val subs = mySubmodules()
        if (subs.isEmpty()) { log("Este repo no tiene submódulos."); return }
        val name = Messages.showInputDialog(
            project, "Nombre de la rama coordinada (superproyecto + ${subs.size} submódulos):",
            "OkoGit: rama coordinada", null,
        )?.trim()
        if (name.isNullOrEmpty()) return
        // Example: "mi rama" is rejected with a log message, while "exp/mi-rama" passes on to
        // CoordinatedBranch.create.
        if (name.any { it.isWhitespace() }) { log("El nombre de rama no puede contener espacios."); return }
        CoordinatedBranch.create(project, repo, subs, name, log = { log(it) })
    }

    private fun switchCoordinatedBranch() {
        val subs = mySubmodules()
        // Candidates come from CoordinatedBranch.coordinated. The chosen name goes to
        // onCoordinatedSwitch with the same submodule list.
        val refs = CoordinatedBranch.coordinated(repo, subs)
        if (refs.isEmpty()) { log("No hay ramas coordinadas a las que cambiar (existentes en el super/líder y en todos sus submódulos, distintas de main/master/develop)."); return }
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(refs.toMutableList())
            .setTitle("Cambiar a rama coordinada")
            .setItemChosenCallback { onCoordinatedSwitch(subs, it) }
            .createPopup().showCenteredInCurrentWindow(project)
    }

    private fun mergeCoordinatedBranch() {
        val subs = mySubmodules()
        val refs = CoordinatedBranch.coordinated(repo, subs)
        if (refs.isEmpty()) { log("No hay ramas coordinadas para fusionar (existentes en el super/líder y en todos sus submódulos, distintas de main/master/develop)."); return }
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(refs.toMutableList())
            .setTitle("Merge coordinado en la rama actual de cada repo")
            .setItemChosenCallback { onCoordinatedMerge(subs, it) }
            .createPopup().showCenteredInCurrentWindow(project)
    }

    private fun deleteCoordinatedBranch() {
        val subs = mySubmodules()
        val current = repo.currentBranch?.name
        // No se ofrece borrar la rama actual del superproyecto.
        val refs = CoordinatedBranch.coordinated(repo, subs).filter { it != current }
        // The current branch has been filtered out. When HEAD is detached, current is null and
        // nothing is removed.
        if (refs.isEmpty()) {
            log("No hay ramas coordinadas borrables (existentes en el super y en todos los submódulos, distintas de la actual y de main/master/develop).")
            return
        }
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(refs.toMutableList())
            .setTitle("Borrar rama coordinada")
            .setItemChosenCallback { chosen -> onCoordinatedDelete(subs, chosen) }
            .createPopup().showCenteredInCurrentWindow(project)
    }

    /** Pide confirmación y borra la rama coordinada: "Forzar" usa -D, "Seguro" usa -d. */
    private fun confirmAndDeleteCoordinated(name: String, subs: List<GitRepository>) {
        // Button mapping: YES means force (-D), NO means safe (-d). CANCEL, which is also what
        // closing the dialog returns, aborts before anything is deleted.
        val choice = Messages.showYesNoCancelDialog(
            project,
            "Borrar la rama coordinada «$name» en el superproyecto y ${subs.size} submódulos.\n\n¿Forzar el borrado (-D) aunque tenga commits sin fusionar?",
            "OkoGit: borrar rama coordinada", "Forzar (-D)", "Seguro (-d)", "Cancelar", Messages.getWarningIcon(),
        )
        if (choice == Messages.CANCEL) return
        CoordinatedBranch.delete(project, repo, subs, name, choice == Messages.YES, { log(it) })
    }

    /** Abre el flujo de commit nativo del IDE, preseleccionando los archivos de ESTE repo;
     *  si no está esa acción, usa el commit del proyecto entero. */
    private fun launchCommit() {
        // Prefers the commit action scoped to given file paths. If that action is unavailable, it
        // falls back to the whole-project commit, and if neither exists it only logs.
        val am = ActionManager.getInstance()
        val files = am.getAction("CheckinFiles")
        if (files != null) {
            // The data context carries just the project and this repo's root as the single file
            // path, so the commit dialog is scoped to this repository.
            val ctx = SimpleDataContext.builder()
                .add(CommonDataKeys.PROJECT, project)
                .add(VcsDataKeys.FILE_PATHS, listOf(VcsUtil.getFilePath(repo.root)))
                .build()
            ActionUtil.invokeAction(files, ctx, ActionPlaces.TOOLWINDOW_CONTENT, null, null)
            return
        }
        val checkin = am.getAction("CheckinProject")
        if (checkin == null) {
            log("Acción de commit del IDE no disponible.")
            return
        }
        ActionUtil.invokeAction(checkin, SimpleDataContext.getProjectContext(project), ActionPlaces.TOOLWINDOW_CONTENT, null, null)
    }

    /** Pin only THIS submodule's pointer in the superproject with a commit, asking for its message
     *  (a suggested one is offered). Requires this panel to be a submodule. */
    private fun pinPointer() {
        // The work goes through three thread hops: the submodule info is read on a pooled thread,
        // the checks and message dialog run on the EDT, and the pin runs on a pooled thread again.
        // Each log line from the pin is marshalled back separately.
        ApplicationManager.getApplication().executeOnPooledThread {
            val info = SubmodulePointer.info(repo.root.path)
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                if (info == null) {
                    log("«${repo.root.name}» no es un submódulo: no hay superproyecto donde fijar su puntero.")
                    return@invokeLater
                }
                // An aligned pointer means the superproject already records the current commit, so
                // there is nothing to commit.
                if (info.aligned) {
                    log("El puntero de ${info.rel} ya está alineado en el superproyecto (${info.describe}).")
                    return@invokeLater
                }
                val msg = Messages.showInputDialog(project,
                    "Commit en el superproyecto que fija ${info.rel} en ${info.describe}:",
                    "OkoGit: fijar puntero del submódulo",
                    null, SubmodulePointer.suggestedMessage(info), null)?.trim()
                if (msg.isNullOrEmpty()) return@invokeLater
                ApplicationManager.getApplication().executeOnPooledThread {
                    SubmodulePointer.pin(info, msg) { line ->
                        ApplicationManager.getApplication().invokeLater { if (!disposed) log(line) }
                    }
                    ApplicationManager.getApplication().invokeLater {
                        if (!disposed) service?.refreshStatuses { if (!disposed) reload() }
                    }
                }
            }
        }
    }

    /** Create a tag (git tag) on HEAD. First asks for the name, then offers optional annotation. */
    private fun createTag() {
        // Cancelling the second dialog gives null, which is treated like an empty message: a
        // lightweight tag is created, not an aborted one.
        val name = Messages.showInputDialog(project, "Nombre del nuevo tag (sobre HEAD):",
            "OkoGit: crear tag", null)?.trim()
        if (name.isNullOrEmpty()) return
        val message = Messages.showInputDialog(project, "Mensaje del tag (vacío = tag ligero):",
            "OkoGit: crear tag", null)?.trim()
        ApplicationManager.getApplication().executeOnPooledThread {
            // Example: name "v1.2" with message "Release" runs "git tag -a v1.2 -m Release"; an
            // empty message runs "git tag v1.2" on HEAD.
            val args = if (message.isNullOrEmpty()) listOf("tag", name) else listOf("tag", "-a", name, "-m", message)
            log("── $ git ${args.joinToString(" ")}")
            val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 30_000)
            val txt = (out.stdout + out.stderr).trim()
            if (txt.isNotEmpty()) log(txt)
            log(if (out.exitCode == 0) "   ✓ tag '$name' creado" else "   ✗ exit ${out.exitCode}")
            ApplicationManager.getApplication().invokeLater { if (!disposed) service.refreshStatuses { if (!disposed) reload() } }
        }
    }

    /** TAG: create a tag in THIS repo on the commit selected in its history. Only makes sense when a
     *  history commit is selected. */
    private fun createTagOnSelected() {
        // Needs a selected commit. The same lightweight-or-annotated rule as createTag applies,
        // with the selected hash appended as the target commit.
        val hash = selectedHash ?: return
        val name = Messages.showInputDialog(project, "Nombre del nuevo tag (sobre $hash):",
            "OkoGit: crear tag", null)?.trim()
        if (name.isNullOrEmpty()) return
        val message = Messages.showInputDialog(project, "Mensaje del tag (vacío = tag ligero):",
            "OkoGit: crear tag", null)?.trim()
        ApplicationManager.getApplication().executeOnPooledThread {
            val args = if (message.isNullOrEmpty()) listOf("tag", name, hash)
                       else listOf("tag", "-a", name, "-m", message, hash)
            log("── $ git ${args.joinToString(" ")}")
            val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 30_000)
            val txt = (out.stdout + out.stderr).trim()
            if (txt.isNotEmpty()) log(txt)
            log(if (out.exitCode == 0) "   ✓ tag '$name' creado sobre $hash" else "   ✗ exit ${out.exitCode}")
            ApplicationManager.getApplication().invokeLater { if (!disposed) service.refreshStatuses { if (!disposed) reload() } }
        }
    }

    /** Rebuild this repo's script/actions row; also called again after closing the "Comportamiento" settings. */
    private fun rebuildRepoScripts() {
        // Called from init, after the mapping listener fires, and after the settings dialog.
        // removeAll first, so repeated calls do not stack up buttons.
        scriptsRow.removeAll()
        val st = OkoGitProjectSettings.getInstance(project)
        val rel = st.relativize(repo.root.path) ?: ""
        // Uses the same precedence as worktreesEnabled: top-level wins over leader, and everything
        // else is a child.
        val role = if (isTopLevel) RepoRole.SUPER else if (isLeader) RepoRole.LEADER else RepoRole.CHILD
        // A command appears only when it is visible in repo tabs and applies to this repo's
        // relative path and role. An unresolvable path is passed as "".
        val defs = OkoGitProjectSettings.getInstance(project).commands
            .filter { it.visibility.inRepoTab() && it.appliesTo(rel, role) }
        if (defs.isEmpty()) scriptsRow.add(JLabel("(ninguno de repo)"))
        else defs.forEach { def ->
            val btn = JButton(def.name)
            btn.toolTipText = def.command
            btn.applyScriptColor(def)
            btn.addActionListener {
                // The runner's messages may come from any thread, so each one is posted to the EDT
                // before being logged.
                UserCommandRunner.run(project, def, listOf(repo)) { m ->
                    ApplicationManager.getApplication().invokeLater { if (!disposed) log(m) }
                }
            }
            scriptsRow.add(btn)
        }
        // Jump straight to "Comportamiento" (NOT the whole Settings tree) to edit the scripts.
        val cfgBtn = JButton(AllIcons.General.Settings)
        cfgBtn.toolTipText = "Abre «Comportamiento» (OkoGit) para gestionar los scripts/acciones."
        cfgBtn.addActionListener {
            // The settings dialog is modal, so the rebuild runs after it closes and picks up any
            // edited scripts.
            ShowSettingsUtil.getInstance().showSettingsDialog(project, OkoGitBehaviorConfigurable::class.java)
            rebuildRepoScripts()
        }
        scriptsRow.add(cfgBtn)
        scriptsRow.revalidate(); scriptsRow.repaint()
    }

    private fun buildWorktreePanel(): JComponent {
        // Returning false when nothing is selected leaves the click unconsumed.
        object : DoubleClickListener() {
            override fun onDoubleClick(e: MouseEvent): Boolean {
                if (worktreeList.selectedValue == null) return false
                openWorktree()
                return true
            }
        }.installOn(worktreeList)

        val bar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2))
        JButton("Añadir worktree…").apply {
            toolTipText = "<html><b>git worktree add</b><br>Crea una nueva carpeta de trabajo enlazada a este repo con una rama distinta (existente o nueva). En superproyectos, puebla también sus submódulos.</html>"
            addActionListener { addWorktree() }
        }.also(bar::add)
        JButton("Abrir en ventana nueva").apply {
            toolTipText = "Abre la carpeta del worktree seleccionado como proyecto en una ventana nueva del IDE."
            addActionListener { openWorktree() }
        }.also(bar::add)
        JButton("Eliminar").apply {
            toolTipText = "<html><b>git worktree remove</b><br>Elimina el worktree seleccionado (no el principal).</html>"
            addActionListener { removeWorktree() }
        }.also(bar::add)
        JButton("Podar").apply {
            toolTipText = "<html><b>git worktree prune</b><br>Limpia referencias a worktrees cuya carpeta ya no existe.</html>"
            addActionListener { pruneWorktrees() }
        }.also(bar::add)
        JButton("Refrescar").apply {
            toolTipText = "Vuelve a listar los worktrees de este repo."
            addActionListener { reloadWorktrees() }
        }.also(bar::add)

        return JPanel(BorderLayout()).apply {
            add(bar, BorderLayout.NORTH)
            add(JBScrollPane(worktreeList), BorderLayout.CENTER)
        }
    }

    /** Re-read `git worktree list --porcelain` and re-fill the list. Off EDT. */
    private fun reloadWorktrees() {
        // A failing command yields an empty list, so the view is cleared rather than left showing
        // stale entries.
        ApplicationManager.getApplication().executeOnPooledThread {
            val out = GitCli.git(repo.root.path, "worktree", "list", "--porcelain", timeoutMs = 30_000)
            val entries = if (out.exitCode == 0) parseWorktrees(out.stdout) else emptyList()
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                worktreeModel.clear()
                entries.forEach(worktreeModel::addElement)
            }
        }
    }

    /** Parse `--porcelain` output: blocks separated by empty line, keys `worktree`/`HEAD`/`branch`/`bare`/`detached`/`locked`.
     *  The entry whose path is this repo's root is the main worktree. */
    private fun parseWorktrees(porcelain: String): List<WorktreeEntry> {
        // Example input: "worktree /w/app", "HEAD …", "branch refs/heads/main", a blank line, then
        // "worktree /w/app-x" and "detached". This yields (/w/app, main, main) and (/w/app-x,
        // (detached)).
        val mainPath = repo.root.path.trimEnd('/')
        val result = mutableListOf<WorktreeEntry>()
        var path: String? = null
        var branch = "(detached)"
        var locked = false
        // Adds the pending entry, if any, and resets the fields. Since path becomes null, calling
        // it twice in a row (a blank line followed by a "worktree" line, or the final call) adds
        // nothing extra.
        fun flush() {
            val p = path
            if (p != null) result.add(WorktreeEntry(p, branch, isMain = p.trimEnd('/') == mainPath, locked = locked))
            path = null; branch = "(detached)"; locked = false
        }
        for (raw in porcelain.lineSequence()) {
            val line = raw.trim()
            when {
                line.startsWith("worktree ") -> { flush(); path = line.removePrefix("worktree ").trim() }
                // Strips the "refs/heads/" prefix, so "branch refs/heads/feature/x" becomes
                // "feature/x".
                line.startsWith("branch ")   -> branch = line.removePrefix("branch ").removePrefix("refs/heads/").trim()
                line == "detached"           -> branch = "(detached)"
                line == "bare"               -> branch = "(bare)"
                // A "locked" line, with or without a reason, marks the entry as locked.
                line == "locked" || line.startsWith("locked ") -> locked = true
                line.isEmpty()               -> flush()
            }
        }
        flush()
        return result
    }

  private fun addWorktree() {
    val branch = Messages.showInputDialog(
      project, "Rama para el nuevo worktree (existente, o nueva si no existe):",
      "OkoGit: añadir worktree", null
    )?.trim()
    if (branch.isNullOrEmpty()) return
    // Example: repo "/w/app" with branch "feature/login" suggests "/w/app-feature-login", a
    // sibling folder with the slashes replaced by dashes.
    val parent = File(repo.root.path).parentFile?.path ?: repo.root.path
    val defaultPath = "$parent/${File(repo.root.path).name}-${branch.replace('/', '-')}"
    val path = Messages.showInputDialog(
      project, "Carpeta del nuevo worktree:", "OkoGit: añadir worktree",
      null, defaultPath, null
    )?.trim()
    if (path.isNullOrEmpty()) return

    ApplicationManager.getApplication().executeOnPooledThread {
      // An exit code of 0 means a local branch with that name already exists and is checked out
      // into the worktree. Otherwise "-b" creates it, which in git starts from the current HEAD.
      val exists = GitCli.git(repo.root.path, "rev-parse", "--verify", "--quiet", "refs/heads/$branch", timeoutMs = 15_000).exitCode == 0
      val args = if (exists) listOf("worktree", "add", path, branch)
      else listOf("worktree", "add", "-b", branch, path)
      log("── $ git " + args.joinToString(" "))
      val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 120_000)
      val msg = (out.stdout + out.stderr).trim()
      if (msg.isNotEmpty()) log(msg)
      if (out.exitCode == 0) {
        // Si estamos en el padre, el worktree tiene los mismos submódulos: vuelve a clonarlos.
        if (isParent) {
          log("$ git -C $path submodule update --init --recursive")
          // Runs inside the new worktree folder with a ten-minute timeout. Its output is logged,
          // but its exit code does not affect the success line below.
          val sub = GitCli.git(path, "submodule", "update", "--init", "--recursive", timeoutMs = 600_000)
          val s = (sub.stdout + sub.stderr).trim()
          if (s.isNotEmpty()) log(s)
        }
      }
      log(if (out.exitCode == 0) "   ✓ worktree creado en $path" else "   ✗ exit ${out.exitCode}")
      ApplicationManager.getApplication().invokeLater {
        if (!disposed) reloadWorktrees()
      }
    }
  }

  private fun openWorktree() {
    val e = worktreeList.selectedValue
    if (e == null) {
      log("Selecciona un worktree de la lista."); return
    }
    // The third argument asks the IDE for a new frame, so the current project stays open.
    ProjectUtil.openOrImport(e.path, project, true)
  }

  private fun removeWorktree() {
    val e = worktreeList.selectedValue
    if (e == null) {
      log("Selecciona un worktree de la lista."); return
    }
    // The main worktree is refused before any confirmation is shown.
    if (e.isMain) {
      log("No se puede eliminar el worktree principal del repo."); return
    }
    val ok = Messages.showYesNoDialog(
      project,
      "¿Eliminar el worktree?\n\n${e.branch}\n${e.path}",
      "OkoGit: eliminar worktree", "Eliminar", "Cancelar", Messages.getWarningIcon()
    ) == Messages.YES
    if (!ok) return
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git worktree remove ${e.path}")
      // Without --force, git refuses a worktree with local changes; the failure message below hints at this.
      val out = GitCli.git(repo.root.path, "worktree", "remove", e.path, timeoutMs = 60_000)
      val msg = (out.stdout + out.stderr).trim()
      if (msg.isNotEmpty()) log(msg)
      if (out.exitCode != 0) log("   ✗ no se pudo eliminar (¿cambios sin guardar en el worktree? usa git worktree remove --force si procede)")
      ApplicationManager.getApplication().invokeLater {
        if (!disposed) reloadWorktrees()
      }
    }
  }

  private fun pruneWorktrees() {
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git worktree prune")
      // Only removes administrative entries whose folders are gone. The list reloads afterwards in
      // every case.
      val out = GitCli.git(repo.root.path, "worktree", "prune", timeoutMs = 30_000)
      val msg = (out.stdout + out.stderr).trim()
      if (msg.isNotEmpty()) log(msg)
      log(if (out.exitCode == 0) "   ✓ worktrees podados" else "   ✗ exit ${out.exitCode}")
      ApplicationManager.getApplication().invokeLater {
        if (!disposed) reloadWorktrees()
      }
    }
  }

  // ───────────────────────── Stash ─────────────────────────

  private fun buildStashPanel(): JComponent {
    // Double-clicking a stash shows its patch in the output pane. Without a selection the click is
    // not consumed.
    object : DoubleClickListener() {
      override fun onDoubleClick(event: MouseEvent) =
        if (stashList.selectedValue != null) {
          showStashDiff()
          true
        } else false
    }.installOn(stashList)

    val bar = JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply {
      add(JButton("Crear stash…").apply {
        toolTipText = "<html><b>git stash push</b><br>Guarda los cambios sin commitear y deja limpio el working copy. Opcionalmente con mensaje e incluyendo ficheros no rastreados.</html>"
        addActionListener { createStash() }
      })
      add(JButton("Aplicar").apply {
        toolTipText = "<html><b>git stash apply</b><br>Aplica el stash seleccionado <b>sin</b> quitarlo de la pila.</html>"
        addActionListener { applyStash(pop = false) }
      })
      add(JButton("Pop").apply {
        toolTipText = "<html><b>git stash pop</b><br>Aplica el stash seleccionado y lo <b>quita</b> de la pila.</html>"
        addActionListener { applyStash(pop = true) }
      })
      add(JButton("Soltar").apply {
        toolTipText = "<html><b>git stash drop</b><br>Descarta el stash seleccionado (no se puede deshacer).</html>"
        addActionListener { dropStash() }
      })
      add(JButton("Ver diff").apply {
        toolTipText = "<html><b>git stash show -p</b><br>Muestra el contenido del stash en la salida.</html>"
        addActionListener { showStashDiff() }
      })
      add(JButton("Refrescar").apply {
        toolTipText = "Vuelve a listar los stashes de este repo."
        addActionListener { reloadStashes() }
      })
    }
    return JPanel(BorderLayout()).apply {
      add(bar, BorderLayout.NORTH)
      add(JBScrollPane(stashList), BorderLayout.CENTER)
    }
  }

  private fun reloadStashes() {
    ApplicationManager.getApplication().executeOnPooledThread {
      // Each line is "<selector>\t<subject>". For example, "stash@{0}\tOn main: wip" gives ref
      // "stash@{0}" and message "On main: wip".
      val res = GitCli.git(repo.root.path, "stash", "list", "--format=%gd%x09%gs", timeoutMs = 30_000)
      val entries = if (res.exitCode == 0) res.stdout.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .map { line ->
          val parts = line.split('\t', limit = 2)
          // A line without a tab keeps the whole text as ref and an empty message.
          StashEntry(parts.getOrElse(0) { "" }, parts.getOrElse(1) { "" })
        }.toList()
      else emptyList()
      ApplicationManager.getApplication().invokeLater {
        if (disposed) return@invokeLater
        stashModel.clear()
        entries.forEach { stashModel.addElement(it) }
      }
    }
  }

  private fun createStash() {
    // Cancelling the message dialog returns null and aborts. An empty or blank message omits "-m",
    // so git writes its own message.
    val msg = Messages.showInputDialog(
      project, "Mensaje del stash (opcional; vacío = mensaje automático):",
      "OkoGit: crear stash", null
    ) ?: return
    // Closing this dialog or choosing the second button means only tracked files are stashed.
    val withUntracked = Messages.showYesNoDialog(
      project, "¿Incluir también los ficheros no rastreados (nuevos)?",
      "OkoGit: crear stash", "Incluir no rastreados", "Solo rastreados", null
    ) == Messages.YES

    ApplicationManager.getApplication().executeOnPooledThread {
      val args = mutableListOf("stash", "push")
      if (withUntracked) args += "-u"
      if (msg.isNotBlank()) {
        args += "-m"; args += msg
      }
      log("── $ git " + args.joinToString(" "))
      val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 60_000)
      val text = (out.stdout + out.stderr).trim()
      if (text.isNotEmpty()) log(text)
      afterStashOp()
    }
  }

  private fun applyStash(pop: Boolean) {
    val e = stashList.selectedValue
    if (e == null) {
      log("Selecciona un stash de la lista."); return
    }
    val verb = if (pop) "pop" else "apply"
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git stash $verb ${e.ref}")
      // The explicit ref targets the selected entry. After a pop or drop the remaining indices
      // shift, which is why afterStashOp reloads the list.
      val out = GitCli.git(repo.root.path, "stash", verb, e.ref, timeoutMs = 60_000)
      val text = (out.stdout + out.stderr).trim()
      if (text.isNotEmpty()) log(text)
      afterStashOp()
    }
  }

  private fun dropStash() {
    val e = stashList.selectedValue
    if (e == null) {
      log("Selecciona un stash de la lista."); return
    }
    val ok = Messages.showYesNoDialog(
      project,
      "¿Descartar definitivamente el stash?\n\n${e.ref}  ${e.message}",
      "OkoGit: soltar stash", "Soltar", "Cancelar", Messages.getWarningIcon()
    ) == Messages.YES
    if (!ok) return
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git stash drop ${e.ref}")
      val out = GitCli.git(repo.root.path, "stash", "drop", e.ref, timeoutMs = 30_000)
      val text = (out.stdout + out.stderr).trim()
      if (text.isNotEmpty()) log(text)
      afterStashOp()
    }
  }

  private fun showStashDiff() {
    val e = stashList.selectedValue
    if (e == null) {
      log("Selecciona un stash de la lista."); return
    }
    ApplicationManager.getApplication().executeOnPooledThread {
      log("── $ git stash show -p ${e.ref}")
      val out = GitCli.git(repo.root.path, "stash", "show", "-p", e.ref, timeoutMs = 60_000)
      // When stdout is blank, stderr is shown instead, so a git error still reaches the output
      // pane.
      val text = (out.stdout.ifBlank { out.stderr }).trim()
      if (text.isNotEmpty()) log(text)
    }
  }

  /**
   * Both the stash list and the repo status are reloaded, because stash operations change the
   * working copy as well as the stash stack. Without a service, a plain reload() runs.
   */
  private fun afterStashOp() {
    ApplicationManager.getApplication().invokeLater {
      if (disposed) return@invokeLater
      reloadStashes()
      service?.refreshStatuses { if (!disposed) reload() } ?: reload()
    }
  }

    /**
     * Can be called from any thread. Text is appended on the EDT with trailing whitespace replaced
     * by one newline. The first message after the pane was hidden rebuilds the layout to show it,
     * which also re-applies saved splitter sizes.
     */
    private fun log(text: String) {
        ApplicationManager.getApplication().invokeLater {
            if (disposed) return@invokeLater
            output.append(text.trimEnd() + "\n")
            if (!outputVisible) {
                outputVisible = true
                applyLayout()
            }
        }
    }

    /**
     * Despliega un popup con casillas para acotar la vista a las ramas elegidas, cargando
     * la lista desde git.
     */
    private fun chooseBranches() {
        // The branch lists are read off the EDT, and the popup is built on the EDT only if the
        // panel is still alive.
        ApplicationManager.getApplication().executeOnPooledThread {
            val local = repo.branches.localBranches.map { it.name }.sorted()
            val remote = repo.branches.remoteBranches.map { it.name }.sorted()
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater

                val allCheck = JBCheckBox("Todas las ramas", allBranches.isSelected).apply {
                    border = BorderFactory.createEmptyBorder(2, 4, 4, 4)
                }
                val list = CheckBoxList<String>()
                // Local names come first, then remote names, each sorted. An entry is pre-checked
                // when its full name is in selectedBranches.
                val all = local + remote
                for (name in all) list.addItem(name, name, name in selectedBranches)
                // While "Todas las ramas" is checked the individual list is disabled, and toggling
                // the checkbox keeps it in sync.
                list.isEnabled = !allCheck.isSelected
                allCheck.addActionListener { list.isEnabled = !allCheck.isSelected }

                val panel = JPanel(BorderLayout()).apply {
                    add(allCheck, BorderLayout.NORTH)
                    add(JBScrollPane(list), BorderLayout.CENTER)
                }
                val popup = JBPopupFactory.getInstance()
                    .createComponentPopupBuilder(panel, allCheck)
                    .setTitle("Mostrar ramas")
                    .setRequestFocus(true)
                    .setResizable(true)
                    .createPopup()
                // Aplica la selección al cerrar el popup.
                popup.addListener(ChooseBranchesPopupListener(this, allCheck, all, list))
                popup.showUnderneathOf(branchesButton)
            }
        }
    }

    private fun updateBranchesButton() {
        // Examples: "Ramas… (todas)" when all branches are shown, "Ramas…" with no selection, and
        // "Ramas… (3)" with three selected.
        branchesButton.text = when {
            allBranches.isSelected -> "Ramas… (todas)"
            selectedBranches.isEmpty() -> "Ramas…"
            else -> "Ramas… (${selectedBranches.size})"
        }
    }

    /** Selección de commit → carga su detalle en background. */
    private fun onSelectionChanged() {
        // Row -1 means no selection, so the detail is cleared. Otherwise the view index is
        // converted to the model index, so sorting cannot mismatch rows.
        val viewRow = table.selectedRow
        if (viewRow < 0) {
            clearDetail()
            return
        }
        val row = model.getItem(table.convertRowIndexToModel(viewRow))
        val hash = row.commit.hash
        selectedHash = hash
        checkoutButton.isEnabled = true
        createBranchButton.isEnabled = true
        newTagButton.isEnabled = true
        detailText.text = "Cargando…"
        filesModel.clear()

        ApplicationManager.getApplication().executeOnPooledThread {
            val detail = GitLog.detail(repo, hash)
            ApplicationManager.getApplication().invokeLater {
                // Drops results for an earlier selection. If A is clicked and then B, a late
                // detail for A is ignored because selectedHash is now B's hash.
                if (disposed || selectedHash != hash) return@invokeLater
                showDetail(row, detail)
            }
        }
    }

    private fun showDetail(row: GraphRow, detail: CommitDetail) {
        val c = row.commit
        // Only set here, once the detail has arrived. openFileDiff therefore works only for a
        // commit whose detail is showing.
        selectedCommit = c
        detailText.text = buildString {
            append(c.hash).append("  ·  ").append(c.author).append("  ·  ").append(c.date)
            // The refs suffix is added only when the commit has refs, shown in its short form.
            if (c.refs.isNotBlank()) append("  ·  (").append(c.refsShort).append(')')
            append("\n\n").append(detail.body)
        }
        // Moves the caret to the top, so a long message opens at its first line instead of
        // wherever the previous text left the scroll.
        detailText.caretPosition = 0
        filesModel.clear()
        detail.files.forEach { filesModel.addElement(it) }
    }

    private fun clearDetail() {
        selectedHash = null
        selectedCommit = null
        checkoutButton.isEnabled = false
        createBranchButton.isEnabled = false
        newTagButton.isEnabled = false
        detailText.text = ""
        filesModel.clear()
    }

    /**
     * Abre el diff de un archivo del commit: lado izquierdo = contenido en el padre,
     * lado derecho = contenido en el commit. Si es un commit raíz, el lado izquierdo
     * queda vacío.
     */
    internal fun openFileDiff(file: ChangedFile) {
        // Compares against the first parent only, so a merge commit's diff shows changes relative
        // to its first parent. A root commit gets an empty left side titled "(nuevo)".
        val commit = selectedCommit ?: return
        val hash = commit.hash
        val parent = commit.parents.firstOrNull()
        val path = file.path
        ApplicationManager.getApplication().executeOnPooledThread {
            val before = if (parent != null) GitLog.fileContent(repo, parent, path) else ""
            val after = GitLog.fileContent(repo, hash, path)
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                val factory = DiffContentFactory.getInstance()
                val request = SimpleDiffRequest(
                    "$path — $hash",
                    factory.create(project, before),
                    factory.create(project, after),
                    if (parent != null) "$path @ $parent" else "(nuevo)",
                    "$path @ $hash",
                )
                DiffManager.getInstance().showDiff(project, request)
            }
        }
    }

    /**
     * Looks the service up again when run. If it is absent, the callback does nothing, so no
     * reload follows.
     */
    private fun refreshCallback(): Runnable = Runnable {
        project.getService(OkoGitRepoService::class.java)?.refreshStatuses { if (!disposed) reload() }
    }

    private fun checkoutSelected() {
        val hash = selectedHash ?: return
        // The true flag detaches HEAD on the selected hash instead of moving a branch.
        GitBrancher.getInstance(project).checkout(hash, true, listOf(repo), refreshCallback())
    }

    private fun createBranchFromSelected() {
        val hash = selectedHash ?: return
        val name = Messages.showInputDialog(
            project,
            "Nombre de la nueva rama (desde $hash):",
            "OkoGit: crear rama",
            Messages.getQuestionIcon(),
        )?.trim()
        if (name.isNullOrEmpty()) return
        // Creates the branch at the selected hash and switches to it, refreshing afterwards like
        // the other checkout paths.
        GitBrancher.getInstance(project).checkoutNewBranchStartingFrom(name, hash, listOf(repo), refreshCallback())
    }

    // ————————————————————————————————————————————————————————————————
    // Columnas
    // ————————————————————————————————————————————————————————————————

    private fun columns(): Array<ColumnInfo<GraphRow, *>> = arrayOf(
        object : ColumnInfo<GraphRow, GraphRow>(GRAPH_COLUMN_TITLE) {
            // The graph column's value is the whole row, so graphRenderer receives the lane data
            // together with the commit.
            override fun valueOf(r: GraphRow): GraphRow = r
            override fun getRenderer(item: GraphRow): TableCellRenderer = graphRenderer
        },
        CommitColumn(), DateColumn(), AuthorColumn(), TagsColumn(), BranchColumn(), MessageColumn(),
    )

    /**
     * Only sets the flag. Queued invokeLater callbacks and background completions check it before
     * touching the UI.
     */
    override fun dispose() {
        disposed = true
    }

    private fun messageColor(branch: String): Color? = RepoStatusUi.branchColor(branch, flowConfig)

    private fun branchOf(hash: String): String? = branchByHash[hash]

    /**
     * A null value leaves the label unchanged.
     */
    private fun renderStash(label: JBLabel, v: StashEntry?, index: Int) {
        if (v != null) {
            label.text = "${v.ref}    ${v.message}"
        }
    }

    private fun renderWorktree(label: JBLabel, v: WorktreeEntry?, index: Int) {
        if (v != null) {
            // The main worktree is marked "(actual)", and locked ones get a padlock after the
            // branch name.
            val mark = if (v.isMain) "  (actual)" else ""
            val lock = if (v.locked) "  🔒" else ""
            label.text = "${v.branch}$mark$lock    —    ${v.path}"
        }
    }

    private fun renderChangedFile(label: JBLabel, value: ChangedFile?, index: Int) {
        if (value != null) {
            label.text = "${value.status}  ${value.path}"
            // Icon and colour depend on the first status letter: A means added, D means deleted,
            // and any other letter, or an empty status, is treated as modified.
            label.icon = when (value.status.firstOrNull()) {
                'A' -> AllIcons.General.Add
                'D' -> AllIcons.General.Remove
                else -> AllIcons.FileTypes.Any_type
            }
            label.foreground = when (value.status.firstOrNull()) {
                'A' -> RepoStatusUi.fileNew
                'D' -> RepoStatusUi.fileDeleted
                else -> RepoStatusUi.fileModified
            }
        }
    }

    private fun showCard(card: String) {
        (contentCards.layout as CardLayout).show(contentCards, card)
    }

    /**
     * Not focusable, so clicking a view toggle does not pull keyboard focus from the table.
     * Grouping into exclusive toggles is done by the caller's ButtonGroup.
     */
    private fun segButton(text: String, tip: String, selected: Boolean, onClick: () -> Unit): JToggleButton =
        JToggleButton(text, selected).apply {
            toolTipText = tip
            isFocusable = false
            margin = JBUI.insets(2, 12)
            addActionListener { onClick() }
        }

    // ————————————————————————————————————————————————————————————————
    // Carga del historial
    // ————————————————————————————————————————————————————————————————

    private fun loadHistory(
        all: Boolean,
        selected: List<String>,
        includeBase: Boolean,
        currentRev: String,
        limit: Int,
        knownBranches: Set<String>,
        localNames: Set<String>,
    ) {
        // Runs on a pooled thread. The flow config is read again here rather than shared with
        // reloadGitFlow, since both run independently.
        val flow = GitFlow.readConfig(repo)
        // Sin selección: la rama actual más master/develop del flujo, si existen localmente.
        val baseRevs = if (!all && selected.isEmpty() && includeBase) {
            listOfNotNull(flow?.master, flow?.develop).filter { it in localNames }
        } else {
            emptyList()
        }
        // Examples: with all branches shown, revs is empty and the all flag is passed. With a
        // selection, exactly those names are used. With no selection, current "feature/x" and
        // local "main" and "develop" give ["feature/x", "main", "develop"]. If current is
        // "develop", distinct gives ["develop", "main"].
        val revs = when {
            all -> emptyList()
            selected.isNotEmpty() -> selected
            baseRevs.isEmpty() -> emptyList()
            else -> (listOf(currentRev) + baseRevs).distinct()
        }
        // The pipeline goes from commits, to a branch-attribution map, to pinned lane columns, to
        // the graph layout with reserved lanes, to rows with lanes assigned. Each step uses the
        // previous results.
        val commits = GitLog.load(repo, revs, all, limit)
        // The source map window is at least 500 commits: a limit of 100 gives 500, and a limit of
        // 400 gives 1200. It is skipped entirely when all branches are shown.
        val srcMap = if (!all) GitLog.sourceMap(repo, maxOf(limit * 3, 500)) else emptyMap()
        val attribution = BranchAttribution.attribute(commits, srcMap, knownBranches, flow)
        val pinned = LaneBranches.pinnedColumns(commits, attribution, flow)
        val rows = LaneBranches.assign(
            CommitGraph.layout(commits, pinned, LaneBranches.RESERVED_LANES),
            attribution,
            flow,
        )
        ApplicationManager.getApplication().invokeLater {
            if (disposed) return@invokeLater
            // Attribution and flow config are swapped in on the EDT together with the rows, so the
            // renderers never see a map from a different load than the rows.
            branchByHash = attribution
            flowConfig = flow
            model.items = rows
            // Clearing the selection fires the selection listener, and clearDetail runs as well,
            // so no detail from the previous graph remains.
            table.clearSelection()
            clearDetail()
            // Lane count is clamped between 7 and 12. A maximum of 3 lanes gives 7, and 15 gives
            // 12. The width is the larger of lanes times lane width and the header title width
            // plus 12 pixels of padding.
            val maxLanes = (rows.maxOfOrNull { it.graph.laneCount } ?: 1).coerceIn(GRAPH_MIN_LANES, 12)
            val font = table.tableHeader?.font ?: table.font
            val titleW = table.getFontMetrics(font).stringWidth(GRAPH_COLUMN_TITLE) + 12
            fixGraphColumnWidth(maxOf(maxLanes * RepoStatusUi.graphLaneWidth, titleW), table.columnModel)
        }
    }

    /**
     * Holds the stash selector, for example "stash@{1}", which the stash commands take as their
     * argument, plus the subject line shown in the list.
     */
    private data class StashEntry(val ref: String, val message: String)
    /** Una entrada de worktree; [isMain] marca la ruta principal del repo. */
    private data class WorktreeEntry(val path: String, val branch: String, val isMain: Boolean, val locked: Boolean)

    /**
     * Wraps the action in an ActionListener, so each menu entry runs its lambda when chosen.
     */
    private fun refContextMenuItem(menu: JPopupMenu, text: String, action: () -> Unit) {
        menu.add(JMenuItem(text).apply { addActionListener { action() } })
    }

    /** Cambia el super/líder y los submódulos a la rama coordinada [name]. */
    private fun onCoordinatedSwitch(subs: List<GitRepository>, name: String?) {
        // Called from the popup with the chosen name, which is a non-null item of the offered
        // list.
        CoordinatedBranch.switch(project, repo, subs, name!!) { log(it) }
    }

    /** Pide confirmación y fusiona la rama coordinada [name] en todo el árbol. */
    private fun onCoordinatedMerge(subs: List<GitRepository>, name: String?) {
        // Only YES starts the tree-wide merge. Any other answer returns without touching the
        // repositories.
        val ok = Messages.showYesNoDialog(
            project,
            "Se fusionará «$name» en la rama actual del super/líder y de cada submódulo donde exista, con merge --no-ff (queda commit de merge que conserva la marca de la rama). Los conflictos se resuelven por repo en el IDE.\n\n¿Continuar?",
            "OkoGit: merge coordinado de $name", "Merge --no-ff en el árbol", "Cancelar",
            Messages.getQuestionIcon(),
        )
        if (ok == Messages.YES) {
            CoordinatedBranch.merge(project, repo, subs, name!!) { log(it) }
        }
    }

    /** Borra la rama coordinada [name] tras confirmación. */
    private fun onCoordinatedDelete(subs: List<GitRepository>, name: String?) {
        // Deletion always goes through the force-or-safe confirmation first.
        confirmAndDeleteCoordinated(name!!, subs)
    }

    /** Nodo de rama/tag en el árbol de referencias. */
    internal data class RefNode(
        val display: String,        // nombre corto visible (p. ej. feature)
        val checkoutName: String,   // nombre para `git checkout`
        val kind: Kind,
        val current: Boolean,
        val ahead: Int = 0, val behind: Int = 0,
        val hasUpstream: Boolean = false,
        val showStatus: Boolean = false,   // sólo las ramas LOCALES llevan badge ↑↓
    ) { enum class Kind { LOCAL, REMOTE, TAG } }

    /** Pinta las referencias; las ramas locales con estado llevan color y ↑↓. */
    private inner class RefTreeRenderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree, value: Any?, selected: Boolean, expanded: Boolean,
            leaf: Boolean, row: Int, hasFocus: Boolean,
        ) {
            // Ignores values that are not tree nodes. Category nodes carry a String and are drawn
            // bold, except the hidden "root".
            val node = value as? DefaultMutableTreeNode ?: return
            when (val uo = node.userObject) {
                is RefNode -> {
                    icon = if (uo.kind == RefNode.Kind.TAG) AllIcons.Nodes.Tag else AllIcons.Vcs.Branch
                    // Sólo las LOCALES con estado llevan color + ↑↓; el resto va plano y marca la actual con ●.
                    if (uo.kind == RefNode.Kind.LOCAL && uo.showStatus) {
                        // Builds a RepoStatus from the node's counts so the branch name is
                        // coloured by the same rule the repository header uses.
                        val st = RepoStatus(uo.display, uo.ahead, uo.behind, uo.hasUpstream)
                        val name = (if (uo.current) "● " else "") + uo.display
                        append(name, SimpleTextAttributes(
                            if (uo.current) SimpleTextAttributes.STYLE_BOLD else SimpleTextAttributes.STYLE_PLAIN,
                            RepoStatusUi.color(st)))
                        // The `else` belongs to the inner `if (st.synced)`. A synced tracked
                        // branch gets a check mark, an unsynced one gets arrows for nonzero
                        // counts, and a branch without an upstream gets nothing after its name.
                        if (uo.hasUpstream) if (st.synced)
                            append("  ✓", SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.synced))
                        else {
                            if (uo.ahead > 0) append("  ↑${uo.ahead}", SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.ahead))
                            if (uo.behind > 0) append("  ↓${uo.behind}", SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.behind))
                        }
                    } else if (uo.current) {
                        append("● ${uo.display}", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    } else {
                        append(uo.display)
                    }
                }
                is String -> if (uo != "root") append(uo, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
            }
        }
    }

    /**
     * Card names must match between contentCards.add and showCard.
     */
    private companion object {
        const val CARD_GRAPH = "graph"
        const val CARD_STASH = "stash"
        const val CARD_WORKTREE = "worktree"
        const val GRAPH_COLUMN_TITLE = "Carriles"
        /**
         * Minimum lane count for the graph column's width, used both in the initial table setup
         * and after each history load.
         */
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

/** Añade al panel un botón con su tooltip y su acción (botones de Git Flow). */
private fun JPanel.button(text: String, tooltip: String, onClick: () -> Unit): JButton =
    JButton(text).apply { toolTipText = tooltip; addActionListener { onClick() } }.also { add(it) }
