// Stand-in for the IntelliJ Platform API (not the IDE's code): told after the set of VCS repositories changed.
package com.intellij.dvcs.repo

fun interface VcsRepositoryMappingListener {
    fun mappingChanged()
}
