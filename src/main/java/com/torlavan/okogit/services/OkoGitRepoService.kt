package com.torlavan.okogit.services

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.ide.projectView.ProjectView
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vcs.VcsConfiguration
import com.intellij.openapi.vcs.VcsDirectoryMapping
import com.intellij.openapi.vcs.roots.VcsRootDetector
import com.intellij.openapi.vcs.roots.VcsRootScanner
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.vcs.git.repo.GitRepositoriesHolder
import com.torlavan.okogit.git.OkoGitConfigSync
import com.torlavan.okogit.git.RepoHierarchy
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.util.GitCli
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryChangeListener
import git4idea.repo.GitRepositoryManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Per-repository ahead/behind + "remota faltante" cache. Statuses must be computed off the EDT
 * (they run git), then render from the cache. Refresh is explicit or on repo change events.
 */
@Service(Service.Level.PROJECT)
class OkoGitRepoService(private val project: Project, private val cs: CoroutineScope) {

    /**
     * Keys are repo.root.path exactly as the repository reports it, with no normalization.
     */
    private val statuses = ConcurrentHashMap<String, RepoStatus>() // root path -> status
    private val staleRoots = ConcurrentHashMap.newKeySet<String>() // roots whose last fetch failed

    /** Subscribers notified on the EDT when the repo set / hierarchy changes (rebuild the tree). */
    private val reposChangedListeners = CopyOnWriteArrayList<() -> Unit>()
    fun addReposChangedListener(parent: Disposable, listener: () -> Unit) {
        reposChangedListeners.add(listener)
        // The listener is removed when parent is disposed, so the list does not outlive its
        // subscribers.
        Disposer.register(parent, Disposable { reposChangedListeners.remove(listener) })
    }
    /** Public entry to signal a change from panel actions (grouping/ordering/forget). */
    fun notifyReposChanged() { refreshAsync(); fireReposChanged() }
    private fun fireReposChanged() {
        // Listeners always run on the EDT, and not at all once the project is disposed.
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            for (l in reposChangedListeners) l()
        }
    }

    init {
        val bus = project.messageBus.connect()
        bus.subscribe(GitRepository.GIT_REPO_CHANGE, GitRepositoryChangeListener { refreshAsync() })
        // VCS directory mappings changed (IDE registered a new git root after a scan) -> rebuild
        // the module list live, no need to reopen the tool window.
        bus.subscribe(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED,
            VcsRepositoryMappingListener { notifyReposChanged() })

        // These calls only queue their work; the EDT tasks from pruneStaleRoots,
        // enforceIdeIgnoredRoots and notifyReposChanged run later, in the order they were queued.
        cs.launch {
            val holder = GitRepositoriesHolder.getInstance(project)
            holder.awaitInitialization()
            pruneStaleRoots()          // drop orphaned mappings (dir removed) before anything else
            enforceIdeIgnoredRoots()   // strip marked submodules from IDE VCS roots (live UI)
            notifyReposChanged()       // repos are now discovered -> render the module/super nodes
            fetchAllAsync()            // first pass on open = fetch + compute (fills statuses)
            // Repos added/removed after this point (cloned/moved in) rebuild the module list.
            holder.updates.collect { notifyReposChanged() }
        }
    }

    /**
     * Re-read refs of [repos] from disk into the IDE Git plugin. A plain `git fetch` updates
     * remote-tracking refs on disk but the IDE's Git UI caches them in memory, so calling update()
     * per repo makes the IDE re-read them.
     */
    fun rereadRefs(repos: List<GitRepository>) {
        // `return` leaves rereadRefs completely once the project is disposed. runCatching keeps a
        // single failing update() from stopping the remaining repos.
        repos.forEach { if (project.isDisposed) return; runCatching { it.update() } }
    }

    /**
     * Ask the IDE to (re)scan for VCS roots under the project, tying into its native VCS-root
     * detection, then re-apply the IDE-ignored roots and register newly detected roots.
     * Fire-and-forget: the scan may finish after control returns.
     */
    fun rescanRoots() {
        val base = project.basePath ?: return
        // refresh(true, true) runs asynchronously and recursively, and the scan steps in the
        // callback only run after it finishes.
        LocalFileSystem.getInstance().refreshAndFindFileByPath(base)?.refresh(true, true) {
            if (project.isDisposed) return@refresh
            VcsRootScanner.getInstance(project).scheduleScan()
            enforceIdeIgnoredRoots()
            registerDetectedRoots()   // add mappings for git dirs the detector finds
        }
    }

    /**
     * Register VCS directory mappings for every git root the IDE's VcsRootDetector finds that is NOT
     * already mapped, skipping paths the user chose to make IDE-ignored. Orphaned mappings are
     * pruned in the same pass.
     */
    private fun registerDetectedRoots() {
        ApplicationManager.getApplication().executeOnPooledThread {
            if (project.isDisposed) return@executeOnPooledThread
            val detector = project.getService(VcsRootDetector::class.java)
                ?: return@executeOnPooledThread
            val vcsManager = ProjectLevelVcsManager.getInstance(project)
            val ps = OkoGitProjectSettings.getInstance(project)
            val already = HashSet<String>()
            for (m in vcsManager.directoryMappingsDoNotUse) {
                // A blank directory stands for the project base, so the normalized base path
                // counts as already mapped.
                if (m.directory.isBlank()) { project.basePath?.let { already.add(FileUtil.toSystemIndependentName(it)) } }
                else already.add(FileUtil.toSystemIndependentName(m.directory))
            }
            val detected = detector.detect()   // worker/pooled thread: detection may be heavy/IO
                .mapNotNull { root -> root.path?.path?.let { p -> p to root.vcs?.name } }
                .filter { it.second != null }
                .map { FileUtil.toSystemIndependentName(it.first) to it.second!! }
                .filter { it.first !in already }
                .filterNot { ps.isIdeIgnored(it.first) }   // never re-add a repo the user made IDE-ignored
                .distinctBy { it.first }
            val newMappings = detected.map { VcsDirectoryMapping(it.first, it.second) }
            // On EDT, recompute from the CURRENT mappings so a concurrent "Registrar en IDE" click
            // (which also calls setDirectoryMappings) is not clobbered by a stale snapshot.
            ApplicationManager.getApplication().invokeLater {
                if (project.isDisposed) return@invokeLater
                val current = ArrayList(vcsManager.directoryMappingsDoNotUse)
                // Prune orphaned mappings (directory no longer exists) in the same pass.
                val stale = current.filter { isStaleMapping(it) }
                val mapped = current.map { FileUtil.toSystemIndependentName(it.directory) }.toHashSet()
                // The mappings may have changed since detection ran on the pooled thread, so
                // candidates are filtered again against the current list.
                val add = newMappings.filterNot { FileUtil.toSystemIndependentName(it.directory) in mapped }
                // When nothing changes, setDirectoryMappings is not called, so no mapping-update
                // event fires and no notification is shown.
                if (add.isEmpty() && stale.isEmpty()) return@invokeLater
                val updated = current.filterNot { it in stale } + add
                vcsManager.setDirectoryMappings(updated)   // fires VCS_REPOSITORY_MAPPING_UPDATED -> refresh
                val parts = StringBuilder()
                if (add.isNotEmpty()) parts.append("Registradas ${add.size} raíz(es) git nuevas:\n${add.joinToString("\n") { "• ${it.directory}" }}")
                if (stale.isNotEmpty()) {
                    if (parts.isNotEmpty()) parts.append("\n")
                    parts.append("Podadas ${stale.size} raíz(es) huérfanas (directorio inexistente):\n${stale.joinToString("\n") { "• ${it.directory}" }}")
                }
                if (parts.isNotEmpty()) notify(parts.toString())
            }
        }
    }

    /** A non-blank mapping whose target directory no longer exists on disk is an orphan. */
    private fun isStaleMapping(m: VcsDirectoryMapping): Boolean {
        if (m.directory.isBlank()) return false            // project base mapping is never stale
        return !File(m.directory).exists()
    }

    /**
     * Remove IDE VCS directory mappings that point to directories that no longer exist
     * (e.g. a repo that was deleted or moved out of the project tree). EDT-safe, idempotent.
     */
    fun pruneStaleRoots() {
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            val vcsManager = ProjectLevelVcsManager.getInstance(project)
            val before = vcsManager.directoryMappingsDoNotUse
            val kept = before.filterNot { isStaleMapping(it) }
            // filterNot only removes entries, so equal sizes mean no mapping was stale.
            if (kept.size == before.size) return@invokeLater
            vcsManager.setDirectoryMappings(kept)   // fires VCS_REPOSITORY_MAPPING_UPDATED -> refresh
            notify("Podadas ${before.size - kept.size} raíz(es) VCS huérfanas (directorio inexistente).")
        }
    }

    /**
     * Keep the IDE's VCS setup in sync with the module model:
     * - live-remove any VCS directory mapping that points to a module the user marked IDE-ignored,
     *   so its changes disappear from the commit and Local Changes right away (no reopen);
     * - add every IDE-ignored module to the IDE's ignored unregistered roots;
     * - remove [restored] modules (given back to the IDE) from that list again.
     * Runs on the EDT and is idempotent; the repos' `.git` dirs are untouched.
     */
    fun enforceIdeIgnoredRoots(restored: List<String> = emptyList()) {
        ApplicationManager.getApplication().invokeLater {
            if (project.isDisposed) return@invokeLater
            val ps = OkoGitProjectSettings.getInstance(project)
            val vcs = ProjectLevelVcsManager.getInstance(project)
            val vcsConfig = VcsConfiguration.getInstance(project)

            // Live-remove IDE-ignored modules from the VCS mappings (IDE-only forgetting).
            val mapped = vcs.directoryMappingsDoNotUse
            // The blank project-base mapping is never forgotten here.
            val forget = mapped.filter { it.directory.isNotBlank() && ps.isIdeIgnored(it.directory) }
            if (forget.isNotEmpty()) {
                vcs.setDirectoryMappings(mapped - forget.toSet())
                // The suffix is "" for exactly one root and "s" otherwise.
                notify("Desmapeada${if (forget.size == 1) "" else "s"} ${forget.size} raíz(es) que el IDE debe obviar:\n" +
                    "${forget.joinToString("\n") { "• ${it.directory}" }}\nSus cambios ya no aparecerán en el commit ni en Local Changes.")
            }

            // Trimming the trailing slash keeps "$base/$it" to a single separator. For example,
            // base "/p/" with "libs/a" gives "/p/libs/a". Without a basePath, the mappings above
            // are still removed, but the ignored-roots list is left untouched.
            val base = project.basePath?.let { FileUtil.toSystemIndependentName(it).trimEnd('/') } ?: return@invokeLater
            // Register IDE-ignored modules as ignored roots (idempotent).
            val ignored = ps.ideIgnoredRepos.filterIsInstance<String>().filter { it.isNotEmpty() }.map { "$base/$it" }
            if (ignored.isNotEmpty()) vcsConfig.addIgnoredUnregisteredRoots(ignored)
            // Restored modules (given back to the IDE): drop them from the ignored list so they
            // become visible IDE roots again.
            val unignore = restored.filter { it.isNotEmpty() }.map { "$base/$it" }
            if (unignore.isNotEmpty()) vcsConfig.removeFromIgnoredUnregisteredRoots(unignore)
        }
    }

    private fun notify(message: String) {
        NotificationGroupManager.getInstance().getNotificationGroup("OkoGit")
            .createNotification(message, NotificationType.INFORMATION).notify(project)
    }

    /** Full hierarchy INCLUDING hidden modules — for unhide / forget flows that need them. */
    fun orderedNodesRaw(): List<RepoHierarchy.Node> =
        RepoHierarchy.ordered(GitRepositoryManager.getInstance(project).repositories, project.basePath, grouping())

    /**
     * Live grouping view over the persisted settings, so promote/demote/order changes are
     * reflected on the next rebuild.
     */
    private fun grouping(): RepoHierarchy.Grouping {
        val ps = OkoGitProjectSettings.getInstance(project)
        return object : RepoHierarchy.Grouping {
            override fun isLeader(rel: String) = ps.isLeader(rel)
            override fun leaderOf(rel: String) = ps.leaderOf(rel)
            override fun orderOf(rel: String) = ps.orderOf(rel)
        }
    }

    /** True if [repo] is an explicitly promoted leader. */
    fun isLeader(repo: GitRepository): Boolean {
        val ps = OkoGitProjectSettings.getInstance(project)
        // A null relative path means the repo is outside the project. The empty relative path is
        // the base repo, which is never a leader.
        val rel = ps.relativize(repo.root.path) ?: return false
        return rel.isNotEmpty() && ps.isLeader(rel)
    }

    /**
     * Visible child repos grouped under explicit [leader]. This is not automatic nesting: only
     * children recorded in the settings for that leader are returned.
     */
    fun groupChildren(leader: GitRepository): List<GitRepository> {
        val ps = OkoGitProjectSettings.getInstance(project)
        // Same rule as isLeader: an outside repo or the base repo has no group.
        val leaderRel = ps.relativize(leader.root.path)?.takeIf { it.isNotEmpty() } ?: return emptyList()
        val childRels = ps.childrenOf(leaderRel).toSet()
        if (childRels.isEmpty()) return emptyList()
        // The children come back in panel order, and hidden modules are excluded because
        // repositories() filters them out.
        return repositories().filter { ps.relativize(it.root.path) in childRels }
    }

    /** Ordered module nodes, with hidden modules excluded so they vanish from the tree/statuses. */
    fun orderedNodes(): List<RepoHierarchy.Node> {
        val ps = OkoGitProjectSettings.getInstance(project)
        return orderedNodesRaw().filterNot { ps.isIgnored(it.repo.root.path) }
    }

    /** Visible modules in panel order (the single source of truth for the tree and the sync). */
    fun repositories(): List<GitRepository> = orderedNodes().map { it.repo }

    /** Cached label (cheap, no git exec) — safe to call on the EDT for tree rendering. */
    fun cachedLabel(rootPath: String): String? {
        val s = statuses[rootPath] ?: return null
        return s.label
    }

    /** Cheap status from the IDE's in-memory repo model — no git exec, safe on the EDT. */
    fun quickStatus(repo: GitRepository): RepoStatus =
        RepoStatus(quickLabel(repo), detached = repo.currentBranch == null)

    /**
     * Examples are "main", then "#a1b2c3d" when there is no branch, then "detached" when there is
     * no revision either.
     */
    fun quickLabel(repo: GitRepository): String =
        repo.currentBranch?.name ?: repo.currentRevision?.take(7)?.let { "#$it" } ?: "detached"

    /** Cached full status (ahead/behind/detached) — no git exec. Null if not yet computed. */
    fun cachedStatus(rootPath: String): RepoStatus? = statuses[rootPath]

    /** Recompute ahead/behind for all repos off the EDT, then repaint. */
    fun refreshAsync() {
        refreshStatuses()
    }

    /**
     * Fetch an explicit module set in parallel, re-read IDE refs, then refresh status.
     * "Quemada por remota faltante" marks a failed fetch only for repos with remotes; local-only
     * repos legitimately cannot fetch and must fall back to the normal detached/tag identity.
     */
    fun fetchAsync(repos: List<GitRepository>, onDone: (() -> Unit)? = null) {
        // With fetching disabled, nothing touches the network and the stale markers are left
        // unchanged.
        if (!OkoGitSettings.getInstance().fetchOnRefresh) {
            ApplicationManager.getApplication().executeOnPooledThread {
                rereadRefs(repos)
                fireReposChanged()
                refreshStatuses(onDone)
            }
            return
        }
        cs.launch {
            repos.map { repo -> async(Dispatchers.IO) {
                val hasRemote = repo.remotes.isNotEmpty()
                // An exception thrown by the git call is treated the same as a non-zero exit,
                // meaning not fetched.
                val fetched = runCatching { GitCli.git(repo.root.path, "fetch", "--prune", timeoutMs = 60_000).exitCode == 0 }.getOrDefault(false)
                // A repo with no remote counts as a success, so it never stays marked stale. A
                // failed fetch marks the root stale only when the repo has remotes.
                markRemoteContact(repo.root.path, fetched || !hasRemote, markFailure = hasRemote); rereadRefs(listOf(repo))
            } }.awaitAll()
            // This runs only after every fetch has finished, so the statuses see all refreshed
            // refs.
            fireReposChanged(); refreshStatuses(onDone)
        }
    }
    fun fetchAllAsync(onDone: (() -> Unit)? = null) = fetchAsync(repositories(), onDone)

    /** A fetch marks the root stale on failure (when [markFailure]) and clears the marker on
     * success. refreshStatuses never contacts a remote or touches this set. */
    fun markRemoteContact(rootPath: String, success: Boolean, markFailure: Boolean = false) {
        // A failure with markFailure set to false leaves any existing marker in place.
        if (success) staleRoots.remove(rootPath) else if (markFailure) staleRoots.add(rootPath)
    }

    /** Recompute and repaint ONLY — no network. */
    fun refreshStatuses(onDone: (() -> Unit)? = null) {
        ApplicationManager.getApplication().executeOnPooledThread {
            // statuses is written here on a pooled thread while the EDT reads it through
            // cachedLabel and cachedStatus, which is why a ConcurrentHashMap is used.
            repositories().forEach { statuses[it.root.path] = computeStatus(it) }
            ApplicationManager.getApplication().invokeLater {
                if (!project.isDisposed) {
                    ProjectView.getInstance(project).refresh()
                    onDone?.invoke()   // EDT: safe to touch the panel state (e.g. the fetch flag)
                }
            }
        }
    }

    // ---- pure git helpers (worker thread) -------------------------------------------------

    /** Full status of [repo]; runs git, so never on the EDT. */
    fun status(repo: GitRepository): RepoStatus = computeStatus(repo)

    private fun computeStatus(repo: GitRepository): RepoStatus {
        val branch = repo.currentBranch
        if (branch == null) {
            // Detached: labelled by its exact tag or short hash. It counts as synced when it is a
            // submodule pinned by the super-repo at a commit known to a remote.
            val tagOut = GitCli.git(repo.root.path, "describe", "--tags", "--exact-match", timeoutMs = 10_000)
            // A non-zero exit means HEAD is not exactly on a tag, so the label falls back to the
            // short hash.
            val tag = if (tagOut.exitCode == 0) tagOut.stdout.trim() else ""
            val synced = isPinnedSubmodule(repo.root.path)   // super-repo pointer + reachable remote
            val label = when {
                tag.isNotEmpty() -> "⚑ $tag"
                else -> repo.currentRevision?.take(7)?.let { "#$it" } ?: "detached"
            }
            return RepoStatus(label, detached = true, pinned = synced)
        }
        // The stale flag is only carried on results that have remote tracking. The result without
        // tracking at the bottom never reports stale.
        val stale = staleRoots.contains(repo.root.path)
        // Prefer the configured upstream; otherwise compare against the same-named branch on the
        // first remote that has it.
        val configured = countAgainst(repo, "@{upstream}")
        // The pair is (behind, ahead). Here ahead is second and behind is first, as in the named
        // form below.
        if (configured != null) return RepoStatus(branch.name, configured.second, configured.first, hasUpstream = true, staleRemote = stale)
        // The remotes are tried in repo.remotes order, and the first one that has a same-named
        // branch wins.
        val candidates = repo.remotes.map { "${it.name}/${branch.name}" }
        val remoteRef = candidates.firstOrNull { remoteBranchExists(repo, it) }
        val counts = remoteRef?.let { countAgainst(repo, it) }
        return if (counts != null) RepoStatus(branch.name, ahead = counts.second, behind = counts.first, hasUpstream = true, staleRemote = stale)
        else RepoStatus(branch.name, hasUpstream = false)
    }

    /**
     * A detached submodule counts as "al día" when the super-repo's recorded pointer matches its
     * HEAD AND that commit is contained in some remote branch or pointed at by a tag.
     */
    private fun isPinnedSubmodule(path: String): Boolean {
        val head = GitCli.git(path, "rev-parse", "HEAD", timeoutMs = 10_000).stdout.trim()
        // A failed rev-parse leaves stdout empty, and that case is treated as not pinned.
        if (head.isEmpty()) return false
        val superOut = GitCli.git(path, "rev-parse", "--show-superproject-working-tree", timeoutMs = 10_000)
        // The output is empty when the repo is not a submodule, and that case returns false.
        val superRoot = superOut.stdout.trim().trimEnd('/')
        if (superOut.exitCode != 0 || superRoot.isEmpty()) return false
        // For example, path "/p/libs/a" with superRoot "/p" gives rel "libs/a". Then `HEAD:libs/a`
        // resolves to the commit the super-repo's HEAD records for that submodule.
        val rel = FileUtil.toSystemIndependentName(path).trimEnd('/')
            .removePrefix(FileUtil.toSystemIndependentName(superRoot) + "/")
        val recorded = GitCli.git(superRoot, "rev-parse", "HEAD:$rel", timeoutMs = 10_000)
            .stdout.trim()
        // This compares against the super-repo's committed pointer, not its index, so a staged but
        // uncommitted pointer change does not count.
        if (recorded != head) return false
        // Pushed where? Any remote branch containing the commit, else a tag pointing at it.
        val listed = GitCli.git(path, "branch", "-r", "--contains", head, timeoutMs = 30_000).stdout
        // The tag lookup only runs when no remote-tracking branch contains the commit.
        return listed.isNotBlank() || GitCli.git(path, "tag", "--points-at", head, timeoutMs = 15_000).stdout.isNotBlank()
    }

    /** Returns (behind, ahead) vs [ref] (the three-dot count against that ref), or null if invalid.
     * The super-repo excludes nested submodule repos so its ahead matches what it commits. */
    private fun countAgainst(repo: GitRepository, ref: String): Pair<Int, Int>? {
        val args = mutableListOf("rev-list", "--left-right", "--count", "$ref...HEAD")
        if (isSuperRepo(repo)) {
            // "--" ends the revision list, so the entries that follow are taken as pathspecs. Only
            // commits touching matching paths are counted.
            args += "--"; args += OkoGitConfigSync.EXCLUDE_PATHSPECS
        }
        val out = GitCli.git(repo.root.path, *args.toTypedArray(), timeoutMs = 10_000)
        if (out.exitCode != 0) return null
        // The output is "behind<whitespace>ahead", because the left side of `ref...HEAD` counts
        // commits only in ref. For example, "3\t5" gives behind 3 and ahead 5. A missing or
        // non-numeric field counts as 0.
        val p = out.stdout.trim().split(Regex("\\s+"))
        val behind = p.getOrNull(0)?.toIntOrNull() ?: 0
        val ahead = p.getOrNull(1)?.toIntOrNull() ?: 0
        return behind to ahead
    }

    private fun isSuperRepo(repo: GitRepository): Boolean {
        val base = project.basePath ?: return false
        // The comparison ignores separator style and trailing slashes.
        return FileUtil.toSystemIndependentName(repo.root.path).trimEnd('/') ==
            FileUtil.toSystemIndependentName(base).trimEnd('/')
    }

    /**
     * The full refs/remotes/ prefix keeps a local branch or tag with the same short name from
     * matching. --quiet leaves only the exit code to check.
     */
    private fun remoteBranchExists(repo: GitRepository, ref: String): Boolean =
        GitCli.git(repo.root.path, "rev-parse", "--verify", "--quiet", "refs/remotes/$ref", timeoutMs = 10_000).exitCode == 0
}
