package com.torlavan.okogit.settings

import kotlin.jvm.JvmField

/**
 * Plain public fields with defaults, so an entry needs no constructor arguments.
 */
class RepoGroupEntry {
    @JvmField var path: String = ""
    @JvmField var leader: Boolean = false
    @JvmField var leaderPath: String = ""
    /** Order within the group; -1 = never assigned. */
    @JvmField var order: Int = -1
}
