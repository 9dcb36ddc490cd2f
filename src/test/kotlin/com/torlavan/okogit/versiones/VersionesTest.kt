/*
 * Exercises the Versiones tab end to end against an sshd peer, a php -S API process and age
 * encryption. All tests share one instance, fixture and API process, and they run in a fixed
 * order. Later tests depend on the state earlier ones leave behind: Alfa deployed at 1.10, gone.sh
 * removed, the FS token restored, the orphan vault entry. The init block builds the local sources,
 * the remote installs and the stored stacks before any test. The helpers read the component table,
 * checkboxes and output on the event dispatch thread and poll with until.
 */
package com.torlavan.okogit.versiones

import com.torlavan.okogit.Fixture
import com.torlavan.okogit.Fixture.Companion.git
import com.torlavan.okogit.Ui
import com.torlavan.okogit.settings.OkoGitSettings
import com.torlavan.okogit.settings.StackStore
import com.torlavan.okogit.stacks.RemoteStack
import com.torlavan.okogit.stacks.StackSecrets
import com.torlavan.okogit.stacks.StackVault
import com.torlavan.okogit.stacks.StackVault.ReconcileKind.BROKEN
import com.torlavan.okogit.stacks.StackVault.ReconcileKind.IN_VAULT_OK
import com.torlavan.okogit.stacks.StackVault.ReconcileKind.KEYCHAIN_ONLY
import com.torlavan.okogit.stacks.StackVault.ReconcileKind.ORPHAN
import com.torlavan.okogit.stacks.UpdateOutcome
import com.torlavan.okogit.stacks.UpdateTarget
import com.torlavan.okogit.stacks.kinds.FacturaScriptsKind
import com.torlavan.okogit.stacks.kinds.ScriptsRsyncKind
import com.torlavan.okogit.util.SshDeploy
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import java.awt.event.MouseEvent
import java.io.File
import java.net.ServerSocket
import javax.swing.AbstractButton
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JTable
import javax.swing.JTextArea
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The Versiones tab against real peers: sshd (alias okogit-peer) with rsync and php-cli, the
 * FacturaScripts API stand-in (php -S on a free port) and age. Two stacks: "FS" (FacturaScripts,
 * read by API with its token in the vault, updated by SSH) and "Scripts" (scripts-rsync over SSH).
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class VersionesTest {
    /**
     * One fixture serves every test because the lifecycle is per class. It is closed in close()
     * together with the API process.
     */
    private val fx = Fixture()
    private val stubs = File("stubs").absoluteFile
    private val fsRemote = File(fx.tmp, "remote/fs")
    private val scRemote = File(fx.tmp, "remote/scripts")
    /**
     * The socket is closed at once, so the port number is free for the php server started below.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private val api: Process
    private val fs = RemoteStack().apply {
        name = "FS"; kindId = "facturascripts"; apiUrl = "http://127.0.0.1:$port"; sshHost = "okogit-peer"
        // ensureId gives fs an id before it is saved. The vault tests compare vault keys against
        // fs.id.
        path = fsRemote.path; sshUserGroup = "root:root"; useVault = true; ensureId()
    }
    /**
     * Scripts has no API URL and no vault flag, so it is read over SSH and its checkbox shows a
     * key, not a lock.
     */
    private val sc = RemoteStack().apply { name = "Scripts"; kindId = "scripts-rsync"; sshHost = "okogit-peer"; path = scRemote.path; ensureId() }

    init {
        // The peer setup script runs before anything else touches the SSH alias okogit-peer.
        run("sh", File(stubs, "peers.sh").path)
        val w = fx.work
        git(w, "submodule", "add", "-q", File(fx.origins, "a.git").path, "Plugins/Alfa")
        // Locally Alfa is 1.10 and a git submodule, while the remote copy below is 1.0. Beta
        // exists only locally, so its FS cell shows "—".
        w.put("Plugins/Alfa/facturascripts.ini", "name = 'Alfa' ; mío\nversion = 1.10\n")
        w.put("Plugins/Alfa/Table/alfa.xml", "<table>alfa</table>")
        w.put("Plugins/Alfa/vendor/lib.php", "<?php // lib")
        w.put("Plugins/Beta/facturascripts.ini", "version = 2.0\n")
        w.put("Core/Kernel.php", File(stubs, "facturascripts-install/Core/Kernel.php").readText())
        w.put("deploy.sh", "echo v2\n"); w.put("tool.php", "<?php\n")
        // The FS remote is installed first. Alfa is then downgraded on it, and two remote-only
        // items are added: stale.txt inside Alfa and the whole Old plugin, which reads "• 0.5".
        run("sh", File(stubs, "facturascripts-install/install.sh").path, fsRemote.path)
        fsRemote.put("Plugins/Alfa/facturascripts.ini", "version = 1.0\n")
        fsRemote.put("Plugins/Alfa/stale.txt", "old")
        fsRemote.put("Plugins/Old/facturascripts.ini", "version = 0.5\n")
        // deploy.sh differs from the local copy, gone.sh is remote-only, and tool.php exists only
        // locally. This gives one row per kind of difference for Scripts.
        scRemote.put("deploy.sh", "echo old\n"); scRemote.put("gone.sh", "x")
        api = ProcessBuilder("php", "-S", "127.0.0.1:$port", "router.php").directory(File(stubs, "facturascripts-api"))
            .redirectErrorStream(true).redirectOutput(File(fx.tmp, "api.log"))
            .apply { environment()["FS_ROOT"] = fsRemote.path; environment()["FS_TOKEN"] = "tok" }.start()
        // Waits until the server accepts a connection, so the first Refrescar does not fail.
        until("API") { runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess }
        // An ed25519 key without a passphrase becomes the vault identity for age.
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", File(fx.tmp, "idkey").path)
        fx.project
        OkoGitSettings.getInstance().vaultIdentityPath = File(fx.tmp, "idkey").path
        StackStore.save(fx.project, listOf(fs, sc))
        // The token is stored after the stack list is saved, and goes through the vault because fs
        // has useVault set.
        StackSecrets.set(fx.project, fs, "tok")
        Ui.tab(fx.frame, "Versiones")
    }

    @AfterAll fun close() { api.destroy(); fx.close() }

    @Test @Order(1)
    fun `stacks box - a checkbox per stack with lock and health dots, Todos-Ninguno, filters`() {
        Ui.click(fx.frame, "Refrescar")
        until("checkboxes") { boxes().size == 2 }
        assertEquals(listOf("🔒 ⚪⚪ FS", "🔑 ⚪⚪ Scripts"), boxes().map { it.text })
        Ui.click(fx.frame, "Todos")
        // Four columns are Componente, Origen, FS and Scripts. drop(3) skips the two-char lock or
        // key emoji and its space, so the first health dot must be green.
        until("both read") { header().size == 4 && boxes().all { it.isSelected && it.text.drop(3).startsWith("🟢") } }
        assertTrue(buttons().contains("Ninguno"))
        Ui.click(fx.frame, "Ninguno")
        // With no stack selected, only the two fixed columns remain.
        until("none") { header() == listOf("Componente", "Origen") && boxes().none { it.isSelected } }
        select("FS")
        until("FS") { rows().size == 4 }
        Ui.click(fx.frame, "Solo míos")
        assertEquals(setOf("⚙ core", "★ Alfa"), rows().keys)
        Ui.click(fx.frame, "Solo míos"); Ui.click(fx.frame, "Solo diferencias")
        // Solo diferencias drops core, whose FS cell is "✓ 2024.5", and keeps the three rows whose
        // versions differ.
        assertEquals(setOf("★ Alfa", "Beta", "Old"), rows().keys)
        Ui.click(fx.frame, "Solo diferencias")
    }

    @Test @Order(2)
    fun `Refrescar - FS by API with the vault token, Scripts by SSH hashes, a wrong token shows a warning`() {
        select("FS")
        // Waits for the Alfa row because Alfa's cell is the last one filled after the FS read.
        until("FS") { rows()["★ Alfa"]?.get(1) == "⚠ 1" }
        val r = rows()
        assertEquals("✓ 2024.5", r["⚙ core"]!![1]); assertEquals("—", r["Beta"]!![1]); assertEquals("• 0.5", r["Old"]!![1])
        select("Scripts")
        until("Scripts") { header().getOrNull(2) == "Scripts" && rows().containsKey("gone.sh") }
        val s = rows()
        // deploy.sh differs, tool.php is missing remotely and gone.sh exists only remotely.
        assertTrue(s["deploy.sh"]!![1].startsWith("⚠ ") && s["tool.php"]!![1] == "—" && s["gone.sh"]!![1].startsWith("• "), "$s")
        // Mistake: the vault holds a wrong token for FS → 403, ⚠ in its column, red read dot.
        StackSecrets.set(fx.project, fs, "bad")
        select("FS")
        until("wrong token") { header().getOrNull(2) == "FS ⚠" }
        // The 403 comes from the API rejecting the wrong token.
        assertTrue(output().contains("403"), output())
        assertTrue(boxes()[0].text.startsWith("🔒 🔴"))
        // The correct token is restored because later tests read FS again.
        StackSecrets.set(fx.project, fs, "tok")
    }

    @Test @Order(3)
    fun `update - Actualizar lands one plugin and activates it, the core row is refused, Todo and Despliegue limpio on Scripts`() {
        Ui.click(fx.frame, "Refrescar")
        until("FS") { rows()["★ Alfa"]?.get(1) == "⚠ 1" }
        pick("★ Alfa")
        Thread { Ui.click(fx.frame, "Actualizar") }.start()
        Ui.answer("Desplegar «Alfa»", "Sí")
        until("deployed") { rows()["★ Alfa"]?.get(1) == "✓ 1.1" }
        assertTrue(File(fsRemote, "Plugins/Alfa/facturascripts.ini").readText().contains("1.10"))
        // vendor/ is deployed, and activation produces Dinamic/Table/alfa.xml from the plugin's
        // table.
        assertTrue(File(fsRemote, "Plugins/Alfa/vendor/lib.php").isFile && File(fsRemote, "Dinamic/Table/alfa.xml").isFile)
        // A plain deploy does not delete remote-only files.
        assertTrue(File(fsRemote, "Plugins/Alfa/stale.txt").isFile)
        assertTrue(output().contains("activación en okogit-peer:${fsRemote.path}: deploy ok · 1 tablas al dia"), output())
        assertTrue(output().contains("chown: OK"), output())
        pick("⚙ core")
        Thread { Ui.click(fx.frame, "Actualizar") }.start()
        // Deploying the core row is refused with a message dialog instead of a confirmation.
        Ui.answer("No hay componentes locales que desplegar", "Aceptar")
        select("Scripts")
        until("Scripts") { rows()["deploy.sh"]?.get(1)?.startsWith("⚠") == true }
        Thread { Ui.click(fx.frame, "Todo") }.start()
        Ui.answer("Desplegar TODOS", "Sí")
        until("Todo") { rows()["deploy.sh"]?.get(1)?.startsWith("✓") == true }
        assertEquals("echo v2\n", File(scRemote, "deploy.sh").readText())
        assertTrue(File(scRemote, "tool.php").isFile && File(scRemote, "gone.sh").isFile)
        pick("deploy.sh")
        Thread { Ui.click(fx.frame, "Despliegue limpio…") }.start()
        Ui.answer("LIMPIO", "Sí")
        // The second confirmation lists the files to be deleted.
        Ui.answer("• gone.sh", "Borrar y desplegar")
        until("clean") { !File(scRemote, "gone.sh").exists() && !rows().containsKey("gone.sh") }
        assertTrue(File(scRemote, "tool.php").isFile)
    }

    @Test @Order(4)
    fun `Comprobar remoto marks remote-only files with a bin, a click lists them, a clean deploy clears them`() {
        select("FS")
        until("FS") { rows().containsKey("★ Alfa") }
        Thread { Ui.click(fx.frame, "Comprobar remoto…") }.start()
        // "1 stack(s)" because select("FS") unchecked Scripts. "2 componente(s)" counts the FS
        // rows this check covers.
        Ui.answer("comprobar divergencia de 2 componente(s) en 1 stack(s)", "Sí")
        // The bin marks Alfa, which still has the remote-only stale.txt.
        until("bin") { rows()["★ Alfa"]?.get(1) == "✓ 1.1 🗑" }
        assertEquals(listOf("Componente", "Origen", "FS"), header(), "the last read wins, not the slowest")
        assertEquals("—", rows()["Beta"]!![1])
        val i = rows().keys.indexOf("★ Alfa")
        val (x, y) = Ui.edt { val r = table().getCellRect(i, 2, true); r.centerX.toInt() to r.centerY.toInt() }
        // The click is queued with invokeLater, so the dialog it opens does not block the test
        // thread that answers it.
        javax.swing.SwingUtilities.invokeLater { table().dispatchEvent(MouseEvent(table(), MouseEvent.MOUSE_CLICKED, 0L, 0, x, y, 1, false)) }
        Ui.answer("• stale.txt", "Aceptar")
        pick("★ Alfa")
        Thread { Ui.click(fx.frame, "Despliegue limpio…") }.start()
        Ui.answer("LIMPIO", "Sí")
        Ui.answer("• stale.txt", "Borrar y desplegar")
        until("cleaned") { rows()["★ Alfa"]?.get(1) == "✓ 1.1" }
        assertFalse(File(fsRemote, "Plugins/Alfa/stale.txt").exists())
        // The clean deploy removes stale.txt but keeps the deployed vendor files.
        assertTrue(File(fsRemote, "Plugins/Alfa/vendor/lib.php").isFile)
    }

    @Test @Order(5)
    fun `vault box - Comprobar decrypts with age and reports an orphan, Configurar opens Este proyecto`() {
        Ui.click(fx.frame, "Comprobar")
        // One secret, fs's token, encrypted to one recipient, the idkey identity.
        until("vault ok") { labels().any { it == "🟢 1 secretos · 1 destinatarios" } }
        StackSecrets.set(fx.project, RemoteStack().apply { id = "viejo"; useVault = true }, "x")
        Ui.click(fx.frame, "Comprobar")
        // The "viejo" entry has no stack, so reconcile reports one issue among two secrets.
        until("orphan") { labels().any { it == "🔴 1 incidencia(s) · 2 secretos" } }
        assertTrue(output().contains("⚠ viejo: huérfano"), output())
        assertTrue(File(fx.work, ".idea/okogit-vault.age").readText().startsWith("-----BEGIN AGE ENCRYPTED FILE-----"))
        // With another key the vault is not rewritten with the new token alone; an empty token clears an entry.
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", File(fx.tmp, "otherkey").path)
        OkoGitSettings.getInstance().vaultIdentityPath = File(fx.tmp, "otherkey").path
        StackSecrets.set(fx.project, RemoteStack().apply { id = "nuevo"; useVault = true }, "y")
        OkoGitSettings.getInstance().vaultIdentityPath = File(fx.tmp, "idkey").path
        // Writing "nuevo" under otherkey left the vault untouched: the keys read with idkey are
        // still fs.id and viejo.
        assertEquals(setOf(fs.id, "viejo"), StackVault.readAll(fx.project)!!.keys)
        StackSecrets.set(fx.project, RemoteStack().apply { id = "viejo"; useVault = true }, "")
        Ui.click(fx.frame, "Comprobar")
        // The empty token removed viejo, so the vault is back to one secret.
        until("entry cleared") { labels().any { it == "🟢 1 secretos · 1 destinatarios" } }
        Thread { Ui.click(fx.frame, "Configurar…") }.start()
        val d = Ui.dialog("Settings")
        assertTrue(Ui.edt { Ui.all(d).any { (it as? JLabel)?.text.orEmpty().endsWith("Este proyecto") } })
        Ui.click(d, "Cancel")
    }

    @Test @Order(6)
    fun `Probar conexion shows read and update checks and keeps them as the new stack's health`() {
        Thread { Ui.click(fx.frame, "Configurar…") }.start()
        val settings = Ui.dialog("Settings")
        Thread { Ui.click(settings, "+") }.start()
        val d = Ui.dialog("nuevo stack remoto")
        // The field indexes map to name, API URL and token here, and to SSH host and path below.
        Ui.type(d, "FS2", 0); Ui.type(d, "http://127.0.0.1:$port", 1); Ui.type(d, "tok", 2)
        // Mistake: no SSH host → the read works, the update check says there is no channel.
        Ui.click(d, "Probar conexión")
        until("probe 1") { dlabels(d).contains("✗ actualización: sin canal de actualización (SSH o pod)") }
        assertTrue(dlabels(d).contains("✓ lectura: OK — 2 componentes (core 2024.5)"), "${dlabels(d)}")
        Ui.type(d, "okogit-peer", 3); Ui.type(d, fsRemote.path, 4)
        Ui.click(d, "Probar conexión")
        until("probe 2") { dlabels(d).contains("✓ actualización: SSH + php OK · ruta FS válida") }
        Ui.click(d, "Aceptar")
        Ui.click(settings, "OK")
        Ui.click(fx.frame, "Refrescar")
        // FS2 is a new stack without a vault flag, so it shows a key. The two successful probes
        // are kept as its green dots.
        until("health") { Ui.edt { Ui.all(fx.frame).any { (it as? JCheckBox)?.text == "🔑 🟢🟢 FS2" } } }
    }

    @Test @Order(7)
    fun `rules - exclude deltas, an empty SSH host or a non-FS path are refused, a vault stack without its entry is BROKEN`() {
        val st = RemoteStack().apply { deployExcludesRaw = "!vendor/\n# nota\ncache/\n.git" }
        // "!vendor/" removes vendor/ from the defaults, "# nota" is ignored and "cache/" is added.
        // The expected list gets nothing from ".git".
        assertEquals(FacturaScriptsKind.defaultExcludes - "vendor/" + "cache/", st.deployExcludes(FacturaScriptsKind))
        st.deployExcludesRaw = "cache/\n!*"
        // With "!*" the kind's defaults are dropped, leaving only cache/.
        assertEquals(listOf("cache/"), st.deployExcludes(ScriptsRsyncKind))
        val noHost = fs.copyStack().apply { sshHost = "" }
        val res = FacturaScriptsKind.update(fx.project, noHost, null, listOf(UpdateTarget("Alfa", "Alfa", "1.10")), false) {}
        // A missing SSH channel is reported as a failed outcome, not as an exception.
        assertEquals(listOf(UpdateOutcome("Alfa", false, "sin canal SSH configurado")), res.outcomes)
        // A host made only of a space counts as empty.
        assertEquals("host SSH vacío", SshDeploy.deployDir(fx.work.path, fx.work, " ", "/x", emptyList()).message)
        assertEquals("El stack no tiene canal SSH.", assertFailsWith<RuntimeException> { ScriptsRsyncKind.readVersion(fx.project, noHost, null) }.message)
        val bare = File(fx.tmp, "remote").path
        assertEquals("la ruta no parece una instalación FS (falta Plugins/ o Core/Kernel.php): $bare",
            FacturaScriptsKind.verifyUpdateTarget(fx.project, fs.copyStack().apply { path = bare }).message)
        val rep = StackVault.reconcile(listOf(fs, sc, RemoteStack().apply { name = "prod"; useVault = true }), setOf(fs.id, "viejo"))
        // fs is in the vault and its key is present, sc does not use the vault, and prod uses it
        // but has no entry. "viejo" is a vault key with no stack.
        assertEquals(listOf(IN_VAULT_OK, KEYCHAIN_ONLY, BROKEN, ORPHAN), rep.map { it.kind })
    }

    // --- helpers ---------------------------------------------------------------------------------

    private fun File.put(rel: String, text: String) = File(this, rel).apply { parentFile.mkdirs(); writeText(text) }

    private fun run(vararg cmd: String) {
        val p = ProcessBuilder(*cmd).redirectErrorStream(true).start()
        // The merged output is read to the end before waitFor, and it goes into the failure
        // message.
        val out = p.inputStream.bufferedReader().readText()
        assertEquals(0, p.waitFor(), "${cmd.toList()}: $out")
    }

    private fun until(what: String, ms: Long = 60_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        // The EDT is flushed before each check so UI updates are visible. Polls are 100 ms apart.
        while (System.currentTimeMillis() < end) { Fixture.flushEdt(); if (cond()) return; Thread.sleep(100) }
        // rows() and output() are wrapped in runCatching because the table may not exist yet when
        // the wait fails.
        error("timed out: $what\n${runCatching { rows() }.getOrNull()}\n${runCatching { output() }.getOrNull()}")
    }

    /**
     * The component table is the one whose first column is named Componente.
     */
    private fun table(): JTable = Ui.all(fx.frame).filterIsInstance<JTable>().first { it.columnCount > 0 && it.getColumnName(0) == "Componente" }
    private fun header(): List<String> = Ui.edt { table().let { t -> (0 until t.columnCount).map { t.getColumnName(it) } } }
    /** Visible rows: component text → the cells after it (Origen, stacks…). */
    private fun rows(): Map<String, List<String>> = Ui.edt {
        val t = table()
        (0 until t.rowCount).associate { r -> t.getValueAt(r, 0).toString() to (1 until t.columnCount).map { t.getValueAt(r, it).toString() } }
    }
    /**
     * Matching on the " FS" and " Scripts" suffixes excludes FS2, whose text ends in " FS2".
     */
    private fun boxes(): List<JCheckBox> = Ui.edt { Ui.all(fx.frame).filterIsInstance<JCheckBox>().filter { it.isShowing && (it.text.endsWith(" FS") || it.text.endsWith(" Scripts")) } }
    private fun buttons(): List<String> = Ui.edt { Ui.all(fx.frame).filterIsInstance<AbstractButton>().filter { it.isShowing }.map { it.text } }
    private fun labels(): List<String> = Ui.edt { Ui.all(fx.frame).mapNotNull { (it as? JLabel)?.text } }
    private fun dlabels(d: java.awt.Container): List<String> = Ui.edt { Ui.all(d).mapNotNull { (it as? JLabel)?.text } }
    /**
     * The index in rows() equals the table row only while component texts are unique. A missing
     * component gives -1.
     */
    private fun pick(comp: String) { val i = rows().keys.indexOf(comp); Ui.edt { table().setRowSelectionInterval(i, i) } }
    private fun output(): String = Ui.edt { Ui.all(fx.frame).filterIsInstance<JTextArea>().joinToString("\n") { it.text } }

    /** Leaves exactly [name] checked in the stacks box. */
    private fun select(name: String) {
        // doClick only fires where the state differs, so a box already in the wanted state is not
        // toggled and no extra read starts.
        for (n in listOf("FS", "Scripts")) Ui.edt { Ui.all(fx.frame).filterIsInstance<JCheckBox>().first { it.text.endsWith(" $n") }.let { if (it.isSelected != (n == name)) it.doClick() } }
    }
}
