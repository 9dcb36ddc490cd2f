// Stand-in for the IntelliJ Platform API (not the IDE's code): the tree component, a plain JTree.
package com.intellij.ui.treeStructure

import javax.swing.JTree
import javax.swing.tree.TreeModel

open class Tree(model: TreeModel) : JTree(model)
