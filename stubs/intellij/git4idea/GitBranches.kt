// Stand-in for the IDE's Git plug-in API (not its code): a local branch ("main") and a
// remote-tracking branch ("origin/main"), known by name.
package git4idea

class GitLocalBranch(val name: String) {
    override fun equals(other: Any?) = other is GitLocalBranch && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}

class GitRemoteBranch(val name: String) {
    override fun equals(other: Any?) = other is GitRemoteBranch && other.name == name
    override fun hashCode() = name.hashCode()
    override fun toString() = name
}
