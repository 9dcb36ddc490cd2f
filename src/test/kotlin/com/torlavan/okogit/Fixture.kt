package com.torlavan.okogit

import com.intellij.host.HOST_FRAME
import com.intellij.host.openHostWindow
import com.intellij.openapi.project.Project
import com.torlavan.okogit.services.OkoGitRepoService
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryManager
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.test.assertEquals

/**
 * A superproject with two submodules (libs/a, libs/b), each repo with a bare "origin" on this
 * machine and branches main/develop, plus a second clone of the superproject ("teammate").
 */
class Fixture {
    val tmp: File = Files.createTempDirectory("okogit").toFile()
    val origins = File(tmp, "origin")
    val work = File(tmp, "work/super")
    /** The project, opened by the host as the README's start does (a window under Xvfb). */
    val project: Project by lazy { Ui.edt { openHostWindow(work.path) } }
    val frame: JFrame get() = project.getUserData(HOST_FRAME)!!

    init {
        System.setProperty("okogit.config.dir", File(tmp, "config").path)
        for (name in listOf("a", "b", "super")) {
            git(tmp, "init", "-q", "--bare", "-b", "main", File(origins, "$name.git").path)
            val seed = File(tmp, "seed-$name")
            git(tmp, "clone", "-q", File(origins, "$name.git").path, seed.path)
            File(seed, "README.md").writeText("$name\n")
            git(seed, "add", "."); git(seed, "commit", "-q", "-m", "init $name")
            git(seed, "push", "-q", "origin", "main")
            if (name != "super") { git(seed, "branch", "develop"); git(seed, "push", "-q", "origin", "develop") }
        }
        git(tmp, "clone", "-q", File(origins, "super.git").path, work.path)
        for (name in listOf("a", "b")) git(work, "submodule", "add", "-q", "-b", "main", File(origins, "$name.git").path, "libs/$name")
        git(work, "commit", "-q", "-m", "submodules"); git(work, "push", "-q", "origin", "main")
    }

    fun service(): OkoGitRepoService = project.getService(OkoGitRepoService::class.java)

    fun repo(rel: String): GitRepository = GitRepositoryManager.getInstance(project).repositories
        .first { it.root.path == File(work, rel).path.trimEnd('/') }

    /** A second clone of the superproject, with its submodules, as the other teammate. */
    fun teammate(): File = File(tmp, "mate").also {
        git(tmp, "clone", "-q", "--recurse-submodules", File(origins, "super.git").path, it.path)
    }

    fun close() { Ui.edt { frame.dispose(); project.close() }; tmp.deleteRecursively() }

    companion object {
        fun git(dir: File, vararg args: String): String {
            val p = ProcessBuilder(listOf("git") + args).directory(dir).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            assertEquals(0, p.waitFor(), "git ${args.joinToString(" ")}: $out")
            return out.trim()
        }

        /** Waits until the event queue has run everything posted before this call. */
        fun flushEdt() = SwingUtilities.invokeAndWait {}

        /** Runs [start] with a callback and waits for it (up to 60 s). */
        fun await(start: (() -> Unit) -> Unit) {
            val latch = CountDownLatch(1)
            start { latch.countDown() }
            check(latch.await(60, TimeUnit.SECONDS)) { "timed out" }
            flushEdt()
        }
    }
}
