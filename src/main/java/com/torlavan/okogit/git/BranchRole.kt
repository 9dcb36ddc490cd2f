package com.torlavan.okogit.git

/** Role of a branch in the git-flow model. */
enum class BranchRole {
    MAIN,
    DEVELOP,
    FEATURE,
    HOTFIX,
    OTHER;

    companion object {
        /**
         * Classifies a branch name. Matches against the repo's git-flow config
         * branch names and prefixes when available ([cfg]); falls back to
         * standard defaults when none of those match.
         */
        fun of(branch: String, cfg: GitFlowConfig?): BranchRole {
            // Only one leading «refs/heads/» and then «origin/» are stripped; «upstream/main»
            // keeps its prefix and ends as OTHER.
            val name = branch.trim().removePrefix("refs/heads/").removePrefix("origin/")
            if (name.isEmpty()) return OTHER
            if (cfg != null) {
                // Configured names win over prefixes; a name matching no config entry still gets
                // the defaults below.
                when (name) {
                    cfg.master -> return MAIN
                    cfg.develop -> return DEVELOP
                }
                // An empty prefix would match every name, so it is skipped.
                if (cfg.featurePrefix.isNotEmpty() && name.startsWith(cfg.featurePrefix)) return FEATURE
                if (cfg.hotfixPrefix.isNotEmpty() && name.startsWith(cfg.hotfixPrefix)) return HOTFIX
            }
            return when {
                name == "main" || name == "master" -> MAIN
                name == "develop" -> DEVELOP
                name.startsWith("feature/") -> FEATURE
                name.startsWith("hotfix/") -> HOTFIX
                else -> OTHER
            }
        }
    }
}
