// Stand-in for the IDE's Git plug-in API (not its code): one Git working tree, whose branch, HEAD,
// branches and remotes are read from the real `git`; update() re-reads them and tells the bus.
package git4idea.repo

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import git4idea.GitLocalBranch
import git4idea.GitRemoteBranch
import java.io.File
import java.util.concurrent.TimeUnit

class GitRepository internal constructor(val project: Project, val root: VirtualFile) {
    @Volatile var currentBranch: GitLocalBranch? = null; private set
    @Volatile var currentRevision: String? = null; private set
    @Volatile var branches = GitBranchesCollection(emptyList(), emptyList()); private set
    @Volatile var remotes: Collection<GitRemote> = emptyList(); private set

    @Volatile private var seen = ""

    init { read(); seen = refsState(); WATCHED.add(this) }

    /** Re-reads the state from git, then publishes [GIT_REPO_CHANGE] on the project's bus. */
    fun update() {
        seen = refsState()
        read()
        if (!project.isDisposed) project.messageBus.syncPublisher(GIT_REPO_CHANGE).repositoryChanged(this)
    }

    @Synchronized private fun read() {
        val dir = root.path
        currentRevision = runGit(dir, "rev-parse", "--verify", "--quiet", "HEAD").okOut()?.trim()?.ifEmpty { null }
        currentBranch = runGit(dir, "symbolic-ref", "--quiet", "HEAD").okOut()?.trim()
            ?.takeIf { it.startsWith("refs/heads/") }?.let { GitLocalBranch(it.removePrefix("refs/heads/")) }
        val refs = runGit(dir, "for-each-ref", "--format=%(refname)", "refs/heads", "refs/remotes").okOut().orEmpty().lines().filter { it.isNotBlank() }
        branches = GitBranchesCollection(
            refs.filter { it.startsWith("refs/heads/") }.map { GitLocalBranch(it.removePrefix("refs/heads/")) },
            refs.filter { it.startsWith("refs/remotes/") && !it.endsWith("/HEAD") }.map { GitRemoteBranch(it.removePrefix("refs/remotes/")) })
        val urls = LinkedHashMap<String, MutableList<String>>()
        runGit(dir, "remote").okOut().orEmpty().lines().filter { it.isNotBlank() }.forEach { urls[it.trim()] = mutableListOf() }
        for (line in runGit(dir, "remote", "-v").okOut().orEmpty().lines()) {
            val p = line.split(Regex("\\s+"))
            if (p.size >= 2) urls[p[0]]?.let { if (p[1] !in it) it += p[1] }
        }
        remotes = urls.map { (name, u) -> GitRemote(name, u) }
    }

    override fun toString() = "GitRepository(${root.path})"

    /** HEAD, packed-refs and the loose refs as files hold them (what the IDE's watcher of .git sees). */
    private fun refsState(): String = runCatching {
        val dotGit = File(root.path, ".git")
        val gitDir = if (dotGit.isFile) File(dotGit.readText().trim().removePrefix("gitdir:").trim()).let { if (it.isAbsolute) it else File(root.path, it.path) } else dotGit
        val common = File(gitDir, "commondir").takeIf { it.isFile }?.let { File(gitDir, it.readText().trim()) } ?: gitDir
        File(gitDir, "HEAD").readText() + File(common, "packed-refs").let { "${it.lastModified()}/${it.length()}" } +
            File(common, "refs").walk().filter { it.isFile }.sortedBy { it.path }.joinToString { it.path + "=" + it.readText() }
    }.getOrDefault("")

    companion object {
        /** Like the IDE's file watcher: a change of HEAD or refs made outside (git on a terminal, a script) re-reads the repository. */
        private val WATCHED = java.util.concurrent.CopyOnWriteArrayList<GitRepository>()
        init {
            java.util.concurrent.Executors.newSingleThreadScheduledExecutor { r -> Thread(r, "git-refs-watcher").apply { isDaemon = true } }
                .scheduleWithFixedDelay({
                    WATCHED.removeIf { it.project.isDisposed }
                    WATCHED.forEach { r -> runCatching { if (r.refsState() != r.seen) r.update() } }
                }, 1, 1, TimeUnit.SECONDS)
        }

        @JvmField val GIT_REPO_CHANGE: Topic<GitRepositoryChangeListener> =
            Topic.create("GitRepository change", GitRepositoryChangeListener::class.java)
    }
}

/** Exit code and output (stdout, or stdout+stderr when [merge]) of one git run. */
internal class GitOut(val exitCode: Int, val output: String) {
    fun okOut(): String? = output.takeIf { exitCode == 0 }
}

internal fun runGit(dir: String, vararg args: String, merge: Boolean = false, timeoutSec: Long = 120): GitOut = try {
    val pb = ProcessBuilder(listOf("git", *args)).directory(File(dir))
    pb.environment()["GIT_TERMINAL_PROMPT"] = "0"
    if (merge) pb.redirectErrorStream(true) else pb.redirectError(ProcessBuilder.Redirect.DISCARD)
    val p = pb.start()
    p.outputStream.close()
    val out = p.inputStream.bufferedReader().readText()
    if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) { p.destroyForcibly(); GitOut(-1, out + "\n(timeout)") }
    else GitOut(p.exitValue(), out)
} catch (e: Exception) { GitOut(-1, e.message ?: e.toString()) }
