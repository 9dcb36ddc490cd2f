package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.ui.JBSplitter
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.table.JBTable
import com.torlavan.okogit.git.GitFlow
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.OkoGitLocalSettings
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.table.TableColumnModel

class RepoHistoryPanel(
    project: Project,
    private val repo: GitRepository,
    private val worktreesEnabled: Boolean = false,
    showOutput: Boolean = false,
    compactLayout: Boolean = false,
) : Disposable {

    /**
     * When the service can't be obtained this stays null and refresh falls back to a plain reload
     * with no ref reread or fetch.
     */
    private val service = runCatching { project.service<OkoGitRepoService>() }.getOrNull()
    private val local: OkoGitLocalSettings = OkoGitLocalSettings.getInstance(project)

    private val table: JBTable
    private val allBranches: JBCheckBox
    private val selectedBranches = LinkedHashSet<String>()
    private val detailScroll: JBScrollPane

    // ---- panelmallit: vaaka vs pysty layout ----
    private var outputVisible = showOutput
    private val outputPanel: JPanel
    private val centerContainer: JPanel
    private var horizontalLayout = false

    private lateinit var leftPanel: JComponent
    private lateinit var tableComponent: JComponent
    private lateinit var filesPanel: JComponent

    /**
     * Read by pooled-thread callbacks and invokeLater blocks, so writes from dispose must be
     * visible to them without locking.
     */
    @Volatile
    private var disposed = false

    val component: JComponent

    private fun applyLayout() {
        centerContainer.removeAll()
        val content: JComponent = if (horizontalLayout) buildHorizontal() else buildVertical()
        val root: JComponent = if (outputVisible) {
            val out = JBSplitter(true, 0.8f).apply {
                firstComponent = content
                secondComponent = outputPanel
            }
            out
        } else {
            content
        }
        centerContainer.add(root, BorderLayout.CENTER)
        // Rebuilt splitters start from their defaults, so the stored sizes are reapplied after
        // each layout change.
        applySavedSizes()
        centerContainer.revalidate()
        centerContainer.repaint()
    }

    // Yhteinen splitteri luontitapa: proportio talteen, tallennus pysty- JA
    // vaakatilaa varten erikseen (eri avaimet).
    private fun splitter(vertical: Boolean, key: String, default: Float, first: JComponent, second: JComponent): JBSplitter {
        // Proportions are stored as thousandths, so 220 means 0.22; the clamp keeps a stored
        // extreme from collapsing either pane.
        val frac = local.uiInt(key)?.let { (it / 1000f).coerceIn(0.05f, 0.95f) } ?: default
        val s = JBSplitter(vertical, frac)
        s.firstComponent = first
        s.secondComponent = second
        s.addPropertyChangeListener("proportion") {
            // Proportion changes made by applySavedSizes must not be written back as if the user
            // had dragged the divider.
            if (applyingSizes) return@addPropertyChangeListener
            local.setUiInt(key, (s.proportion * 1000).toInt())
        }
        return s
    }

    // Pysty (compact): detalji graafin alle, pystysuora graafi/detalji splitti.
    private fun buildVertical(): JComponent {
        val detail = splitter(false, "split.compact.detail", 0.5f, detailScroll, filesPanel)
        val graph = splitter(true, "split.compact.graphV", 0.6f, tableComponent, detail)
        val root = splitter(false, "split.compact.left", 0.22f, leftPanel, graph)
        // Replaced on every layout, so applySavedSizes only touches splitters that are currently
        // shown.
        splitters = listOf(
            "split.compact.detail" to detail,
            "split.compact.graphV" to graph,
            "split.compact.left" to root,
        )
        return root
    }

    // Vaaka: paneelit rinnakkain x-akselilla.
    private fun buildHorizontal(): JComponent {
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
        with(columns.getColumn(0)) {
            minWidth = w
            preferredWidth = w
            maxWidth = w
        }
    }

    private var splitters: List<Pair<String, JBSplitter>> = emptyList()
    private var applyingSizes = false

    // Applies the stored splitter proportions, the graph row height and the column widths.
    fun applySavedSizes() {
        // The finally block clears the flag even if applying throws; otherwise every later resize
        // would go unsaved.
        applyingSizes = true
        try {
            for ((key, splitter) in splitters) {
                local.uiInt(key)?.let { splitter.proportion = (it / 1000f).coerceIn(0.05f, 0.95f) }
            }
            table.rowHeight = RepoStatusUi.graphRowHeight
            applyColumnWidths()
        } finally {
            applyingSizes = false
        }
    }

    private fun applyColumnWidths() {
        // Widths are applied only when the model has more than six columns; with fewer, nothing is
        // read.
        if (table.columnModel.columnCount <= 6) return
        COL_KEYS.forEach { (mi, key) ->
            local.uiInt(key)?.let { w ->
                val col = table.columnModel.getColumn(mi)
                col.preferredWidth = w
                // Setting both the preferred and the current width makes the stored width take
                // effect at once, before doLayout.
                col.width = w
            }
        }
        table.doLayout()
    }

    // Persist the current column widths into the local settings.
    private fun saveColumnWidths() {
        // The same column-count rule as applyColumnWidths, so saving and loading cover the same
        // columns.
        if (applyingSizes || table.columnModel.columnCount <= 6) return
        COL_KEYS.forEach { (mi, key) -> local.setUiInt(key, table.columnModel.getColumn(mi).width) }
    }

    // ---- data ----

    /** Rereads the refs and statuses in the background, then reloads. */
    fun refresh() {
        val svc = service ?: run { reload(); return }
        ApplicationManager.getApplication().executeOnPooledThread {
            svc.rereadRefs(listOf(repo))
            svc.refreshStatuses { if (!disposed) reload() }
        }
    }

    /** git fetch first, then reload. */
    private fun refreshWithFetch() {
        val svc = service ?: run { reload(); return }
        svc.fetchAsync(listOf(repo)) { if (!disposed) reload() }
    }

    private fun reload() {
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
        // The list is a snapshot; the background load must not read the set while the UI thread
        // changes it.
        val sel = selectedBranches.toList()
        // knownBranches = local names, remote names and remote names without the remote prefix.
        val knownBranches = buildSet {
            repo.branches.localBranches.forEach { add(it.name) }
            // substringAfter cuts at the first slash: "origin/feature/x" also adds "feature/x".
            repo.branches.remoteBranches.forEach { add(it.name); add(it.name.substringAfter('/')) }
        }
        val localNameSet = repo.branches.localBranches.map { it.name }.toSet()
        // A detached HEAD has no current branch, so the literal "HEAD" is used.
        val current = repo.currentBranch?.name ?: "HEAD"
        // Only the detail view is cleared here.
        clearDetail()
        val settings = OkoGitSettings.instance
        val limit = settings.graphCommitLimit
        val includeBase = settings.graphIncludeBaseBranches
        ApplicationManager.getApplication().executeOnPooledThread {
            loadCommits(all, sel, includeBase, current, limit, knownBranches, localNameSet)
        }
    }

    private fun reloadGitFlow() {
        ApplicationManager.getApplication().executeOnPooledThread {
            val config = GitFlow.readConfig(repo)
            if (config != null && !config.persisted) GitFlow.persistConfig(repo, config)
            val master = GitFlow.detectMaster(repo)
            val current = repo.currentBranch?.name
            // Resolve the branch existence and compute develop-behind in the background.
            val devLocal = config != null && GitFlow.localBranchExists(repo, config.develop)
            val devRemote = config != null && GitFlow.remoteBranchExists(repo, config.develop)
            val masterRef = when {
                config == null -> null
                // When the master branch exists on the remote, it is compared through the
                // "origin/" ref rather than the local one.
                GitFlow.remoteBranchExists(repo, config.master) -> "origin/" + config.master
                else -> config.master
            }
            // This counts commits reachable from master but not from develop; develop is behind
            // when the count is above zero. Output that is not a number counts as not behind.
            val devBehind = config != null && devLocal && masterRef != null &&
                GitCli.git(repo.root.path, arrayOf("rev-list", "--count", "${config.develop}..$masterRef"), 10_000)
                    .stdout.trim().toIntOrNull()?.let { it > 0 } == true
            // The results are handed back to the UI thread, and they are dropped if the panel was
            // disposed in the meantime.
            ApplicationManager.getApplication().invokeLater {
                if (disposed) return@invokeLater
                rebuildGitFlow(config, master, current, devLocal, devRemote, devBehind)
            }
        }
    }
}
