// Stand-in for the IntelliJ Platform API (not the IDE's code): waits for the first scan of the
// project's Git repositories and emits on [updates] whenever their set changes afterwards.
package com.intellij.vcs.git.repo

import com.intellij.openapi.project.Project
import git4idea.repo.GitRepositoryManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class GitRepositoriesHolder(private val project: Project, cs: CoroutineScope) {
    private val initialized = CompletableDeferred<Unit>()
    private val _updates = MutableSharedFlow<Unit>(extraBufferCapacity = 64)
    val updates: SharedFlow<Unit> get() = _updates

    init {
        cs.launch(Dispatchers.IO) {
            try { GitRepositoryManager.getInstance(project).run { repositories; rescan() } }
            finally { initialized.complete(Unit) }
        }
    }

    suspend fun awaitInitialization() = initialized.await()

    internal fun changed() { _updates.tryEmit(Unit) }

    companion object {
        @JvmStatic fun getInstance(project: Project): GitRepositoriesHolder = project.getService(GitRepositoriesHolder::class.java)
    }
}
