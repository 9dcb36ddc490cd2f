// Stand-in for the IntelliJ Platform API (not the IDE's code): the text shown on one side of a diff.
package com.intellij.diff.contents

abstract class DiffContent

class DocumentContent(val text: String) : DiffContent()
