package com.torlavan.okogit.settings

import com.intellij.openapi.project.Project
import com.torlavan.okogit.stacks.RemoteStack

/**
 * Persistencia de [RemoteStack] en dos destinos:
 * [OkoGitProjectSettings] (stacks con `useVault=true`, compartidos) y
 * [OkoGitLocalSettings] (`useVault=false`, locales).
 */
object StackStore {
    /**
     * Devuelve copias de todos los stacks (compartidos + locales) de este
     * proyecto. Reconcilia primero: copia a [OkoGitLocalSettings] los stacks
     * con `useVault=false` que aún están en [OkoGitProjectSettings] y
     * descarta las copias locales de ids que son `useVault=true`.
     */
    fun all(project: Project): List<RemoteStack> {
        reconcile(project)
        val ps = OkoGitProjectSettings.getInstance(project)
        val ls = OkoGitLocalSettings.getInstance(project)
        // Project stacks with useVault=false are skipped here, because reconcile has already
        // copied them to local settings.
        val shared = ps.stacks.filter { it.useVault }
        val sharedIds = shared.mapTo(HashSet()) { it.id }
        // A local copy whose id is also shared is dropped, so the same stack is never listed
        // twice.
        val local = ls.localStacks.filter { it.id !in sharedIds }
        return (shared.map { it.copyStack() }) + (local.map { it.copyStack() })
    }

    /**
     * Reemplaza el conjunto entero de stacks. Los `useVault=true` van a
     * [OkoGitProjectSettings], los `useVault=false` a [OkoGitLocalSettings].
     */
    fun save(project: Project, stacks: List<RemoteStack>) {
        // Each stack goes to exactly one store, chosen by useVault. Both lists are replaced, so
        // any stack missing from the argument is removed.
        val (shared, local) = stacks.partition { it.useVault }
        val ps = OkoGitProjectSettings.getInstance(project)
        ps.stacks = shared.map { it.copyStack() }.toMutableList()
        val ls = OkoGitLocalSettings.getInstance(project)
        ls.localStacks = local.map { it.copyStack() }.toMutableList()
    }

    private fun reconcile(project: Project) {
        val ps = OkoGitProjectSettings.getInstance(project)
        val ls = OkoGitLocalSettings.getInstance(project)

        // 1) Copiar a local los stacks no compartidos que siguen en los ajustes del proyecto.
        val legacy = ps.stacks.filter { !it.useVault }
        if (legacy.isNotEmpty()) {
            // Stacks are matched by id. A legacy stack is copied only once, and an existing local
            // one with the same id is kept as it is.
            val existing = ls.localStacks.mapTo(HashSet()) { it.id }
            for (st in legacy) {
                if (st.id !in existing) {
                    ls.localStacks.add(st.copyStack())
                    existing.add(st.id)
                }
            }
        }

        // 2) Quitar las copias locales de stacks que ya son compartidos.
        val sharedIds = ps.stacks.filter { it.useVault }.mapTo(HashSet()) { it.id }
        // The list is reassigned only when something would actually be removed.
        if (sharedIds.isNotEmpty() && ls.localStacks.any { it.id in sharedIds }) {
            ls.localStacks = ls.localStacks.filterNot { it.id in sharedIds }.toMutableList()
        }
    }
}
