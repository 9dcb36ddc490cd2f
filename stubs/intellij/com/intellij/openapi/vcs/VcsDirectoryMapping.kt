// Stand-in for the IntelliJ Platform API (not the IDE's code): a folder put under a VCS by name
// ("Git"); a blank directory stands for the project folder.
package com.intellij.openapi.vcs

data class VcsDirectoryMapping(val directory: String, val vcs: String)
