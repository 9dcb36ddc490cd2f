package com.torlavan.okogit.settings

/** Relative role of a repository within its group. */
enum class RepoRole { SUPER, LEADER, CHILD }
