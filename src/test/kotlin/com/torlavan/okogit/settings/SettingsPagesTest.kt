/*
 * Drives the OkoGit settings pages and their dialogs through Swing, the way a user would. Each
 * test opens Settings from the host menu or the tool window gear and picks a page in the tree. It
 * finds fields by the label laid out next to them, edits them, and closes with OK, Apply or
 * Cancel. It then calls restart() and checks the values again in a new Settings dialog and in a
 * freshly read settings service. All tests share one Fixture and one `project` field, which
 * restart() replaces. Modal dialogs are opened with invokeLater so the test thread can wait for
 * them with Ui.dialog.
 */
package com.torlavan.okogit.settings

import com.intellij.host.HOST_FRAME
import com.intellij.host.openHostWindow
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.ServiceContainer
import com.intellij.ui.ColorPanel
import com.intellij.ui.JBIntSpinner
import com.intellij.ui.RoundedLineBorder
import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Ui
import com.torlavan.okogit.git.GitFlowMenu
import com.torlavan.okogit.stacks.StackKindRegistry
import com.torlavan.okogit.stacks.StackSecrets
import com.torlavan.okogit.toolwindow.GroupBox
import git4idea.repo.GitRepositoryManager
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import java.awt.Color
import java.awt.Component
import java.awt.Container
import java.io.File
import javax.swing.AbstractButton
import javax.swing.JButton
import javax.swing.JCheckBox
import javax.swing.JComboBox
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JSpinner
import javax.swing.JTabbedPane
import javax.swing.JTree
import javax.swing.SwingUtilities
import javax.swing.border.CompoundBorder
import javax.swing.text.JTextComponent
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The six OkoGit pages and their dialogs, worked from the host's Settings… and kept across a restart. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SettingsPagesTest {
    /**
     * One fixture serves every test because the lifecycle is PER_CLASS, so each test starts from
     * whatever state the tests before it left.
     */
    private val fx = Fixture()
    /**
     * This is a `var` because restart() assigns the newly opened project, and every later lookup
     * must go through it.
     */
    private var project = fx.project
    /**
     * This is a getter and not a stored value, so after restart() it returns the new project's
     * frame; the `!!` throws if that project carries no HOST_FRAME.
     */
    private val frame get() = project.getUserData(HOST_FRAME)!!

    /**
     * Disposes the window, then resets the application settings to a default State so later test
     * classes do not inherit what these tests saved, and only then closes the fixture.
     */
    @AfterAll fun close() {
        edt { frame.dispose(); project.close() }
        OkoGitSettings.getInstance().loadState(OkoGitSettings.State())
        fx.close()
    }

    // ── helpers ──
    private fun <T> edt(block: () -> T): T = if (SwingUtilities.isEventDispatchThread()) block() else Ui.edt(block)
    /**
     * Only showing components count, so a label or field of a page that is not selected cannot
     * match.
     */
    private fun showing(c: Container) = Ui.all(c).filter { it.isShowing }
    private inline fun <reified T> of(c: Container) = edt { showing(c).filterIsInstance<T>() }
    private fun button(c: Container, text: String) = edt { showing(c).filterIsInstance<AbstractButton>().first { it.text == text } }
    /**
     * Trims and matches by prefix, so check(d, "Mostrar los repositorios") finds the full checkbox
     * text.
     */
    private fun check(c: Container, text: String) = edt { showing(c).filterIsInstance<JCheckBox>().first { it.text.trim().startsWith(text) } }
    /** Clicks [text] later on the event thread, for buttons that open a modal dialog or popup. */
    private fun later(c: Container, text: String) = button(c, text).let { b -> SwingUtilities.invokeLater { b.doClick() } }
    /** The component laid out right after the label [label]. */
    private fun after(c: Container, label: String): Component = edt {
        // Throws NoSuchElementException if no showing label has exactly this text, including its
        // leading or trailing spaces.
        val l = showing(c).filterIsInstance<JLabel>().first { it.text == label }
        // Relies on the field being the next sibling of the label in the same parent; if the label
        // is the parent's last child, the index lookup throws.
        l.parent.components[l.parent.components.indexOf(l) + 1]
    }
    private fun text(c: Component) = Ui.all(c).filterIsInstance<JTextComponent>().first()
    /**
     * Accepts either "OK" or "Aceptar", because the dialogs use either caption.
     */
    private fun okOf(d: JDialog) = edt { Ui.all(d).filterIsInstance<JButton>().first { it.text in setOf("OK", "Aceptar") } }.doClick()
    /**
     * Returns the first validation message that starts with "⚠", or null when the dialog shows
     * none.
     */
    private fun error(d: JDialog) = edt { Ui.all(d).filterIsInstance<JLabel>().map { it.text.orEmpty() }.firstOrNull { it.startsWith("⚠") } }

    private fun settings(): JDialog {
        // Takes the first item of the first menu in the host frame's menu bar to be Settings….
        val item = frame.jMenuBar.getMenu(0).getItem(0)
        // The click runs later because the dialog is modal and would block this thread until it
        // closed.
        SwingUtilities.invokeLater { item.doClick() }
        return Ui.dialog("Settings")
    }
    private fun node(d: Container, name: String) = edt {
        // Searches only visible rows (rowCount), so a node under a collapsed parent is not found.
        val t = showing(d).filterIsInstance<JTree>().first { t -> (0 until t.rowCount).any { t.getPathForRow(it).lastPathComponent.toString() == name } }
        // Selecting the row is what switches the dialog to that page.
        t.setSelectionRow((0 until t.rowCount).first { t.getPathForRow(it).lastPathComponent.toString() == name })
    }
    private fun selectedPage(d: JDialog) = edt { of<JTree>(d).first().lastSelectedPathComponent.toString() }
    /**
     * The event queue is flushed so that saving or discarding has finished before the next
     * assertion.
     */
    private fun closeSettings(d: JDialog, button: String) { button(d, button).let { b -> edt { b.doClick() } }; Fixture.flushEdt() }

    /** Closes the project as the host does (its state is saved) and opens the host again on the same folder. */
    private fun restart() {
        // The project is closed before the settings are saved, so its project-level state is
        // written first.
        edt { frame.dispose(); project.close() }
        ApplicationManager.getApplication().saveSettings()
        // Opens the host on the same folder; the new project replaces the field, and `frame`
        // follows it.
        project = edt { openHostWindow(fx.work.path) }
    }
    /** The application settings as a fresh start reads them from okogit.xml. */
    private fun stored() = ServiceContainer(null).get(OkoGitSettings::class.java)

    /**
     * Checks that the dialog opens on the root page. For each page it goes back to "OkoGit" before
     * clicking, because the underlined HTML link buttons show only on the root page.
     */
    @Test
    fun `root page shows the version, its links select each page and Tipos de stack has a card per kind`() {
        val d = settings()
        assertEquals("OkoGit", selectedPage(d))
        assertTrue(of<JLabel>(d).any { it.text == "OkoGit v${PluginManagerCore.descriptor!!.version}" })
        for (name in listOf("Comportamiento", "Apariencia", "Apariencia Groupboxes", "Este proyecto", "Tipos de stack")) {
            node(d, "OkoGit")
            edt { of<JButton>(d).first { it.text == "<html><u>$name</u></html>" }.doClick() }
            assertEquals(name, selectedPage(d))
        }
        val cards = of<JLabel>(d).map { it.text }
        // A card label has the form "displayName  (id)"; the filter keeps labels that end with ")"
        // and contain two spaces before "(". It then compares them, in registry order, with
        // StackKindRegistry.all().
        assertEquals(StackKindRegistry.all().map { "${it.displayName}  (${it.id})" }, cards.filter { it.endsWith(")") && "  (" in it })
        closeSettings(d, "Cancel")
    }

    /**
     * Covers the Comportamiento page: its checkboxes, commit limit, texts and the user-command
     * list. It checks the effect in the tool window, then what survives a restart.
     */
    @Test
    fun `Comportamiento with a user command applies to the tool window and survives a restart`() {
        // The gear button is found by its tooltip prefix, and opening Settings this way selects
        // Comportamiento directly.
        val gear = edt { Ui.all(frame).filterIsInstance<JButton>().first { it.toolTipText.orEmpty().startsWith("Abre «Comportamiento»") } }
        SwingUtilities.invokeLater { gear.doClick() }
        val d = Ui.dialog("Settings")
        assertEquals("Comportamiento", selectedPage(d))
        // Clicks each checkbox once. The checks after the restart expect the first two selected
        // and the last two cleared, so these clicks must start from the opposite states.
        for (t in listOf("Mostrar los repositorios como desplegable", "Habilitar worktrees en los hijos", "Incluir siempre main/master", "Modo GitFlow Lite"))
            check(d, t).let { c -> edt { c.doClick() } }
        edt {
            // The first combo box on the page is the commit limit, which is later read back as
            // graphCommitLimit.
            of<JComboBox<*>>(d).first().selectedItem = 250
            text(after(d, "Mensaje del commit al «Alinear punteros»:  ")).text = "Sync de punteros"
            // The spaces around the path are deliberate; the stored vaultIdentityPath is
            // "/tmp/clave", so the value is trimmed on save.
            text(after(d, "Clave privada del vault (age):  ")).text = " /tmp/clave "
        }
        // Nuevo comando: sin nombre, luego sin carpeta fija, y al fin completo.
        later(d, "+")
        val u = Ui.dialog("OkoGit: nueva acción")
        Ui.click(u, "Aceptar")
        // With both fields empty, the name is checked first.
        assertEquals("⚠ Indica un nombre.", error(u))
        edt {
            text(after(u, "Nombre:")).text = "Hola"
            text(after(u, "Comando (bash -lc):")).text = "echo hola"
            (after(u, "Ámbito:") as JComboBox<*>).selectedItem = CommandScope.CUSTOM_DIR
            (after(u, "Mostrar en:") as JComboBox<*>).selectedItem = CommandVisibility.PANEL
            (after(u, "Color del botón:") as ColorPanel).selectedColor = Color(0x336699)
        }
        // Ticking "Hijos" and "libs/a" gives targetChildren = true and targetRepos = "libs/a" in
        // the expected command.
        listOf(check(u, "Hijos"), check(u, "libs/a")).let { c -> edt { c.forEach { it.isSelected = true } } }
        Ui.click(u, "Aceptar")
        // The fixed folder is required only once the scope is CUSTOM_DIR.
        assertEquals("⚠ Indica la carpeta fija.", error(u))
        edt { text(after(u, "Carpeta fija:")).text = "libs" }
        Ui.click(u, "Aceptar")
        // Otro que se quita, y el primero se edita.
        later(d, "+")
        val u2 = Ui.dialog("OkoGit: nueva acción")
        edt { text(after(u2, "Nombre:")).text = "Tmp"; text(after(u2, "Comando (bash -lc):")).text = "true" }
        Ui.click(u2, "Aceptar")
        val list = of<JList<*>>(d).first()
        // Index 1 is the second command, "Tmp", which "−" removes.
        edt { list.selectedIndex = 1 }
        Ui.click(d, "−")
        // Index 0 is "Hola", which the edit dialog must open with its saved name.
        edt { list.selectedIndex = 0 }
        later(d, "✎")
        val e = Ui.dialog("OkoGit: editar acción")
        assertEquals("Hola", edt { text(after(e, "Nombre:")).text })
        edt { text(after(e, "Comando (bash -lc):")).text = "echo adiós" }
        Ui.click(e, "Aceptar")
        closeSettings(d, "OK")
        // The colour picked as Color(0x336699) is stored as the string "#336699".
        val expected = UserCommand("Hola", "echo adiós", CommandScope.CUSTOM_DIR, "libs", CommandVisibility.PANEL,
            targetChildren = true, targetRepos = "libs/a", color = "#336699")
        // After OK and before any restart, the tool window already shows the command's button.
        assertTrue(edt { Ui.all(frame).any { it is JButton && it.text == "Hola" } }, "botón del script en TODOS")

        restart()
        assertTrue(edt { Ui.all(frame).none { it is JTabbedPane && (0 until it.tabCount).any { i -> it.getTitleAt(i) == "TODOS" } } }, "repos como desplegable")
        assertTrue(edt { Ui.all(frame).any { it is JButton && it.text == "Hola" } })
        val d2 = settings()
        node(d2, "Comportamiento")
        // The list model must hold exactly one command, equal to `expected`, including the edited
        // command text "echo adiós".
        assertEquals(listOf(expected), edt { of<JList<*>>(d2).first().let { l -> (0 until l.model.size).map { l.model.getElementAt(it) } } })
        assertTrue(check(d2, "Mostrar los repositorios").isSelected && check(d2, "Habilitar worktrees en los hijos").isSelected)
        assertFalse(check(d2, "Incluir siempre main/master").isSelected || check(d2, "Modo GitFlow Lite").isSelected)
        assertEquals(250, edt { of<JComboBox<*>>(d2).first().selectedItem })
        assertEquals("Sync de punteros", edt { text(after(d2, "Mensaje del commit al «Alinear punteros»:  ")).text })
        closeSettings(d2, "Cancel")
        // Checks what was written to okogit.xml: base branches off, dropdown on, the trimmed path
        // and the limit of 250.
        stored().let { assertEquals(listOf(false, true, "/tmp/clave", 250), listOf(it.graphIncludeBaseBranches, it.reposAsDropdown, it.vaultIdentityPath, it.graphCommitLimit)) }
    }

    /** The row holding the label [label], and its colour panel. */
    private fun rowOf(d: Container, label: String) = edt { showing(d).filterIsInstance<JLabel>().first { it.text == label }.parent }
    /**
     * Assumes the colour panel is the first child of the row that holds the label.
     */
    private fun colorOf(d: Container, label: String) = edt { rowOf(d, label).components[0] as ColorPanel }

    /**
     * Sets a colour, two spinners, a glyph and a layout. It saves them as the shared theme "Mío",
     * resets, loads the theme and changes it to local scope, then deletes it after a restart.
     */
    @Test
    fun `Apariencia keeps colours, glyphs, density and layout, and its theme buttons save, reset, load, rescope and delete`() {
        val d = settings()
        node(d, "Apariencia")
        edt {
            colorOf(d, "  Sincronizado (verde)").selectedColor = Color(0x112233)
            // The first two spinners on the page; a reset brings the first back to 16.
            of<JSpinner>(d).let { it[0].value = 20; it[1].value = 30 }
            (after(d, "Distribución de la pestaña de repo:  ") as JComboBox<*>).selectedItem = "Amplia"
        }
        val glyph = edt { rowOf(d, "  Emoji sincronizado").components[0] as JTextComponent }
        // The glyph picker button is the second child of the glyph row; it is clicked later
        // because the picker is modal.
        edt { glyph.parent.components[1] as JButton }.let { b -> SwingUtilities.invokeLater { b.doClick() } }
        Ui.dialog("Elegir glifo"); Ui.choose("◆")
        Fixture.flushEdt()
        later(d, "Guardar como tema…")
        Ui.dialog("Guardar apariencia como tema").let { Ui.type(it, "Mío"); okOf(it) }
        // Saves "Mío" as a shared theme, so the load list offers it as "Mío  ·  compartido".
        Ui.answer("¿Dónde guardas «Mío»?", "Compartido")
        Ui.click(d, "Restablecer apariencia por defecto")
        assertEquals(16, edt { of<JSpinner>(d)[0].value })
        later(d, "Cargar tema…"); Ui.dialog("Cargar tema"); Ui.choose("Mío  ·  compartido")
        Fixture.flushEdt()
        // Loading the theme restores the two spinner values, the glyph and the colour that the
        // reset had cleared.
        assertEquals(listOf<Any?>(20, 30, "◆", Color(0x112233)),
            edt { listOf(of<JSpinner>(d)[0].value, of<JSpinner>(d)[1].value, glyph.text, colorOf(d, "  Sincronizado (verde)").selectedColor) })
        later(d, "Ámbito del tema…"); Ui.dialog("Cambiar ámbito"); Ui.choose("Mío  ·  compartido")
        Fixture.flushEdt()
        closeSettings(d, "OK")
        // After the scope change there is exactly one "Mío" and it is not shared.
        assertEquals(listOf(false), ThemeStore.all(project).filter { it.name == "Mío" }.map { it.shared })

        restart()
        // After the restart the application settings hold "Mío" as their only theme.
        assertEquals(listOf("Mío"), stored().appearanceThemes.map { it.name })
        val d2 = settings()
        node(d2, "Apariencia")
        assertEquals(listOf<Any?>(20, 30, "◆", Color(0x112233), "Amplia"), edt {
            listOf(of<JSpinner>(d2)[0].value, of<JSpinner>(d2)[1].value, text(rowOf(d2, "  Emoji sincronizado")).text,
                colorOf(d2, "  Sincronizado (verde)").selectedColor, (after(d2, "Distribución de la pestaña de repo:  ") as JComboBox<*>).selectedItem)
        })
        // After the scope change the theme is listed as "Mío  ·  local".
        later(d2, "Borrar tema…"); Ui.dialog("Borrar tema"); Ui.choose("Mío  ·  local")
        Fixture.flushEdt()
        assertTrue(ThemeStore.all(project).none { it.name == "Mío" })
        closeSettings(d2, "Cancel")
    }

    /**
     * Sets the graph lane width on Apariencia before switching pages, then checks it is kept when
     * Apariencia Groupboxes is saved.
     */
    @Test
    fun `Apariencia Groupboxes restyles the boxes, keeps the graph density of Apariencia and survives a restart`() {
        val d = settings()
        node(d, "Apariencia")
        edt { of<JSpinner>(d)[0].value = 24 }
        node(d, "Apariencia Groupboxes")
        val card = check(d, "Stacks (lengüeta Versiones)")
        edt {
            // The first three JBIntSpinners of the page; the first, 4, becomes
            // groupBorderThickness.
            of<JBIntSpinner>(d).let { it[0].number = 4; it[1].number = 8; it[2].number = 3 }
            colorOf(d, "  Color del borde").selectedColor = Color(0x445566)
            // Ticking the Stacks card shows its own spinner, whose 6 is stored under
            // "groupBorderThickness.stacks".
            card.doClick()
            Ui.all(card.parent).filterIsInstance<JBIntSpinner>()[0].number = 6
        }
        closeSettings(d, "OK")
        val s = OkoGitSettings.getInstance()
        // The first Apariencia spinner is stored as "graph.laneWidth", so a value of 24 shows that
        // switching pages did not drop it.
        assertEquals(listOf(24, 6, 4), listOf(s.appearanceInts["graph.laneWidth"], s.appearanceInts["groupBorderThickness.stacks"], s.groupBorderThickness))
        val stacksBox = edt { Ui.all(frame).filterIsInstance<GroupBox>().first { g -> Ui.all(g).any { (it as? JLabel)?.text == "Stacks" } } }
        // The Stacks box draws a 6-pixel outer border, not the global 4, so the per-box value
        // takes precedence.
        assertEquals(6, edt { ((stacksBox.border as CompoundBorder).outsideBorder as RoundedLineBorder).thickness })

        restart()
        val d2 = settings()
        node(d2, "Apariencia Groupboxes")
        val card2 = check(d2, "Stacks (lengüeta Versiones)")
        assertEquals(listOf<Any?>(4, 8, 3, Color(0x445566), true, 6), edt {
            of<JBIntSpinner>(d2).take(3).map { it.number } + listOf(colorOf(d2, "  Color del borde").selectedColor, card2.isSelected,
                Ui.all(card2.parent).filterIsInstance<JBIntSpinner>()[0].number)
        })
        node(d2, "Apariencia")
        assertEquals(24, edt { of<JSpinner>(d2)[0].value })
        // The pause lets the page settle before Apply is checked; Apply must be disabled when
        // nothing was changed after reopening.
        Thread.sleep(800)
        assertFalse(button(d2, "Apply").isEnabled, "nada modificado tras reabrir")
        closeSettings(d2, "Cancel")
    }

    @Test
    fun `Git Flow init dialog asks for both branches and writes what was typed`() {
        // Uses the repository whose root path ends with "libs/a".
        val a = GitRepositoryManager.getInstance(project).repositories.first { it.root.path.endsWith("libs/a") }
        // Called later because promptInit shows a modal dialog.
        SwingUtilities.invokeLater { GitFlowMenu.promptInit(project, a, "main") }
        val d = Ui.dialog("OkoGit: Git Flow init")
        // A single space is rejected like an empty name, so the value is trimmed before it is
        // validated.
        edt { text(after(d, "Rama de integración:")).text = " " }
        Ui.click(d, "Aceptar")
        assertEquals("⚠ Indica la rama de integración.", error(d))
        // The prefix " feat/ " is stored as "feat/".
        edt { text(after(d, "Rama de integración:")).text = "integra"; text(after(d, "Prefijo feature:")).text = " feat/ " }
        Ui.click(d, "Aceptar")
        val dir = File(a.root.path)
        // Polls on a helper thread until the git config key appears. runCatching treats a failing
        // `git config` on a key that is not set yet as "not there".
        Fixture.await { done -> Thread { while (runCatching { Fixture.git(dir, "config", "gitflow.branch.develop") }.getOrNull() != "integra") Thread.sleep(100); done() }.start() }
        assertEquals(listOf("integra", "feat/"), listOf(Fixture.git(dir, "config", "gitflow.branch.develop"), Fixture.git(dir, "config", "gitflow.prefix.feature")))
    }

    /** Rows of the group tree of «Este proyecto» (superproject first). */
    private fun rows(d: Container) = edt {
        // The group tree is the one with a "(superproyecto)" row; rows(d).drop(1) skips that row.
        val t = of<JTree>(d).first { t -> (0 until t.rowCount).any { "(superproyecto)" in t.getPathForRow(it).lastPathComponent.toString() } }
        (0 until t.rowCount).map { t.getPathForRow(it).lastPathComponent.toString() }
    }

    /**
     * Covers ignored repos, group order and leader, two remote stacks (one shared), vault
     * recipients and the vault check, then what a restart and a cancelled removal keep.
     */
    @Test
    fun `Este proyecto keeps ignored repos, groups, stacks and vault recipients across a restart`() {
        val d = settings()
        node(d, "Este proyecto")
        val ignore = check(d, "libs/b")
        // Clicks the "libs/b" checkbox and the checkbox next to it; both read as selected after
        // the restart.
        edt { ignore.doClick(); (ignore.parent.components[1] as JCheckBox).doClick() }
        // Moving b up makes its order 0 and a's order 1, as the stored groups show later.
        node(d, "b"); Ui.click(d, "↑")
        assertEquals(listOf("b", "a"), rows(d).drop(1))
        node(d, "a"); Ui.click(d, "Marcar líder")
        node(d, "b"); later(d, "Asignar a líder…"); Ui.choose("libs/a")
        Fixture.flushEdt()
        for (name in listOf("prod", "tmp")) {
            later(d, "+")
            val s = Ui.dialog("OkoGit: nuevo stack remoto")
            Ui.click(s, "Aceptar")
            assertEquals("⚠ Indica un nombre.", error(s))
            edt { text(after(s, "Nombre:")).text = name; text(after(s, "  Host/alias SSH:")).text = "okogit-peer" }
            if (name == "tmp") edt { showing(s).filterIsInstance<JCheckBox>().first { it.text.startsWith("Compartir") }.doClick() }
            else edt { text(after(s, "  Permisos (chmod):")).text = ""; text(after(s, "  Token:")).text = "sec" }
            Ui.click(s, "Aceptar")
            if (name == "tmp") Ui.answer("no viajará todavía", "Aceptar")   // no recipients yet
        }
        // Apply lists the shared stack first, as the store does, and the page is no longer modified.
        button(d, "Apply").let { b -> edt { b.doClick() } }; Thread.sleep(700)
        // Once Apply has run, the page reports no changes.
        assertFalse(edt { button(d, "Apply").isEnabled })
        val stacks = of<JList<*>>(d).first()
        // Index 0 is the shared "tmp", so removing it leaves "prod" at index 0 for the edit.
        edt { stacks.selectedIndex = 0 }
        Ui.click(d, "−")
        edt { stacks.selectedIndex = 0 }
        later(d, "✎")
        Ui.dialog("OkoGit: editar stack remoto").let {
            assertEquals("", edt { text(after(it, "  Permisos (chmod):")).text })   // cleared = chmod not forced
            edt { text(after(it, "  Ruta remota:")).text = "/srv/prod" }; Ui.click(it, "Aceptar")
        }
        later(d, "Editar destinatarios…")
        // The trailing blank lines do not count as entries, so the check reports one recipient.
        Ui.dialog("OkoGit: destinatarios del vault").let { edt { Ui.all(it).filterIsInstance<javax.swing.JTextArea>().first().text = "ssh-ed25519 AAAAtest yo\n\n" }; okOf(it) }
        Ui.click(d, "Comprobar vault")
        // The report is the first read-only text area; it is polled until it no longer starts with
        // "Comprobando".
        val report = edt { Ui.all(d).filterIsInstance<javax.swing.JTextArea>().first { !it.isEditable } }
        Fixture.await { done -> Thread { while (edt { report.text.startsWith("Comprobando") }) Thread.sleep(100); done() }.start() }
        assertTrue("destinatarios: 1 configurado(s)" in edt { report.text })
        closeSettings(d, "OK")

        restart()
        // The vault check result is stored in the project-local settings file.
        assertTrue(File(fx.work, ".idea/okogit.local.xml").readText().contains("VaultCheckEntry"))
        val d2 = settings()
        node(d2, "Este proyecto")
        val ignore2 = check(d2, "libs/b")
        assertTrue(edt { ignore2.isSelected && (ignore2.parent.components[1] as JCheckBox).isSelected })
        // libs/b salió de las raíces VCS del IDE: el árbol solo muestra al líder, y su grupo sigue guardado.
        assertEquals(listOf("★ a"), rows(d2).drop(1))
        assertTrue(GitRepositoryManager.getInstance(project).repositories.none { it.root.path.endsWith("libs/b") })
        // Groups are written as path|leader|leaderPath|order: a is the leader with order 1, and b
        // follows libs/a with order 0.
        assertEquals(listOf("libs/a|true||1", "libs/b|false|libs/a|0"), OkoGitProjectSettings.getInstance(project).groups.map { "${it.path}|${it.leader}|${it.leaderPath}|${it.order}" }.sorted())
        // Only "prod" is left, with the SSH host and the remote path set in the edit dialog.
        assertEquals(listOf("prod|okogit-peer|/srv/prod"), edt { of<JList<*>>(d2).first().let { l -> (0 until l.model.size).map { l.model.getElementAt(it) as com.torlavan.okogit.stacks.RemoteStack } } }.map { "${it.name}|${it.sshHost}|${it.path}" })
        assertTrue(of<JLabel>(d2).any { it.text == "Destinatarios: 1 configurado(s)" })
        // Removing a stack and then cancelling keeps the stack and its token.
        edt { of<JList<*>>(d2).first().selectedIndex = 0 }
        Ui.click(d2, "−")
        closeSettings(d2, "Cancel")
        // After "−" and then Cancel, the single stored stack still has its token "sec".
        assertEquals("sec", StackSecrets.get(project, StackStore.all(project).single()))
    }
}
