package com.torlavan.okogit.toolwindow

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.tree.TreeUtil
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.util.GitCli
import git4idea.branch.GitBrancher
import git4idea.repo.GitRepository
import javax.swing.JLabel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel

class RepoHistoryPanel(
    private val project: Project,
    private val repo: GitRepository,
) : Disposable {

    private val service: OkoGitRepoService? = project.getService(OkoGitRepoService::class.java)

    private val repoHeader = JLabel()
    private val repoDetails = JLabel()

    private val refsRoot = DefaultMutableTreeNode(repo.root.name)
    private val refsModel = DefaultTreeModel(refsRoot)
    internal val refsTree = Tree(refsModel)

    @Volatile
    private var disposed = false

    /** Recarga la cabecera, los detalles del repositorio y el árbol de ramas y tags. */
    private fun reloadRefs() {
        // Cabecera con el estado del repositorio, en color.
        val svc = service
        val status = svc?.let { it.cachedStatus(repo.root.path) ?: it.quickStatus(repo) }
        if (status != null) {
            repoHeader.text = repo.root.name + RepoStatusUi.suffix(status)
            repoHeader.foreground = RepoStatusUi.headerColor(status)
        } else {
            repoHeader.text = repo.root.name
        }

        // Detalles: ruta absoluta + remoto origin (o el primero). Se conservan saltos de línea vía <br>.
        val path = repo.root.path
        val origin = repo.remotes.firstOrNull { it.name == "origin" } ?: repo.remotes.firstOrNull()
        // A missing remote and a remote without a URL both show "(sin remoto)".
        val remoteText = origin?.let { r -> r.firstUrl?.let { "${r.name}: $it" } ?: "(sin remoto)" } ?: "(sin remoto)"
        repoDetails.text = "<html>$path<br>$remoteText</html>"
        // The tooltip uses plain newlines, while the label needs <br> inside HTML.
        repoDetails.toolTipText = "$path\n$remoteText"

        // El resto en segundo plano, sin congelar la UI.
        val allBranchesStatus = OkoGitSettings.getInstance().allBranchesAheadBehind
        ApplicationManager.getApplication().executeOnPooledThread {
            val current = repo.currentBranch?.name
            val cached = svc?.let { it.cachedStatus(repo.root.path) ?: it.quickStatus(repo) }
            val remoteNames = repo.branches.remoteBranches.mapTo(HashSet()) { it.name }

            val localNodes: List<RefNode> = if (!allBranchesStatus) {
                // Sin conteos salvo la rama actual, que usa el estado del servicio.
                repo.branches.localBranches.map { it.name }.sorted().map { name ->
                    val isCur = name == current
                    if (isCur && cached != null && !cached.detached) {
                        RefNode(name, name, RefNode.Kind.LOCAL, true, cached.ahead, cached.behind, cached.hasUpstream, true)
                    } else {
                        RefNode(name, name, RefNode.Kind.LOCAL, isCur, tracksRemote = false)
                    }
                }
            } else {
                // Una sola llamada: upstream + ahead/behind de todas las ramas.
                val info = HashMap<String, Triple<Boolean, Int, Int>>() // name -> (hasUpstream, ahead, behind)
                val track = GitCli.git(
                    repo.root.path,
                    "for-each-ref", "--format=%(refname:short)%09%(upstream)%09%(upstream:track)", "refs/heads",
                    timeoutMs = 15_000,
                )
                // If for-each-ref fails, info stays empty and every non-current branch falls
                // through to the origin/<name> or no-remote case.
                if (track.exitCode == 0) {
                    track.stdout.lineSequence().forEach { ln ->
                        val f = ln.split('\t')
                        if (f.isEmpty() || f[0].isBlank()) return@forEach
                        val upstream = f.getOrElse(1) { "" }
                        // A "[gone]" track means the upstream ref was deleted. Such a branch
                        // counts as having no upstream and falls through to the origin/<name>
                        // comparison below.
                        val gone = f.getOrElse(2) { "" }.trim().removeSurrounding("[", "]") == "gone"
                        val tr = f.getOrElse(2) { "" }
                        // A track such as "[ahead 3, behind 1]" gives 3 and 1. A missing part
                        // counts as 0.
                        val ahead = Regex("ahead (\\d+)").find(tr)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                        val behind = Regex("behind (\\d+)").find(tr)?.groupValues?.getOrNull(1)?.toIntOrNull() ?: 0
                        info[f[0]] = Triple(upstream.isNotEmpty() && !gone, ahead, behind)
                    }
                }
                repo.branches.localBranches.map { it.name }.sorted().map { name ->
                    val isCur = name == current
                    val counts = when {
                        // The current branch always takes its counts from the service status, and
                        // the other sources are skipped for it. A detached status is skipped.
                        isCur && cached != null && !cached.detached -> Triple(cached.hasUpstream, cached.ahead, cached.behind)
                        info[name]?.first == true -> info[name]!!
                        remoteNames.contains("origin/$name") -> countAgainstRemote("origin/$name", name)
                        else -> Triple(false, 0, 0) // sin remoto
                    }
                    RefNode(name, name, RefNode.Kind.LOCAL, isCur, counts.second, counts.third, counts.first, true)
                }
            }

            // The display drops the first path segment, so "origin/feature/x" shows as
            // "feature/x". A REMOTE checkout uses that as the new local branch name.
            val remoteNodes = repo.branches.remoteBranches.map { it.name }.sorted()
                .map { RefNode(it, it.substringAfter('/'), RefNode.Kind.REMOTE, false) }

            val tags = if (OkoGitSettings.getInstance().reloadTags) {
                // A failed tag listing yields no tags instead of an error. Tags are sorted by
                // version, newest first.
                runCatching {
                    GitCli.git(repo.root.path, "tag", "--sort=-v:refname", timeoutMs = 15_000)
                        .stdout.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
                }.getOrDefault(emptyList()).map {
                    RefNode(it, it, RefNode.Kind.TAG, false)
                }
            } else emptyList()

            // The tree model is changed only on the EDT.
            ApplicationManager.getApplication().invokeLater {
                // This callback can run after dispose, and the tree must not be touched then.
                if (disposed) return@invokeLater
                rebuildRefsTree(localNodes, remoteNodes, tags)
            }
        }
    }

    /** Commits vs. `remoteRef` para una rama sin upstream (con "todas las ramas" activo). */
    private fun countAgainstRemote(remoteRef: String, branch: String): Triple<Boolean, Int, Int> {
        val out = GitCli.git(repo.root.path, "rev-list", "--left-right", "--count", "$remoteRef...$branch", timeoutMs = 10_000)
        if (out.exitCode != 0) return Triple(false, 0, 0)
        // rev-list --left-right --count prints "left right". Left counts commits only in remoteRef
        // (behind) and right counts commits only in branch (ahead), so "2\t5" gives behind 2 and
        // ahead 5.
        val p = out.stdout.trim().split(Regex("\\s+"))
        val behind = p.getOrNull(0)?.toIntOrNull() ?: 0
        val ahead = p.getOrNull(1)?.toIntOrNull() ?: 0
        // This reports true even though no upstream is configured, so the branch is shown as
        // tracking origin/<name>.
        return Triple(true, ahead, behind)
    }

    private fun rebuildRefsTree(locals: List<RefNode>, remotes: List<RefNode>, tags: List<RefNode>) {
        refsRoot.removeAllChildren()
        addCategory("Ramas locales", locals)
        addCategory("Ramas remotas", remotes)
        addCategory("Tags", tags)

        // Nodes were changed directly without model events, so a full reload is required before
        // expanding.
        refsModel.reload()
        TreeUtil.expandAll(refsTree)
    }

    private fun addCategory(title: String, nodes: List<RefNode>) {
        val cat = DefaultMutableTreeNode("$title (${nodes.size})")
        nodes.forEach { cat.add(DefaultMutableTreeNode(it)) }
        refsRoot.add(cat)
    }

    internal fun checkoutRef(ref: RefNode) {
        // Checking out the current ref does nothing.
        if (ref.current) return
        val brancher = GitBrancher.getInstance(project)
        val done = refreshCallback()
        when (ref.kind) {
            RefNode.Kind.LOCAL -> brancher.checkout(ref.checkoutName, false, listOf(repo), done)
            // Tags are checked out detached. Local branches are not.
            RefNode.Kind.TAG -> brancher.checkout(ref.checkoutName, true, listOf(repo), done)
            RefNode.Kind.REMOTE -> brancher.checkoutNewBranchStartingFrom(ref.checkoutName, ref.display, listOf(repo), done)
        }
    }

}
