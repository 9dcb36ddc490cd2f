/*
 * Cancellable background task that asks the stack kind about divergence for each candidate row on
 * each capable remote stack, keeping the non-null answers keyed by stack id and row key. Once the
 * loops end, it hands the map to the panel on the UI thread, where it replaces the earlier
 * divergences, repaints the table and logs a summary.
 */
package com.torlavan.okogit.toolwindow

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.torlavan.okogit.stacks.RemoteStack
import com.torlavan.okogit.stacks.StackKind

private class DivergenceTask(
    private val capable: List<RemoteStack>,
    private val candidates: List<VersionsPanel.Row>,
    private val kind: StackKind,
    private val total: Int,
    private val panel: VersionsPanel,
    project: Project,
) : Task.Backgroundable(project, "OkoGit: comprobando divergencia…", true) {
    override fun run(indicator: ProgressIndicator) {
        indicator.isIndeterminate = false
        var done = 0
        val results = HashMap<Pair<String, String>, List<String>>()
        outer@ for (st in capable) {
            for (r in candidates) {
                // Cancelling stops both loops, and the pairs checked so far are still published.
                if (indicator.isCanceled) break@outer
                indicator.text = "${st.name} — ${r.name}"
                (try { kind.checkDivergence(project, st, r.key) } catch (e: Exception) { null })
                    ?.let { results[st.id to r.key] = it }
                // Failed checks also count toward progress; with 2 stacks, 3 rows and total 6,
                // each pair adds 1/6.
                done++
                indicator.fraction = done.toDouble() / total
            }
        }
        ApplicationManager.getApplication().invokeLater {
            if (panel.disposed) return@invokeLater
            panel.divergences.clear()
            panel.divergences.putAll(results)
            panel.table.repaint()
            val withExtras = results.values.count { it.isNotEmpty() }
            panel.log("🔍 Comprobación de divergencia: $withExtras componente(s) con algo de sobra en el remoto (de ${results.size} comprobado(s))")
        }
    }
}
