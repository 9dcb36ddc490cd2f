// Stand-in for the IDE's Git plug-in API (not its code): told after a repository re-read its state.
package git4idea.repo

fun interface GitRepositoryChangeListener {
    fun repositoryChanged(repository: GitRepository)
}
