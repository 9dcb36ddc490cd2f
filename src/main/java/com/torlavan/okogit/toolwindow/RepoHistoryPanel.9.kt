package com.torlavan.okogit.toolwindow

import com.intellij.diff.DiffContentFactory
import com.intellij.diff.DiffManager
import com.intellij.diff.requests.SimpleDiffRequest
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.ui.popup.JBPopupListener
import com.intellij.openapi.ui.popup.LightweightWindowEvent
import com.intellij.ui.CheckBoxList
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.table.JBTable
import com.intellij.util.ui.ColumnInfo
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.ListTableModel
import com.torlavan.okogit.git.BranchAttribution
import com.torlavan.okogit.git.ChangedFile
import com.torlavan.okogit.git.CommitDetail
import com.torlavan.okogit.git.CommitGraph
import com.torlavan.okogit.git.CommitInfo
import com.torlavan.okogit.git.GitFlow
import com.torlavan.okogit.git.GitFlowConfig
import com.torlavan.okogit.git.GitLog
import com.torlavan.okogit.git.GraphRow
import com.torlavan.okogit.git.LaneBranches
import com.torlavan.okogit.services.OkoGitRepoService
import git4idea.branch.GitBrancher
import git4idea.repo.GitRepository
import java.awt.BorderLayout
import java.awt.CardLayout
import java.awt.Color
import javax.swing.BorderFactory
import javax.swing.DefaultListModel
import javax.swing.JButton
import javax.swing.JPanel
import javax.swing.JToggleButton
import javax.swing.table.TableCellRenderer

class RepoHistoryPanel(private val project: Project, private val repo: GitRepository) : Disposable {

    private val service = project.getService(OkoGitRepoService::class.java)
    private val graphRenderer = GraphCellRenderer(repo)
    private var branchByHash: Map<String, String> = emptyMap()
    private var flowConfig: GitFlowConfig? = null

    private val model = ListTableModel<GraphRow>(columns(), emptyList(), 0)
    private val table: JBTable

    // Filtro de ramas activas (checkbox "Todas" + selección específica en el popup).
    private val allBranches: JBCheckBox
    private val contentCards: JPanel
    private val selectedBranches = LinkedHashSet<String>()
    private val branchesButton: JButton

    private val output: AnsiOutputPane
    private val detailText: JBTextArea
    private val filesModel: DefaultListModel<ChangedFile>
    private val checkoutButton: JButton
    private val createBranchButton: JButton
    private val newTagButton: JButton
    private var outputVisible = false

    @Volatile
    private var selectedHash: String? = null

    @Volatile
    private var selectedCommit: CommitInfo? = null

    @Volatile
    private var disposed = false

    private fun log(text: String) {
        ApplicationManager.getApplication().invokeLater {
            // Output may arrive after the panel is disposed. The first line also reveals the
            // output pane once.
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
        ApplicationManager.getApplication().executeOnPooledThread {
            // The branch names are read off the EDT. The popup is built on the EDT afterwards.
            val local = repo.branches.localBranches.map { it.name }.sorted()
            val remote = repo.branches.remoteBranches.map { it.name }.sorted()
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater

                val allCheck = JBCheckBox("Todas las ramas", allBranches.isSelected).apply {
                    border = BorderFactory.createEmptyBorder(2, 4, 4, 4)
                }
                val list = CheckBoxList<String>()
                // Local branches come first and remote ones follow, each sorted by name.
                // Previously chosen names are pre-checked.
                val all = local + remote
                for (name in all) list.addItem(name, name, name in selectedBranches)
                // While "all" is checked, the list is only disabled. Its checks are kept, so they
                // come back when "all" is unchecked.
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
                popup.addListener(object : JBPopupListener {
                    override fun onClosed(event: LightweightWindowEvent) {
                        // The popup can close after the panel has been disposed, so nothing is
                        // applied in that case.
                        if (disposed) return
                        // This runs on every close of the popup and is followed by a full reload.
                        allBranches.isSelected = allCheck.isSelected
                        selectedBranches.clear()
                        // Iterating over the shown names keeps selectedBranches in list order and
                        // drops names that are no longer listed.
                        all.forEach { if (list.isItemSelected(it)) selectedBranches.add(it) }
                        updateBranchesButton()
                        reload()
                    }
                })
                popup.showUnderneathOf(branchesButton)
            }
        }
    }

