// Stand-in for the IntelliJ Platform API (not the IDE's code): opens a folder as a project in
// another host window (or brings its window to the front when already open).
package com.intellij.ide.impl

import com.intellij.host.openHostWindow
import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities

object ProjectUtil {
    @JvmStatic
    fun openOrImport(path: String, projectToClose: Project?, forceOpenInNewFrame: Boolean): Project? {
        var opened: Project? = null
        val open = Runnable { opened = openHostWindow(path) }
        if (SwingUtilities.isEventDispatchThread()) open.run() else SwingUtilities.invokeAndWait(open)
        return opened
    }
}
