package com.torlavan.okogit.git

/** Commit body plus the files it changed. */
data class CommitDetail(val body: String, val files: List<ChangedFile>)
