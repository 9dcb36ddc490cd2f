/*
 * Appends a Git status suffix to project-view nodes that are repository roots. `decorate` returns
 * early for non-directories, folders that are not repo roots, ignored paths or a missing service.
 * Otherwise it uses the cached status for the path, or falls back to a quick status. It then adds
 * a role marker and status dot, the branch label in the status colour, and, when an upstream
 * exists, either a synced check or ahead/behind counts.
 */
package com.torlavan.okogit.projectview

import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ui.SimpleTextAttributes
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.settings.OkoGitProjectSettings
import com.torlavan.okogit.toolwindow.RepoStatusUi

import git4idea.repo.GitRepositoryManager

/**
 * Decora en la vista de proyecto los directorios raíz de repo con el indicador de estado
 * definido en RepoStatusUi (rama, ahead/behind).
 */
class RepoBranchNodeDecorator : ProjectViewNodeDecorator {
    /**
     * These attributes are built on every call, even when an early return below leaves them
     * unused.
     */
    override fun decorate(node: ProjectViewNode<*>, data: PresentationData) {
        val syncedAttr   = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.synced)
        val aheadAttr    = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.ahead)
        val behindAttr   = SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.behind)

        val project = node.project ?: return
        val vf = node.virtualFile ?: return
        if (!vf.isDirectory) return
        // Only folders that are themselves repository roots pass this check; subfolders inside a
        // repo return here.
        val repo = GitRepositoryManager.getInstance(project).getRepositoryForRootQuick(vf) ?: return
        val settings = OkoGitProjectSettings.getInstance(project)
        val path = vf.path
        if (settings.isIgnored(path)) return                  // ignorado: sin indicador

        val service = project.getService(OkoGitRepoService::class.java) ?: return
        val status = service.cachedStatus(path) ?: service.quickStatus(repo)
        val baseName = data.presentableText ?: node.name ?: return
        // Once coloredText has fragments it is what the node shows, so the plain name is added
        // first to keep it in front of the suffix.
        if (data.coloredText.isEmpty()) data.addText(baseName, SimpleTextAttributes.REGULAR_ATTRIBUTES)

        // Jerarquía: marca de rol según RepoStatusUi.roleCaret.
        val rel = settings.relativize(path)
        // An empty relative path marks the base repo itself; a null one means the path is outside
        // the settings base, so it is neither leader nor child.
        val isSuper = rel == ""
        val isLeader = rel != null && rel.isNotEmpty() && settings.isLeader(rel)
        // A repo counts as a child when its leader is itself marked as a leader; isLeader and
        // isChild can both be true.
        val isChild = rel != null && settings.leaderOf(rel)?.let { settings.isLeader(it) } == true
        val caret = RepoStatusUi.roleCaret(isSuper, isLeader, isChild)
        // With no role marker the dot stands alone; otherwise the marker and dot are joined by a
        // space.
        val head = if (caret.isEmpty()) RepoStatusUi.dot(status) else "$caret ${RepoStatusUi.dot(status)}"

        data.addText("  $head  ⎇ ${status.label}", SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, RepoStatusUi.color(status)))

        if (status.hasUpstream) {
            // A synced repo shows only the check; otherwise each nonzero count adds its own
            // fragment, e.g. ahead 2 and behind 0 gives "  ↑2" alone.
            if (status.synced) data.addText("  ✓", syncedAttr)
            else {
                if (status.ahead > 0) data.addText("  ↑${status.ahead}", aheadAttr)
                if (status.behind > 0) data.addText("  ↓${status.behind}", behindAttr)
            }
        }
    }
}
