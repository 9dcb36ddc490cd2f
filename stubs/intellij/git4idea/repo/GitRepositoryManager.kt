// Stand-in for the IDE's Git plug-in API (not its code): the project's Git repositories, one per
// VCS directory mapping whose folder holds a `.git` entry; one GitRepository object per root.
package git4idea.repo

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.dvcs.repo.VcsRepositoryMappingListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.ProjectLevelVcsManager
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.vcs.git.repo.GitRepositoriesHolder
import java.io.File
import java.util.concurrent.ConcurrentHashMap

class GitRepositoryManager(private val project: Project) {
    private val byRoot = ConcurrentHashMap<String, GitRepository>()
    @Volatile private var lastRoots: List<String>? = null

    init {
        project.messageBus.connect(project).subscribe(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED,
            VcsRepositoryMappingListener { rescan() })
    }

    /** The mapped Git roots, sorted by path; a root whose `.git` is gone drops out. */
    val repositories: List<GitRepository>
        get() = roots().map { path -> byRoot.computeIfAbsent(path) { GitRepository(project, VirtualFile(it)) } }

    fun getRepositoryForRootQuick(root: VirtualFile?): GitRepository? {
        val path = root?.let { norm(it.path) } ?: return null
        return repositories.firstOrNull { it.root.path == path }
    }

    private fun roots(): List<String> {
        val base = project.basePath
        return ProjectLevelVcsManager.getInstance(project).directoryMappingsDoNotUse
            .filter { it.vcs == "Git" }
            .mapNotNull { m -> (if (m.directory.isBlank()) base else m.directory)?.let { norm(it) } }
            .filter { File(it, ".git").exists() }
            .distinct().sorted()
    }

    /** Re-evaluates the repository set; tells [GitRepositoriesHolder] when it changed. */
    internal fun rescan() {
        val now = roots()
        val before = lastRoots
        lastRoots = now
        if (before != null && before != now) GitRepositoriesHolder.getInstance(project).changed()
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): GitRepositoryManager = project.getService(GitRepositoryManager::class.java)
        internal fun norm(path: String) = File(path).absoluteFile.normalize().path.replace('\\', '/')
    }
}
