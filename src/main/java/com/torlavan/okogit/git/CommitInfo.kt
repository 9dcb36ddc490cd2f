package com.torlavan.okogit.git

/**
 * Un commit del historial. [parents] lleva los hashes padre: uno para un commit
 * normal, dos o más en un merge.
 * [sourceRef] es la ref de la que procede (vacía por defecto).
 */
data class CommitInfo(
    val hash: String,
    val parents: List<String>,
    val date: String,
    val author: String,
    val refs: String,     // decoraciones: "(refs/heads/main, refs/remotes/origin/main)"
    val subject: String,
    val sourceRef: String = ""
) {
    /**
     * Only two or more parents count. A root commit with no parents is not a merge.
     */
    val isMerge: Boolean get() = parents.size > 1
    /**
     * These are plain substring tests on the decoration text, not parsed refs.
     */
    val hasTag: Boolean get() = refs.contains("tag: ")
    val isHead: Boolean get() = refs.contains("HEAD")
    /** refs sin prefijo "refs/…/", para mostrarlas compactas. */
    val refsShort: String get() = refs
        .replace("refs/heads/", "").replace("refs/remotes/", "").replace("refs/tags/", "")
}
