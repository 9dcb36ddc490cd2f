/*
 * Keeps the plugin's project-level settings (ignore lists, repo groups, stacks, user commands,
 * vault recipients and themes) as XML through the IntelliJ persistence API. The platform calls
 * getState to save and loadState to restore. The properties hand out the live lists of the current
 * State, so editing them changes what gets saved. Group queries look entries up by relative path,
 * and the ignore checks first turn an absolute path into a project-relative one with relativize
 * and then match it by prefix.
 */
package com.torlavan.okogit.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.xmlb.annotations.XCollection
import com.torlavan.okogit.stacks.RemoteStack
import kotlin.jvm.JvmField

@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "OkoGitProjectSettings", storages = [Storage("okogit.xml")])
class OkoGitProjectSettings(private val project: Project) : PersistentStateComponent<OkoGitProjectSettings.State> {

    class State {
        /** Ignored repos, as paths relative to the project base. */
        @XCollection(style = XCollection.Style.v2)
        @JvmField
        var ignoredRepos: MutableList<String> = mutableListOf()

        /** IDE-ignored repos, as paths relative to the project base. */
        @XCollection(style = XCollection.Style.v2)
        @JvmField
        var ideIgnoredRepos: MutableList<String> = mutableListOf()

        @XCollection(style = XCollection.Style.v2)
        @JvmField
        var groups: MutableList<RepoGroupEntry> = mutableListOf()

        @XCollection(style = XCollection.Style.v2)
        @JvmField
        var stacks: MutableList<RemoteStack> = mutableListOf()

        /** User-defined commands. */
        @XCollection(style = XCollection.Style.v2)
        @JvmField
        var commands: MutableList<UserCommand> = mutableListOf()

        /** Recipients of the vault. */
        @XCollection(style = XCollection.Style.v2)
        @JvmField
        var vaultRecipients: MutableList<String> = mutableListOf()

        /** User appearance themes. */
        @XCollection(style = XCollection.Style.v2)
        @JvmField
        var themes: MutableList<AppearanceTheme> = mutableListOf()
    }

    private var state = State()

    override fun getState(): State = state

    override fun loadState(s: State) {
        state = s
        // Each stack read from XML goes through ensureId and migrateChannels before any caller
        // reads it.
        state.stacks.forEach { it.ensureId(); it.migrateChannels() }
    }

    /**
     * These accessors return the list object held by the current State. A reference kept from
     * before a loadState still points at the replaced State.
     */
    var ignoredRepos: MutableList<String>
        get() = state.ignoredRepos
        set(value) { state.ignoredRepos = value }

    var ideIgnoredRepos: MutableList<String>
        get() = state.ideIgnoredRepos
        set(value) { state.ideIgnoredRepos = value }

    var groups: MutableList<RepoGroupEntry>
        get() = state.groups
        set(value) { state.groups = value }

    var stacks: MutableList<RemoteStack>
        get() = state.stacks
        set(value) { state.stacks = value }

    var commands: MutableList<UserCommand>
        get() = state.commands
        set(value) { state.commands = value }

    var vaultRecipients: MutableList<String>
        get() = state.vaultRecipients
        set(value) { state.vaultRecipients = value }

    var themes: MutableList<AppearanceTheme>
        get() = state.themes
        set(value) { state.themes = value }

    // ---- groups ----

    private fun entry(rel: String): RepoGroupEntry? = state.groups.find { it.path == rel }

    fun isLeader(rel: String): Boolean = entry(rel)?.leader == true

    /**
     * An empty leaderPath is treated the same as having no leader, so this returns null.
     */
    fun leaderOf(rel: String): String? = entry(rel)?.leaderPath?.takeIf { it.isNotEmpty() }

    /**
     * Returns -1 when the path has no group entry.
     */
    fun orderOf(rel: String): Int = entry(rel)?.order ?: -1

    fun leaders(): List<String> = state.groups.filter { it.leader }.map { it.path }

    fun childrenOf(leaderRel: String): List<String> =
        state.groups.filter { it.leaderPath == leaderRel }.map { it.path }

    // ---- ignore ----

    fun isIgnored(absPath: String): Boolean = matches(absPath, state.ignoredRepos)

    /** True if the repo is in the IDE-ignored list. */
    fun isIdeIgnored(absPath: String): Boolean = matches(absPath, state.ideIgnoredRepos)

    /**
     * A null result from relativize (outside the project, or no base path) never matches, and
     * neither does the project root itself (""). Empty entries are skipped. An entry matches
     * itself or anything below it: "libs/a" matches "libs/a" and "libs/a/x" but not "libs/ab",
     * because of the "/" suffix.
     */
    private fun matches(absPath: String, list: List<String>): Boolean {
        val rel = relativize(absPath) ?: return false
        if (rel.isEmpty()) return false
        return list.filterIsInstance<String>().any { ig -> ig.isNotEmpty() && (rel == ig || rel.startsWith("$ig/")) }
    }

    /**
     * Both paths are normalized to forward slashes with trailing slashes trimmed. For example,
     * with base "/p", the path "/p/libs/a/" gives "libs/a", "/p" gives "", and "/px/a" gives null
     * because the prefix must be "/p/".
     */
    fun relativize(absPath: String): String? {
        val base = project.basePath?.let { FileUtil.toSystemIndependentName(it).trimEnd('/') } ?: return null
        val abs = FileUtil.toSystemIndependentName(absPath).trimEnd('/')
        return when {
            abs == base -> ""
            abs.startsWith("$base/") -> abs.removePrefix("$base/")
            else -> null
        }
    }

    companion object {
        fun getInstance(project: Project): OkoGitProjectSettings = project.getService(OkoGitProjectSettings::class.java)
    }
}
