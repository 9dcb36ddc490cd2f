// Stand-in for the IDE's Git plug-in API (not its code): a configured remote with its URLs.
package git4idea.repo

class GitRemote(val name: String, val urls: List<String>) {
    val firstUrl: String? get() = urls.firstOrNull()
    override fun toString() = name
}
