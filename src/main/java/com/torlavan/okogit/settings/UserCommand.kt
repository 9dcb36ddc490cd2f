package com.torlavan.okogit.settings

/** One user-defined command.
 *  [visibility] picks the views its tile appears in.
 *  [targetSuper] / [targetLeaders] / [targetChildren] / [targetRepos] optionally limit the
 *  command to those entries — the super repo, the leaders, the children, or just the listed
 *  repos (paths, one per line). With all off/empty, it applies to every entry. */
class UserCommand(
    var name: String = "",
    var command: String = "",
    var scope: CommandScope = CommandScope.PROJECT_BASE,
    /** Working directory, relative to the scope base. */
    var workingDir: String = "",
    var visibility: CommandVisibility = CommandVisibility.BOTH,
    /** Whether the command targets the super repo. */
    var targetSuper: Boolean = false,
    /** Whether the command targets the leader repos. */
    var targetLeaders: Boolean = false,
    /** Whether the command targets the child repos. */
    var targetChildren: Boolean = false,
    /** Specific repo paths (one per line), targeted regardless of role. */
    var targetRepos: String = "",
    /** Tile accent color name; blank when unset. */
    var color: String = "",
) {
    /**
     * Lists every field; a new field must also be added here, in equals and in hashCode, or copies
     * lose it.
     */
    fun copy() = UserCommand(name, command, scope, workingDir, visibility, targetSuper, targetLeaders, targetChildren, targetRepos, color)

    /**
     * Surrounding spaces are trimmed and blank lines dropped, so "a/b " matches "a/b" and an
     * all-blank text means no listed repos.
     */
    fun targetRepoList(): List<String> =
        targetRepos.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()

    /** True if any target rule is set; otherwise the command applies everywhere. */
    fun hasTarget(): Boolean = targetSuper || targetLeaders || targetChildren || targetRepoList().isNotEmpty()

    /** True if the command applies to this entry: when unrestricted, always; otherwise
     *  true if the repo is listed by path, or its role (super/leader/child) is enabled. */
    fun appliesTo(rel: String, role: RepoRole): Boolean {
        if (!hasTarget()) return true
        // The path check runs before the role check, so a listed repo applies even when its role
        // is off. The match is exact against rel as passed in.
        if (rel in targetRepoList()) return true
        // There is no else branch, so a new role will not compile until it gets a branch here.
        return when (role) {
            RepoRole.SUPER -> targetSuper
            RepoRole.LEADER -> targetLeaders
            RepoRole.CHILD -> targetChildren
        }
    }

    override fun equals(other: Any?): Boolean =
        other is UserCommand && name == other.name && command == other.command && scope == other.scope &&
            workingDir == other.workingDir && visibility == other.visibility &&
            targetSuper == other.targetSuper && targetLeaders == other.targetLeaders &&
            targetChildren == other.targetChildren && targetRepos == other.targetRepos &&
            color == other.color

    /**
     * Uses the same fields as equals, so equal commands always hash equal.
     */
    override fun hashCode(): Int =
        31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * (31 * name.hashCode() + command.hashCode()) +
            scope.hashCode()) + workingDir.hashCode()) + visibility.hashCode()) +
            targetSuper.hashCode()) + targetLeaders.hashCode()) +
            targetChildren.hashCode()) + targetRepos.hashCode()) + color.hashCode()

    override fun toString(): String = name.ifBlank { command }
}

/**
 * Exhaustive when: adding a scope does not compile until it gets a label and a description.
 */
fun CommandScope.label(): String = when (this) {
    CommandScope.PROJECT_BASE -> "Carpeta del proyecto"
    CommandScope.EACH_SELECTED_REPO -> "Cada repo marcado"
    CommandScope.CUSTOM_DIR -> "Carpeta fija"
}

fun CommandScope.description(): String = when (this) {
    CommandScope.PROJECT_BASE ->
        "Se ejecuta UNA vez, con el directorio de trabajo en la carpeta base del proyecto (el superproyecto)."
    CommandScope.EACH_SELECTED_REPO ->
        "Se ejecuta una vez POR CADA repositorio marcado en el tool window (cwd = raíz de cada repo). Si no hay ninguno marcado, sobre todos los aplicables."
    CommandScope.CUSTOM_DIR ->
        "Se ejecuta UNA vez, con el directorio de trabajo en la «Carpeta fija» que indiques abajo."
}

fun CommandVisibility.label(): String = when (this) {
    CommandVisibility.PANEL -> "Panel TODOS"
    CommandVisibility.REPO -> "Pestaña de repo"
    CommandVisibility.BOTH -> "Ambos"
}

/**
 * PANEL and BOTH show the command in the panel; REPO never does.
 */
fun CommandVisibility.inPanel(): Boolean = this == CommandVisibility.PANEL || this == CommandVisibility.BOTH

/**
 * REPO and BOTH show it in a repo tab, so BOTH appears in both places.
 */
fun CommandVisibility.inRepoTab(): Boolean = this == CommandVisibility.REPO || this == CommandVisibility.BOTH
