// Stand-in for the IDE's Git plug-in API (not its code): the local and remote-tracking branches
// of a repository, as read by its last update().
package git4idea.repo

import git4idea.GitLocalBranch
import git4idea.GitRemoteBranch

class GitBranchesCollection(val localBranches: Collection<GitLocalBranch>, val remoteBranches: Collection<GitRemoteBranch>)
