package com.torlavan.okogit.git

/** A changed file in a commit: [status] is the git status code, [path] the file path. */
data class ChangedFile(val status: String, val path: String)