    private fun updateBranchesButton() {
        branchesButton.text = when {
            allBranches.isSelected -> "Ramas… (todas)"
            // The label shows "todas", nothing, or the number of selected branches.
            selectedBranches.isEmpty() -> "Ramas…"
            else -> "Ramas… (${selectedBranches.size})"
        }
    }

    /** Selección de commit → carga su detalle en background. */
    private fun onSelectionChanged() {
        val viewRow = table.selectedRow
        if (viewRow < 0) {
            clearDetail()
            return
        }
        // The view index is converted because the table may be sorted differently from the model.
        val row = model.getItem(table.convertRowIndexToModel(viewRow))
        val hash = row.commit.hash
        selectedHash = hash
        // The actions are enabled at once from the hash, without waiting for the detail to load.
        checkoutButton.isEnabled = true
        createBranchButton.isEnabled = true
        newTagButton.isEnabled = true
        detailText.text = "Cargando…"
        filesModel.clear()

        ApplicationManager.getApplication().executeOnPooledThread {
            val detail = GitLog.detail(repo, hash)
            ApplicationManager.getApplication().invokeLater {
                // The selection may have moved while the detail was loading, so a result for any
                // other hash is discarded rather than shown.
                if (disposed || selectedHash != hash) return@invokeLater
                showDetail(row, detail)
            }
        }
    }

