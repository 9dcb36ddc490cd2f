// Stand-in for the IntelliJ Platform API (not the IDE's code): data-context keys of the VCS layer.
package com.intellij.openapi.vcs

import com.intellij.openapi.actionSystem.DataKey

object VcsDataKeys {
    @JvmField val FILE_PATHS: DataKey<Iterable<FilePath>> = DataKey.create("VCS_FILE_PATHS")
}
