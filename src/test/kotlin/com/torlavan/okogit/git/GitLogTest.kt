/*
 * Checks that GitLog reads the fields git prints for one submodule: after a commit with a body and
 * a tag, load returns subjects newest first, the tag and HEAD flags, the parent hash and a
 * day-only date. sourceMap must put the newest commit first, and detail must return the full
 * message and the changed files.
 */
package com.torlavan.okogit.git

import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class GitLogTest {
    private val fx = Fixture()

    @AfterAll fun close() = fx.close()

    @Test
    fun `log, source map and detail read the fields git prints`() {
        val a = fx.repo("libs/a")
        java.io.File(a.root.path, "x.txt").writeText("x\n")
        git(java.io.File(a.root.path), "add", "x.txt")
        git(java.io.File(a.root.path), "commit", "-q", "-m", "add x", "-m", "cuerpo")
        git(java.io.File(a.root.path), "tag", "v1")
        // No branch filter, all branches, and at most 10 commits.
        val commits = GitLog.load(a, emptyList(), allBranches = true, limit = 10)
        assertEquals(listOf("add x", "init a"), commits.map { it.subject })
        assertTrue(commits[0].hasTag && commits[0].isHead)
        assertEquals(commits[1].hash, commits[0].parents.single())
        // The date is yyyy-mm-dd only, with no time part.
        assertTrue(commits[0].date.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        assertEquals(commits[0].hash, GitLog.sourceMap(a, 10).keys.first())
        val detail = GitLog.detail(a, commits[0].hash)
        // The two -m paragraphs come back joined by one blank line.
        assertEquals("add x\n\ncuerpo", detail.body)
        assertEquals(listOf("x.txt"), detail.files.map { it.path })
    }
}
