package com.torlavan.okogit.settings

import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.Storage
import com.intellij.openapi.project.Project
import com.torlavan.okogit.stacks.RemoteStack
import kotlin.jvm.JvmField

/**
 * Per-user persistent state: detected local stacks, their health checks,
 * the last vault check and saved UI values.
 */
@Service(Service.Level.PROJECT)
@com.intellij.openapi.components.State(name = "OkoGitLocalSettings", storages = [Storage("okogit.local.xml")])
class OkoGitLocalSettings : PersistentStateComponent<OkoGitLocalSettings.State> {

    class State {
        @com.intellij.util.xmlb.annotations.XCollection(style = com.intellij.util.xmlb.annotations.XCollection.Style.v2)
        @JvmField
        var localStacks: MutableList<RemoteStack> = mutableListOf()

        /** Per-stack health of the last check: ok + message + timestamp. */
        @com.intellij.util.xmlb.annotations.XCollection(style = com.intellij.util.xmlb.annotations.XCollection.Style.v2)
        @JvmField
        var stackHealth: MutableList<StackHealthEntry> = mutableListOf()

        /** Details of the last vault check (ok, message, secrets, time). */
        @JvmField
        var vaultCheck: VaultCheckEntry? = null

        /** Saved UI values, looked up by key. */
        @com.intellij.util.xmlb.annotations.XCollection(style = com.intellij.util.xmlb.annotations.XCollection.Style.v2)
        @JvmField
        var uiWidths: MutableList<AppearancePref> = mutableListOf()
    }

    private var state = State()

    override fun getState(): State = state

    override fun loadState(s: State) {
        state = s
        // Every stack read from okogit.local.xml passes through ensureId and migrateChannels
        // before any caller sees it.
        state.localStacks.forEach { it.ensureId(); it.migrateChannels() }
    }

    var localStacks: MutableList<RemoteStack>
        get() = state.localStacks
        set(value) { state.localStacks = value }

    /** Read / write a saved integer by name; `null` if unset. */
    fun uiInt(key: String): Int? =
        state.uiWidths.filterIsInstance<AppearancePref>().firstOrNull { it.id == key }?.text?.toIntOrNull()

    fun setUiInt(key: String, value: Int) {
        // Blank keys are dropped, so no entry with a blank id is ever written here.
        if (key.isBlank()) return
        // Find-or-create keeps one entry per key; repeated calls overwrite its text.
        val entry = state.uiWidths.find { it.id == key } ?: AppearancePref().also {
            it.id = key
            state.uiWidths.add(it)
        }
        // Stored as decimal text, e.g. 240 becomes "240"; uiInt reads it back with toIntOrNull and
        // yields null for text that is not a number.
        entry.text = value.toString()
    }

    /** Health entry for one stack, or null. */
    fun healthOf(id: String): StackHealthEntry? = state.stackHealth.firstOrNull { it.name == id }

    /**
     * Shared by setHealth and setUpdateHealth, so both results for one id live on the same entry.
     */
    private fun healthEntry(id: String): StackHealthEntry =
        state.stackHealth.find { it.name == id } ?: StackHealthEntry().also {
            it.name = id
            state.stackHealth.add(it)
        }

    /** Save the result of a health check (leaves the update fields untouched). */
    fun setHealth(id: String, ok: Boolean, message: String) {
        if (id.isBlank()) return
        val e = healthEntry(id)
        e.ok = ok
        e.message = message
        // checkedAt is shared with the update check, so it holds the time of whichever check ran
        // last.
        e.checkedAt = System.currentTimeMillis()
    }

    /** Save the result of an update check. */
    fun setUpdateHealth(id: String, ok: Boolean, message: String) {
        if (id.isBlank()) return
        val e = healthEntry(id)
        e.okUpdate = ok
        e.updateMessage = message
        e.checkedAt = System.currentTimeMillis()
    }

    /** Drop health entries for stacks that no longer exist. */
    fun pruneHealth(validIds: Set<String>) {
        // An empty set removes every entry.
        state.stackHealth.removeAll { it.name !in validIds }
    }

    /** Last vault check details, or null. */
    fun vaultCheckOrNull(): VaultCheckEntry? = state.vaultCheck

    fun setVaultCheck(ok: Boolean, message: String, secretCount: Int) {
        // Replaces the previous entry whole; nothing from the earlier check is carried over.
        state.vaultCheck = VaultCheckEntry().also {
            it.ok = ok
            it.message = message
            it.secretCount = secretCount
            it.checkedAt = System.currentTimeMillis()
        }
    }

    companion object {
        fun getInstance(project: Project): OkoGitLocalSettings = project.getService(OkoGitLocalSettings::class.java)
    }
}
