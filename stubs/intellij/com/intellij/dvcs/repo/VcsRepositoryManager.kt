// Stand-in for the IntelliJ Platform API (not the IDE's code): the topic published (on the
// project's bus) after the VCS directory mappings, and so the repositories, changed.
package com.intellij.dvcs.repo

import com.intellij.util.messages.Topic

class VcsRepositoryManager private constructor() {
    companion object {
        @JvmField val VCS_REPOSITORY_MAPPING_UPDATED: Topic<VcsRepositoryMappingListener> =
            Topic.create("VCS repository mapping updated", VcsRepositoryMappingListener::class.java)
    }
}
