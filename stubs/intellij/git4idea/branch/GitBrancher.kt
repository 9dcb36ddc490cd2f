// Stand-in for the IDE's Git plug-in API (not its code): branch operations run with the real
// `git` on a background thread over the given repositories, which are then re-read; failures are
// shown in a dialog and the callback runs on the event thread.
package git4idea.branch

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import git4idea.repo.GitRepository
import git4idea.repo.runGit
import javax.swing.JOptionPane

/**
 * Runs each operation as one git command per repository on a pooled thread, gathers the output of
 * failing repositories, re-reads every repository, then on the event thread shows the errors in a
 * dialog (or prints them when that fails) and runs the callback.
 */
class GitBrancher(private val project: Project) {
    fun checkout(reference: String, detach: Boolean, repositories: List<GitRepository>, callback: Runnable?) =
        run("Checkout $reference", repositories, callback) {
            if (detach) arrayOf("checkout", "--detach", reference) else arrayOf("checkout", reference)
        }

    fun checkoutNewBranchStartingFrom(newBranchName: String, startPoint: String, repositories: List<GitRepository>, callback: Runnable?) =
        run("Crear rama $newBranchName", repositories, callback) { arrayOf("checkout", "-b", newBranchName, startPoint) }

    fun renameBranch(currentName: String, newName: String, repositories: List<GitRepository>) =
        run("Renombrar $currentName", repositories, null) { arrayOf("branch", "-m", currentName, newName) }

    fun deleteBranch(branchName: String, repositories: List<GitRepository>) =
        run("Borrar $branchName", repositories, null) { arrayOf("branch", "-d", branchName) }

    /** [branchName] is "remote/branch"; runs `git push <remote> --delete <branch>`. */
    fun deleteRemoteBranch(branchName: String, repositories: List<GitRepository>) =
        run("Borrar $branchName", repositories, null) { repo ->
            val remote = repo.remotes.map { it.name }.filter { branchName.startsWith("$it/") }.maxByOrNull { it.length } ?: "origin"
            arrayOf("push", remote, "--delete", branchName.removePrefix("$remote/"))
        }

    private fun run(title: String, repos: List<GitRepository>, callback: Runnable?, args: (GitRepository) -> Array<String>) {
        val app = ApplicationManager.getApplication()
        app.executeOnPooledThread {
            val errors = StringBuilder()
            for (repo in repos) {
                val out = runGit(repo.root.path, *args(repo), merge = true, timeoutSec = 600)
                if (out.exitCode != 0) errors.append("${repo.root.name}: ${out.output.trim()}\n")
            }
            repos.forEach { runCatching { it.update() } }
            app.invokeLater {
                if (errors.isNotEmpty() && !project.isDisposed) runCatching {
                    JOptionPane.showMessageDialog(null, errors.toString().trim(), "$title: git falló", JOptionPane.ERROR_MESSAGE)
                }.onFailure { System.err.println("$title: git falló\n$errors") }
                callback?.run()
            }
        }
    }

    companion object {
        @JvmStatic fun getInstance(project: Project): GitBrancher = project.getService(GitBrancher::class.java)
    }
}