    private fun showDetail(row: GraphRow, detail: CommitDetail) {
        val c = row.commit
        // selectedCommit is only set once the detail arrives, so openFileDiff always works on the
        // commit whose files are listed.
        selectedCommit = c
        detailText.text = buildString {
            append(c.hash).append("  ·  ").append(c.author).append("  ·  ").append(c.date)
            if (c.refs.isNotBlank()) append("  ·  (").append(c.refsShort).append(')')
            append("\n\n").append(detail.body)
        }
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
    private fun openFileDiff(file: ChangedFile) {
        val commit = selectedCommit ?: return
        val hash = commit.hash
        // For a merge, only the first parent is compared. A root commit has no parent.
        val parent = commit.parents.firstOrNull()
        val path = file.path
        ApplicationManager.getApplication().executeOnPooledThread {
            // A root commit gets an empty left side, which the title marks as "(nuevo)".
            val before = if (parent != null) GitLog.fileContent(repo, parent, path) else ""
            val after = GitLog.fileContent(repo, hash, path)
            ApplicationManager.getApplication().invokeLater {
                // The contents are loaded in the background, so the panel may be gone by the time
                // they arrive.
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

    private fun refreshCallback(): Runnable = Runnable {
        project.getService(OkoGitRepoService::class.java)?.refreshAsync()
    }

    private fun checkoutSelected() {
        val hash = selectedHash ?: return
        // The service refresh runs as the callback once the checkout finishes.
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
        // A cancelled dialog (null) or a blank name aborts without creating a branch.
        if (name.isNullOrEmpty()) return
        GitBrancher.getInstance(project).checkoutNewBranchStartingFrom(name, hash, listOf(repo), refreshCallback())
    }

    // ————————————————————————————————————————————————————————————————
    // Columnas
    // ————————————————————————————————————————————————————————————————

    private fun columns(): Array<ColumnInfo<GraphRow, *>> = arrayOf(
        object : ColumnInfo<GraphRow, GraphRow>("Carriles") {
            // The whole row is passed so the graph renderer can draw the lanes of that commit.
            override fun valueOf(r: GraphRow): GraphRow = r
            override fun getRenderer(item: GraphRow): TableCellRenderer = graphRenderer
        },
        object : ColumnInfo<GraphRow, String?>("Rama") {
            override fun valueOf(r: GraphRow): String? = branchOf(r.commit.hash)
        },
        object : ColumnInfo<GraphRow, GraphRow>("Mensaje") {
            // The whole row is passed so the message cell has access to the full commit and not
            // just its text.
            override fun valueOf(r: GraphRow): GraphRow = r
        },
        object : ColumnInfo<GraphRow, Any?>("Autor") {
            override fun valueOf(r: GraphRow): Any? = r.commit.author
        },
        object : ColumnInfo<GraphRow, String?>("Acciones") {
            // This column has no value. Its cell only serves as a place for actions.
            override fun valueOf(r: GraphRow): String? = null
        },
        object : ColumnInfo<GraphRow, Any?>("Último cambio") {
            override fun valueOf(r: GraphRow): Any? = r.commit.date
        },
        object : ColumnInfo<GraphRow, String?>("SHA-1") {
            override fun valueOf(r: GraphRow): String? = r.commit.hash
        },
    )

    override fun dispose() {
        disposed = true
    }

    private fun messageColor(branch: String): Color = RepoStatusUi.branchColor(branch, flowConfig)

    private fun branchOf(hash: String): String? = branchByHash[hash]

    private fun renderStash(label: JBLabel, v: StashEntry?, index: Int) {
        if (v != null) {
            label.text = "${v.ref}    ${v.message}"
        }
    }

    private fun renderWorktree(label: JBLabel, v: WorktreeEntry?, index: Int) {
        if (v != null) {
            val mark = if (v.isMain) "  (actual)" else ""
            val lock = if (v.locked) "  🔒" else ""
            label.text = "${v.branch}$mark$lock    —    ${v.path}"
        }
    }

    private fun renderChangedFile(label: JBLabel, value: ChangedFile?, index: Int) {
        if (value != null) {
            label.text = "${value.status}  ${value.path}"
            // Only the first status letter matters. An empty status falls back to the generic icon
            // and the modified colour.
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

    private fun segButton(text: String, tip: String, selected: Boolean, onClick: () -> Unit): JToggleButton =
        JToggleButton(text, selected).apply {
            toolTipText = tip
            // A click on the button leaves keyboard focus where it was.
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
        val flow = GitFlow.readConfig(repo)
        // Sin selección: la rama actual más master/develop del flujo, si existen localmente.
        val baseRevs = if (!all && selected.isEmpty() && includeBase) {
            // master and develop are only added when they exist as local branches, and only when
            // nothing is selected and "all" is off.
            listOfNotNull(flow?.master, flow?.develop).filter { it in localNames }
        } else {
            emptyList()
        }
        // An explicit selection takes priority over the base revisions. When there is no selection
        // and no base branch exists, no revisions are passed at all. distinct() drops the current
        // revision when it is itself master or develop, and the current revision stays first.
        val revs = when {
            all -> emptyList()
            selected.isNotEmpty() -> selected
            baseRevs.isEmpty() -> emptyList()
            else -> (listOf(currentRev) + baseRevs).distinct()
        }
        val commits = GitLog.load(repo, revs, all, limit)
        // Branch sources are only needed when the log is restricted. The depth is at least 500
        // commits. For example, a limit of 100 gives 500 and a limit of 300 gives 900.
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
            // The attribution map is replaced before the items, so the "Rama" column reads the new
            // map when the rows repaint.
            branchByHash = attribution
            flowConfig = flow
            model.items = rows
            // Row indexes no longer match the previous history, so the selection and the detail
            // are reset together.
            table.clearSelection()
            clearDetail()
            // The lane count is clamped to 7..12 so the column width stays stable. For example, 3
            // lanes give 7, 20 lanes give 12, and no rows give 1, which becomes 7.
            val maxLanes = (rows.maxOfOrNull { it.graph.laneCount } ?: 1).coerceIn(7, 12)
            val font = table.tableHeader?.font ?: table.font
            val titleW = table.getFontMetrics(font).stringWidth("Carriles") + 12
            // The width is the larger of the lane area and the "Carriles" header text plus 12 px,
            // so the title is never cut off.
            fixGraphColumnWidth(maxOf(maxLanes * RepoStatusUi.graphLaneWidth, titleW), table.columnModel)
        }
    }
}
