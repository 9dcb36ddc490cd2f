/*
 * Exercises the superproject's Estado dashboard: its table of the super and its submodules with
 * branch, changes, ahead/behind and pointer columns, and the Push, Alinear punteros, Pull,
 * Enganchar a su rama and Sincronizar buttons. Each button is checked against git. The four tests
 * share one fixture and run in @Order, each starting from the repositories the previous one left.
 * The last test calls SubmoduleBranch.resolveBranch directly to check the order in which a
 * submodule's branch is chosen.
 */
package com.torlavan.okogit.estado

import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import com.torlavan.okogit.Ui
import com.torlavan.okogit.git.SubmoduleBranch
import com.torlavan.okogit.settings.OkoGitSettings
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JTable
import javax.swing.JTextArea
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class StatusDashboardTest {
    private val fx = Fixture()
    /**
     * Getters build a fresh File on each access, pointing at the submodule work trees inside the
     * superproject.
     */
    private val a get() = File(fx.work, "libs/a")
    private val b get() = File(fx.work, "libs/b")

    @AfterAll fun close() = fx.close()

    private fun until(what: String, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        // Unlike the other until helpers, an exception thrown by cond is not caught and ends the
        // test at once.
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: $what" }; Thread.sleep(100) }
    }
    /**
     * Starts at the Alinear punteros button and climbs parent containers until one holds a JTable;
     * that container is the Estado panel whose table and log the helpers read.
     */
    private val panel get() = Ui.all(fx.frame).filterIsInstance<AbstractButton>().first { it.text == "Alinear punteros" }
        .let { var c: java.awt.Container = it.parent; while (Ui.all(c).none { it is JTable }) c = c.parent; c }
    /** Rows of the Estado table as "Repo | Rama | Cambios | ↑/↓ | Puntero" (status dot dropped). */
    private fun rows(): List<String> = Ui.edt {
        // The table is the first JTable inside the panel; each cell is printed with toString and
        // the cells are joined with " | ".
        val t = Ui.all(panel).filterIsInstance<JTable>().first()
        (0 until t.rowCount).map { r -> (0 until t.columnCount).joinToString(" | ") { "${t.getValueAt(r, it)}" }.substringAfter(' ') }
    }
    /**
     * The first text area in the panel holds the log that the Enganchar and Sincronizar checks
     * read.
     */
    private fun log() = Ui.edt { Ui.all(panel).filterIsInstance<JTextArea>().first().text }
    private fun click(button: String) { Ui.click(panel, button) }
    private fun commit(dir: File, file: String) {
        File(dir, file).writeText(file); git(dir, "add", file); git(dir, "commit", "-q", "-m", "add $file")
    }

    @Test @Order(1)
    fun `the table shows branch, changes, ahead and behind and a moved pointer`() {
        Ui.tab(fx.frame, "Estado")
        // A new commit in a puts it 1 ahead of origin and away from the pointer the super records,
        // hence "↑1" and "⚠ desalineado" in row 1.
        commit(a, "x.txt")                                        // a ↑1, its pointer moves
        File(b, "scratch.txt").writeText("x")                     // b has one change
        // An okogit.xml written under .idea must not raise the super's change count.
        File(fx.work, ".idea").mkdirs(); File(fx.work, ".idea/okogit.xml").writeText("<x/>")  // config: not counted
        click("Refrescar")
        val expected = listOf(
            "super  (2) | main | ✎ 2 |  | —",
            "↳ a | main | ✓ | ↑1 | ⚠ desalineado",
            "↳ b | main | ✎ 1 |  | ✓",
        )
        // runCatching swallows the timeout so the assertEquals below reports the actual rows
        // instead of a bare timeout.
        runCatching { until("rows") { rows() == expected } }
        assertEquals(expected, rows())
    }

    @Test @Order(2)
    fun `Push, Alinear punteros and Pull change git as their buttons say`() {
        click("Push")
        // Row 1 is libs/a; once the push is done its ↑ marker goes away.
        until("pushed") { "↑" !in rows()[1] }
        assertEquals(git(a, "rev-parse", "HEAD"), git(a, "rev-parse", "origin/main"))
        // The commit message is changed only for this step, and finally restores it even when the
        // wait times out.
        val settings = OkoGitSettings.getInstance()
        settings.superSyncCommitMessage = "punteros"
        try {
            click("Alinear punteros")
            until("aligned") { "⚠" !in rows()[1] }
        } finally { settings.superSyncCommitMessage = "Sincronización de estado de superproyecto" }
        // The alignment commit carries the configured message and leaves no pending change for
        // libs/a in the super.
        assertEquals("punteros", git(fx.work, "log", "-1", "--format=%s"))
        assertEquals("", git(fx.work, "status", "--porcelain", "--", "libs/a"))
        // The other teammate pushes to b; Refrescar shows ↓1 and Pull brings it.
        val mate = fx.teammate()
        File(mate, "libs/b").let { git(it, "checkout", "-q", "main"); commit(it, "y.txt"); git(it, "push", "-q") }
        click("Refrescar")
        // Row 2 is libs/b, now 1 behind after Refrescar.
        until("behind") { "↓1" in rows()[2] }
        click("Pull")
        until("pulled") { "↓" !in rows()[2] }
        assertEquals("y.txt", File(b, "y.txt").readText())
    }

    @Test @Order(3)
    fun `Enganchar attaches a detached submodule but not a pinned one, Sincronizar publishes the pointer`() {
        // a is detached on a new commit that the super's pointer does not record.
        commit(a, "z.txt"); git(a, "checkout", "-q", "--detach")   // a: detached on a commit no one recorded
        // b is detached exactly on the commit the super records for libs/b (HEAD:libs/b), which
        // the program treats as pinned.
        git(b, "checkout", "-q", "--detach", git(fx.work, "rev-parse", "HEAD:libs/b"))   // b: pinned
        click("Refrescar")
        // Detached rows show "#" in the branch column instead of a branch name.
        until("detached") { rows()[1].startsWith("↳ a | #") && rows()[2].startsWith("↳ b | #") }
        click("Enganchar a su rama")
        until("attached") { rows()[1].startsWith("↳ a | main") }
        // Enganchar skips the pinned submodule and says so in the log, and b stays detached.
        assertTrue("se omiten 1 fijado(s): b" in log())
        assertTrue(rows()[2].startsWith("↳ b | #"))
        click("Sincronizar")
        // Only log text after "recurse-submodules" is searched, so an earlier "✓ ok" cannot
        // satisfy the wait.
        until("synced") { "✓ ok" in log().substringAfter("recurse-submodules", "") }
        // After Sincronizar the super and a both match origin/main.
        assertEquals(git(fx.work, "rev-parse", "HEAD"), git(fx.work, "rev-parse", "origin/main"))
        assertEquals(git(a, "rev-parse", "HEAD"), git(a, "rev-parse", "origin/main"))
    }

    @Test @Order(4)
    fun `a submodule's branch comes from gitmodules, then the super's branch for dot, then origin HEAD`() {
        // A branch set in .gitmodules wins.
        git(fx.work, "config", "-f", ".gitmodules", "submodule.libs/b.branch", "develop")
        assertEquals("develop", SubmoduleBranch.resolveBranch(b.path))
        // "." in .gitmodules means the super's current branch, here feature/x.
        git(fx.work, "config", "-f", ".gitmodules", "submodule.libs/b.branch", ".")
        git(fx.work, "checkout", "-q", "-b", "feature/x")
        assertEquals("feature/x", SubmoduleBranch.resolveBranch(b.path))
        git(fx.work, "config", "-f", ".gitmodules", "--unset", "submodule.libs/b.branch")
        // With no .gitmodules entry, the branch comes from the submodule's origin/HEAD.
        git(b, "remote", "set-head", "origin", "develop")
        assertEquals("develop", SubmoduleBranch.resolveBranch(b.path))
    }
}
