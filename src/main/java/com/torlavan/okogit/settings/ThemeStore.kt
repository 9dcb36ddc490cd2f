package com.torlavan.okogit.settings

import com.intellij.openapi.project.Project

/** The merged view of every saved appearance theme: globals plus this project's own set. */
object ThemeStore {
    /** Project themes first, then globals whose name doesn't already appear in the project.
     *  Rows keep a flag of where they came from; the stored fields are re-flagged on
     *  every read. */
    fun all(project: Project): List<AppearanceTheme> {
        val global = OkoGitSettings.getInstance().appearanceThemes.onEach { it.shared = false }
        val shared = OkoGitProjectSettings.getInstance(project).themes.onEach { it.shared = true }
        val sharedNames = shared.map { it.name }.toSet()
        return shared + global.filter { it.name !in sharedNames }
    }

    fun find(project: Project, name: String): AppearanceTheme? =
        all(project).firstOrNull { it.name == name }

    fun put(project: Project, theme: AppearanceTheme) {
        // Clearing the name from both sets first keeps each name in at most one of them, so
        // switching a theme between global and project drops the old copy.
        remove(project, theme.name)
        if (theme.shared) {
            val s = OkoGitProjectSettings.getInstance(project)
            // A fresh list is assigned so the stored property is replaced rather than changed in
            // place.
            s.themes = (s.themes + theme).toMutableList()
        } else {
            val s = OkoGitSettings.getInstance()
            s.appearanceThemes = (s.appearanceThemes + theme).toMutableList()
        }
    }

    fun remove(project: Project, name: String) {
        val g = OkoGitSettings.getInstance()
        g.appearanceThemes = g.appearanceThemes.filter { it.name != name }.toMutableList()
        val p = OkoGitProjectSettings.getInstance(project)
        p.themes = p.themes.filter { it.name != name }.toMutableList()
    }
}
