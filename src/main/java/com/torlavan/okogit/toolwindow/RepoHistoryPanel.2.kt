package com.torlavan.okogit.toolwindow

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.JBColor
import com.intellij.ui.JBSplitter
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.ListTableModel
import com.torlavan.okogit.git.BatchOp
import com.torlavan.okogit.git.BranchMerger
import com.torlavan.okogit.git.ChangedFile
import com.torlavan.okogit.git.GraphRow
import com.torlavan.okogit.git.RefSwitcher
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.OkoGitLocalSettings
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.OkoGitSettings
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryChangeListener
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.FlowLayout
import java.awt.Font
import java.util.LinkedHashSet
import javax.swing.BorderFactory
import javax.swing.ButtonGroup
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTable
import javax.swing.JToggleButton
import javax.swing.ListSelectionModel
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class RepoHistoryPanel(
    private val project: Project,
    private val repo: GitRepository,
    /** True si es un repo padre: muestra la caja de operaciones coordinadas. */
    private val isParent: Boolean,
    /** True para el repo de nivel superior (usa el ajuste de worktrees de nivel superior). */
    private val isTopLevel: Boolean,
    /** True si es un repo líder (usa el ajuste de worktrees de líderes). */
    private val isLeader: Boolean
) : Disposable {

    private val service = project.getService(OkoGitRepoService::class.java)

    /** Si los Worktrees están activos para este tipo de repo (según sus ajustes globales). */
    private val worktreesEnabled: Boolean = run {
        val s = OkoGitSettings.getInstance()
        // Precedence is top-level, then leader, then children. A repo flagged as both top-level
        // and leader uses the top-level setting. The value is read once, so a later settings
        // change does not affect an existing panel.
        if (isTopLevel) s.worktreesTopLevel else if (isLeader) s.worktreesLeaders else s.worktreesChildren
    }

    /** Estado local del proyecto. */
    internal val local = OkoGitLocalSettings.getInstance(project)

    /** Clave local de "Todas las ramas" para este repo (por su ruta relativa, o su nombre si no la hay). */
    internal val graphAllKey: String = "graph.all." + run {
        val rel = OkoGitProjectSettings.getInstance(project).relativize(repo.root.path)
        if (rel != null) {
            // Both a null and an empty relative path fall back to the root folder name, so the key
            // never ends in a bare "graph.all.". For example, a repo at relative path "libs/core"
            // gets "graph.all.libs/core".
            if (rel.isEmpty()) repo.root.name else rel
        } else repo.root.name
    }

    private var splitters: List<Pair<String, JBSplitter>> = emptyList()

    private val graphRenderer = GraphCellRenderer()

    /** Hash → ramas apuntando ahí (del grafo actual). */
    private var branchByHash: Map<String, String> = emptyMap()

    /** Columna de tags. */
    private val tagsRenderer = RefLabelRenderer(RefLabelRenderer.Mode.TAGS)
    /** Columna del mensaje. */
    private val messageRenderer = RefLabelRenderer(RefLabelRenderer.Mode.MESSAGE) { branchByHash[it] }
    /** Columna de ramas. */
    private val branchRenderer = BranchCellRenderer { branchByHash[it].orEmpty() }

    /**
     * Column order from columns() must match the fixed indices used below: 0 graph, 4 tags, 5
     * branch, 6 message.
     */
    private val model = ListTableModel<GraphRow>(*columns())
    /** La última columna toma el ancho sobrante al redimensionar. */
    private val table: JBTable = JBTable(model).apply {
        setShowGrid(false)
        rowHeight = RepoStatusUi.graphRowHeight
        // Single selection means onSelectionChanged and the commit buttons always deal with at
        // most one row.
        selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
        // The message column is index 6 and must stay last, because only the last column absorbs
        // the width change when the table is resized.
        autoResizeMode = JTable.AUTO_RESIZE_LAST_COLUMN
        columnModel.getColumn(0).cellRenderer = graphRenderer
        // grafo: ancho fijo (7 × laneWidth).
        fixGraphColumnWidth(
            7 * RepoStatusUi.graphLaneWidth,
            columnModel
        )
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
            // Wraps the header's original renderer, so look-and-feel styling is kept. Only JLabel
            // results are centred; any other component type passes through unchanged.
            header.defaultRenderer = TableCellRenderer { t, value, selected, focused, row, col ->
                base.getTableCellRendererComponent(t, value, selected, focused, row, col).also {
                    if (it is JLabel) it.horizontalAlignment = SwingConstants.CENTER
                }
            }
        }
    }
    /**
     * Starts unchecked here; the stored per-repo value overwrites it at the end of init.
     */
    internal val allBranches = JBCheckBox("Todas las ramas", false)

    /** Stash del repo. Vista bajo demanda (NO sigue la selección del grafo): se recarga al entrar a la pestaña. */
    private val stashModel = DefaultListModel<StashEntry>()
    private val stashList =
        JBList(stashModel).apply {
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer =
                SimpleListCellRenderer.create { label, e, _ ->
                    label.icon = RepoStatusUi.stashIcon()
                    // Uses git's own stash@{n} ref syntax, so the label matches what git commands
                    // accept.
                    label.text = "stash@{${e.index}}  ·  ${e.message}"
                }
        }

    /** Worktrees del repo. Igual: bajo demanda, no siguen la selección del grafo. */
    private val worktreeModel = DefaultListModel<WorktreeEntry>()
    private val worktreeList =
        JBList(worktreeModel).apply {
            selectionModel.selectionMode = ListSelectionModel.SINGLE_SELECTION
            cellRenderer =
                SimpleListCellRenderer.create { label, e, _ ->
                    label.icon = RepoStatusUi.worktreeIcon()
                    var text = e.path
                    // Optional parts are appended only when present. For example, a worktree with
                    // branch "main" and checkpoints reads "path  ·  main  ·  checkpoints". A
                    // worktree with an empty branch shows the path alone.
                    if (e.branch.isNotEmpty()) text += "  ·  ${e.branch}"
                    if (e.hasCheckpoints) text += "  ·  checkpoints"
                    label.text = text
                }
        }

    /** Cards de la vista central. */
    private val contentCards = JPanel(CardLayout())

    /** Ramas marcadas en "Ramas…". */
    internal val selectedBranches = LinkedHashSet<String>()
    /** Botón "Ramas…" que abre el selector de ramas. */
    private val branchesButton: JButton = JButton("Ramas\u2026").apply {
        toolTipText = "Elige qu\u00e9 ramas muestra el grafo: \u00abTodas las ramas\u00bb o una selecci\u00f3n concreta (locales y remotas)."
        addActionListener { chooseBranches() }
    }
    /** Nombre del repo en grande. */
    private val repoHeader: JLabel = JLabel().apply {
        border = BorderFactory.createEmptyBorder(6, 6, 2, 6)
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
    internal val refsTree = Tree(refsModel).apply {
        // The synthetic root is hidden, and showsRootHandles gives the top-level groups their own
        // expand toggles.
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
    internal val filesList =
        JBList(filesModel).apply {
            cellRenderer =
                SimpleListCellRenderer.create { label, f, _ ->
                    label.icon = RepoStatusUi.fileIcon()
                    label.text = RepoStatusUi.changedFileText(f)
                }
        }

    private val checkoutButton = JButton("Checkout").apply {
        // The commit buttons start disabled because no row is selected when the panel is built.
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

    private val outputPanel = JPanel(BorderLayout()).apply {
        // Cabecera "Salida": título a la izquierda (WEST) y botones a la derecha (EAST).
        add(
            JPanel(BorderLayout()).apply {
                add(JLabel(" Salida"), BorderLayout.WEST)
                add(
                    JPanel(FlowLayout(FlowLayout.RIGHT, 4, 0)).apply {
                        add(JButton("Limpiar").apply {
                            toolTipText = "Vac\u00eda el texto de la salida."
                            // Clears only the text; the output panel stays visible.
                            addActionListener { output.setText("") }
                        })
                        add(JButton("Ocultar").apply {
                            toolTipText = "Oculta el panel de salida (se vuelve a mostrar cuando haya salida nueva)."
                            // Setting the flag alone changes nothing on screen; applyLayout has to
                            // rebuild the centre for the panel to disappear.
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
     * These three have no initializer. Kotlin requires each to be assigned in init before
     * applyLayout or anything else reads it.
     */
    private var leftPanel: JComponent
    private var tableComponent: JComponent
    private var filesPanel: JComponent

    /**
     * This flag is read inside callbacks queued with invokeLater. It guards every deferred reload
     * against running after disposal.
     */
    @Volatile
    private var disposed = false

    private val component: JComponent

    init {
        fun segButton(text: String, tip: String, selected: Boolean, onSelect: () -> Unit): JToggleButton =
            JToggleButton(text, selected).apply { toolTipText = tip; addActionListener { onSelect() } }

        fun showCard(card: String) = (contentCards.layout as CardLayout).show(contentCards, card)

        // Selector de la vista central (Grafo│Stash│Worktrees), agrupado en la caja "selector".
        val viewGroup = ButtonGroup()
        val viewSelector = GroupBox(project, this, "selector", "Selector")
        val graphBtn = segButton("Grafo", "Grafo de commits", true) { showCard("graph") }
        // The stash view does not follow graph selection, so it is reloaded each time the tab is
        // entered.
        val stashBtn = segButton("Stash", "Gesti\u00f3n de stash de este repo", false) { showCard("stash"); reloadStashes() }
        viewGroup.add(graphBtn)
        viewGroup.add(stashBtn)
        viewSelector.add(graphBtn)
        viewSelector.add(stashBtn)
        // Vista de worktrees: solo si el ajuste global lo permite para este tipo de repo.
        if (worktreesEnabled) {
            // Like the stash tab, this reloads every time the tab is entered.
            val worktreeBtn = segButton("Worktrees", "Worktrees de este repo", false) { showCard("worktree"); reloadWorktrees() }
            viewGroup.add(worktreeBtn)
            viewSelector.add(worktreeBtn)
        }

        // Barra sobre la vista: selector, Refrescar, Ramas… y la caja "commit".
        val toolbar = JPanel().apply {
            add(viewSelector)
            add(JButton("Refrescar").apply {
                toolTipText = "<html>Comprueba si hay algo nuevo en el remoto (<b>git fetch</b> de este repo), relee los refs del disco y recarga grafo, \u00e1rbol de refs y estado.<br>Con \u00abfetch al refrescar\u00bb apagado no toca la red, pero s\u00ed relee los refs (ramas y tags tra\u00eddos fuera del IDE).</html>"
                addActionListener { refreshWithFetch() }
            })
            add(branchesButton)
            // Inside apply, `this` is the JPanel, so the panel itself must be passed explicitly as
            // the owning Disposable.
            add(GroupBox(project, this@RepoHistoryPanel, "commit", "Commit").apply {
                add(checkoutButton)
                add(createBranchButton)
                add(newTagButton)
            })
        }

        // Selecting a commit in the graph updates the detail views.
        table.selectionModel.addListSelectionListener { e ->
            if (!e.valueIsAdjusting) {
                onSelectionChanged()
            }
        }

        // These card names must match the strings passed to showCard.
        contentCards.add(JBScrollPane(table), "graph")
        contentCards.add(buildStashPanel(), "stash")
        // The worktree card and its selector button are gated by the same flag.
        // showCard("worktree") is therefore only reachable when the card exists.
        if (worktreesEnabled) {
            contentCards.add(buildWorktreePanel(), "worktree")
        }

        // Center = toolbar + view cards.
        val tableWrap = JPanel(BorderLayout()).apply {
            add(toolbar, BorderLayout.NORTH)
            add(contentCards, BorderLayout.CENTER)
        }
        tableComponent = tableWrap
        filesPanel = JPanel(BorderLayout()).apply {
            add(JBScrollPane(filesList), BorderLayout.CENTER)   // solo el listado de ficheros del commit (sin caja)
        }

        // The drop targets and the mouse adapter receive this panel, so they act on this repo's
        // own views.
        FilesDropTarget(this).installOn(filesList)
        RefsDropTarget(this).installOn(refsTree)

        refsTree.addMouseListener(RefsMouseAdapter(this))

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
            // Same here: this@RepoHistoryPanel, not the row panel, is passed to the GroupBox.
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
                addActionListener { RefSwitcher.choose(project, repo) { p -> p.showUnderneathOf(this) } }
            })
            // Merge: fusiona la rama elegida (local o remota) en la rama ACTUAL de este repo (git merge).
            gitBox.add(JButton("Merge\u2026").apply {
                toolTipText = "<html><b>git merge</b><br>Fusiona la rama que elijas (local o remota) en la <b>rama actual</b> de este repo. Los conflictos se resuelven con la UI del IDE.</html>"
                addActionListener { BranchMerger.choose(project, repo) { p -> p.showUnderneathOf(this) } }
            })
            add(gitBox)
            // The box title is chosen once from the current setting and is not updated if the
            // setting changes later.
            add(GroupBox(project, this@RepoHistoryPanel, "gitflow", if (OkoGitSettings.getInstance().gitFlowLite) "GitFlow Lite" else "Git Flow").apply {
                add(gitFlowGroup)
            })
            // Operaciones COORDINADAS (caja "Coordinados"): Sync/Pull/Push solo si hay submódulos reales;
            // las de ramas coordinadas, siempre.
            if (isParent) {
                // Evaluated once at construction. Sync, pull and push coordinated appear only if
                // submodules existed then, while the coordinated-branch buttons are always added
                // for a parent.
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
        rebuildRepoScripts()
        // applyLayout must run only after leftPanel, tableComponent and filesPanel are assigned
        // above. It must also run before component is built.
        applyLayout()
        component = JPanel(BorderLayout()).apply {
            add(gitRow, BorderLayout.NORTH)   // fila de operaciones
            add(centerContainer, BorderLayout.CENTER)   // contenedor central
        }
        // Vigila los cambios en las columnas del grafo.
        table.columnModel.addColumnModelListener(ColumnWatcher(this))
        // Recarga este repo cuando cambia su estado en git.
        val conn = project.messageBus.connect(this)
        // GIT_REPO_CHANGE fires for every repository in the project, so only events for this
        // panel's repo trigger a reload. The reload is queued on the EDT, and by the time it runs
        // the panel may already be disposed. The disposed check stops a queued reload from
        // touching a torn-down panel.
        conn.subscribe(GitRepository.GIT_REPO_CHANGE, GitRepositoryChangeListener { if (it == repo) ApplicationManager.getApplication().invokeLater { if (!disposed) reload() } })
        // Al cambiar el mapeo de repos del VCS: re-evalúa la orientación y reconstruye los scripts.
        conn.subscribe(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED, VcsRepositoryMappingListener {
            ApplicationManager.getApplication().invokeLater {
                if (!disposed) {
                    val wide = OkoGitSettings.getInstance().wideLayout
                    // The layout is rebuilt only when the wide setting actually flipped, which
                    // avoids needless re-layouts. Scripts are rebuilt on every mapping update
                    // regardless.
                    if (wide != horizontalLayout) { horizontalLayout = wide; applyLayout() }
                    rebuildRepoScripts()
                }
            }
        })
        // "Todas las ramas" recuerda su estado por repo.
        allBranches.isSelected = (local.uiInt(graphAllKey) == 1)
        // Loads data last, after every component, listener and the checkbox state are in place.
        reload()
    }
}
