package com.torlavan.okogit.settings

import com.intellij.dvcs.repo.VcsRepositoryManager
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.options.Configurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.CollectionListModel
import com.intellij.ui.ColoredListCellRenderer
import com.intellij.ui.ToolbarDecorator
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBList
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextArea
import com.intellij.ui.treeStructure.Tree
import com.torlavan.okogit.git.RepoHierarchy
import com.torlavan.okogit.services.OkoGitRepoService
import com.torlavan.okogit.stacks.RemoteStack
import com.torlavan.okogit.stacks.StackSecrets
import com.torlavan.okogit.stacks.StackVault
import java.awt.Component
import java.awt.Dimension
import java.awt.FlowLayout
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/**
 * Sección por **proyecto**: repos ignorados, grupos de repos (líderes/hijos), stacks remotos
 * y vault de secretos (age).
 */
class OkoGitProjectConfigurable(private val project: Project) : Configurable {

    /** Un repo marcado: [rel] es la clave; [ignore] → oculto en OkoGit, [ide] → además fuera del VCS del IDE. */
    private class IgnoreRow(val rel: String, val ignore: JBCheckBox, val ide: JBCheckBox)

    private val stacksModel = CollectionListModel<RemoteStack>()
    private val stacksList = JBList(stacksModel)

    // Vault de secretos (age): destinatarios que cifran el fichero versionado .idea/okogit-vault.age.
    private var vaultRecipientsWorking: MutableList<String> = mutableListOf()
    private val vaultStatusLabel = JBLabel()
    private val vaultRecipientsLabel = JBLabel()

    // Informe de «Comprobar vault» (solo lectura).
    private val vaultReportArea = JBTextArea(7, 0).apply {
        isEditable = false
        lineWrap = false
    }

    // Repos candidatos a marcar (snapshot al construir la UI).
    private var ignoreChecks: List<IgnoreRow> = emptyList()

    // ── Grupos (líderes/hijos): trabajo en memoria, aplica al guardar (como los ignorados). ──
    private var groupWorking: MutableList<RepoGroupEntry> = mutableListOf()
    /**
     * Placeholder root, hidden by isRootVisible = false and replaced on every rebuild.
     */
    private val groupTreeModel = DefaultTreeModel(DefaultMutableTreeNode("root"))
    private val groupTree = Tree(groupTreeModel).apply {
        isRootVisible = false
        showsRootHandles = true
        // Group actions act on exactly one repo.
        selectionModel.selectionMode = javax.swing.tree.TreeSelectionModel.SINGLE_TREE_SELECTION
    }

    override fun getDisplayName(): String = "Este proyecto"

    override fun createComponent(): JComponent {
        val panel = JPanel().apply {
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
        }

        // ── sección: repos ignorados ──
        panel.add(sectionSeparator("Repos ignorados (este proyecto)"))
        panel.add(
            JBLabel(
                "Los marcados se ocultan del panel TODOS, la lengüeta Estado, las pestañas y el árbol de proyecto. " +
                    "El IDE los sigue gestionando, salvo que marques además «también fuera del VCS del IDE».",
            ).apply { border = BorderFactory.createEmptyBorder(0, 0, 2, 0) },
        )
        val ps = OkoGitProjectSettings.getInstance(project)
        val svc = project.getService(OkoGitRepoService::class.java)
        val rows = ArrayList<IgnoreRow>()
        val listed = HashSet<String>()

        fun addRow(rel: String, label: String) {
            val ignore = JBCheckBox(label)
            // Subopción: además de ocultarlo en OkoGit, dejar de gestionarlo también con el IDE.
            val ide = JBCheckBox("también fuera del VCS del IDE").apply {
                toolTipText = "<html>Además de ocultarlo en OkoGit, <b>quita su mapeo de raíz VCS</b> " +
                    "(<code>.idea/vcs.xml</code>) y silencia el aviso «Unregistered VCS root».<br>" +
                    "Para clones <b>desechables</b> (p. ej. el entorno de pruebas): así sus cambios no " +
                    "ensucian el commit ni Local Changes del proyecto.<br>" +
                    "<b>No</b> lo marques si quieres seguir gestionando ese repo con el Git de PhpStorm: " +
                    "ignorar en OkoGit es solo visual.</html>"
            }
            ignore.addActionListener {
                // Unchecking the main box also clears the sub-option, so saving drops the IDE
                // level for that repo too.
                ide.isEnabled = ignore.isSelected
                if (!ignore.isSelected) ide.isSelected = false
            }
            rows.add(IgnoreRow(rel, ignore, ide))
            panel.add(JPanel(FlowLayout(FlowLayout.LEFT, 8, 0)).apply {
                alignmentX = Component.LEFT_ALIGNMENT
                isOpaque = false
                add(ignore); add(ide)
            })
        }

        // 1) repos que ve el servicio de OkoGit, con indentación según su profundidad.
        for (node in svc.orderedNodesRaw()) {
            val abs = node.repo.root.path
            val rel = ps.relativize(abs) ?: continue
            // An empty relative path is the project root itself, shown in the group tree as the
            // superproject, and is not offered for ignoring.
            if (rel.isEmpty()) continue
            listed.add(rel)
            // Four spaces per depth level, e.g. depth 2 gives eight spaces; a negative depth is
            // treated as 0.
            addRow(rel, "    ".repeat(node.depth.coerceAtLeast(0)) + rel)
        }
        // 2) repos ya ignorados (en cualquiera de los dos niveles) que no aparecen arriba,
        //    para poder desmarcarlos.
        for (rel in (ps.ignoredRepos + ps.ideIgnoredRepos).distinct()) {
            // Skips paths already listed from the service so each path gets one row.
            if (rel.isEmpty() || rel in listed) continue
            listed.add(rel)
            addRow(rel, "$rel  (no registrado como raíz git en el IDE)")
        }
        if (rows.isEmpty()) {
            panel.add(JBLabel("    (no hay submódulos u otros repos que ignorar)"))
        }
        // Must be set before reset(), which reads these rows to tick the boxes.
        ignoreChecks = rows

        // ── sección: grupos del proyecto (líderes/hijos) ──
        panel.add(sectionSeparator("Grupos del proyecto (líderes y miembros)"))
        panel.add(
            JBLabel(
                "Marca repos como líder (★) y asígnales otros como hijos; reordena hermanos con ↑/↓. " +
                    "El resto se infiere.",
            ).apply { border = BorderFactory.createEmptyBorder(0, 0, 2, 0) },
        )
        panel.add(JBScrollPane(groupTree).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            preferredSize = Dimension(520, 180)
            maximumSize = Dimension(Int.MAX_VALUE, 220)
        })
        panel.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            isOpaque = false
            add(JButton("Marcar líder").apply {
                toolTipText = "Marca el repo seleccionado como cabeza de grupo."
                addActionListener { groupMarkLeader() }
            })
            add(JButton("Asignar a líder…").apply {
                toolTipText = "Asigna el repo seleccionado como hijo de un líder."
                addActionListener { groupAssignToLeader() }
            })
            add(JButton("Independiente").apply {
                toolTipText = "Quita el rol de líder o la asignación: el repo vuelve a inferirse bajo el super."
                addActionListener { groupMakeIndependent() }
            })
            add(JButton("↑").apply {
                toolTipText = "Subir entre hermanos"
                addActionListener { groupMove(-1) }
            })
            add(JButton("↓").apply {
                toolTipText = "Bajar entre hermanos"
                addActionListener { groupMove(1) }
            })
        })

        // ── sección: stacks remotos ──
        panel.add(sectionSeparator("Stacks remotos (este proyecto)"))
        panel.add(
            JBLabel(
                "Entornos contra los que compara la lengüeta «Versiones». El secreto se guarda en el " +
                    "PasswordSafe, no en el XML.",
            ).apply { border = BorderFactory.createEmptyBorder(0, 0, 2, 0) },
        )
        stacksList.cellRenderer = object : ColoredListCellRenderer<RemoteStack>() {
            override fun customizeCellRenderer(
                list: JList<out RemoteStack>,
                value: RemoteStack?,
                index: Int,
                selected: Boolean,
                hasFocus: Boolean,
            ) {
                // A null cell value renders nothing.
                value ?: return
                // 🔒 = el secreto va en el vault age; 🔑 = en el PasswordSafe local.
                val lock = if (value.useVault) "🔒" else "🔑"
                // El punto refleja la última comprobación guardada en local: 🟢 OK · 🔴 error · ⚪ sin probar.
                val h = OkoGitLocalSettings.getInstance(project).healthOf(value.id)
                val status = when {
                    // No stored health result means the stack was never checked.
                    h == null -> "⚪"
                    h.ok -> "🟢"
                    else -> "🔴"
                }
                val channels = buildList {
                    if (value.apiUrl.isNotBlank()) add("API")
                    if (value.sshHost.isNotBlank()) add("SSH")
                }.joinToString("+").ifEmpty { "—" }
                append("$lock $status ${value.name}   —   ${value.kindId} / $channels")
                toolTipText = (if (value.useVault) "Secreto en el vault age" else "Secreto en el PasswordSafe") +
                    " · " +
                    (if (h == null) "sin probar" else "${if (h.ok) "OK" else "Fallo"} · ${formatHealthTime(h.checkedAt)}" +
                        (if (h.message.isNotBlank()) " · ${h.message}" else ""))
            }
        }
        val decorator = ToolbarDecorator.createDecorator(stacksList)
            .setAddAction {
                val d = RemoteStackDialog(project, null)
                if (d.showAndGet()) {
                    val stack = d.result()
                    stacksModel.add(stack)
                    // The secret is stored as soon as the dialog is accepted, not on apply, so
                    // cancelling the settings page does not undo it.
                    StackSecrets.set(project, stack, d.secret())
                    warnIfSharedButNotTraveling(stack)
                    stacksList.repaint()
                }
            }
            .setEditAction {
                // selectedIndex is -1 when nothing is selected.
                val i = stacksList.selectedIndex
                if (i >= 0) {
                    val d = RemoteStackDialog(project, stacksModel.getElementAt(i))
                    if (d.showAndGet()) {
                        val stack = d.result()
                        // Replaced at the same index so the stack keeps its position.
                        stacksModel.setElementAt(stack, i)
                        StackSecrets.set(project, stack, d.secret())
                        warnIfSharedButNotTraveling(stack)
                        stacksList.repaint()
                    }
                }
            }
            .setRemoveAction {
                val i = stacksList.selectedIndex
                if (i >= 0) {
                    // The PasswordSafe entry of a stack not yet applied is cleared now; a stored
                    // stack's on apply, so cancelling the page keeps the stack and its secret.
                    val removed = stacksModel.getElementAt(i)
                    if (StackStore.all(project).none { it.id == removed.id }) StackSecrets.keychainClear(project, removed)
                    stacksModel.remove(i)
                }
            }
        panel.add(decorator.createPanel().apply {
            alignmentX = Component.LEFT_ALIGNMENT
            preferredSize = Dimension(520, 140)
            maximumSize = Dimension(Int.MAX_VALUE, 160)
        })

        // ── sección: vault de secretos (age) ──
        panel.add(sectionSeparator("Vault de secretos (age)"))
        panel.add(
            JBLabel(
                "Cifra los secretos con age y los versiona con el proyecto para compartirlos. Requiere " +
                    "«age» en el sistema; la clave privada se resuelve por equipo (no viaja).",
            ).apply { border = BorderFactory.createEmptyBorder(0, 0, 2, 0) },
        )
        vaultStatusLabel.alignmentX = Component.LEFT_ALIGNMENT
        panel.add(vaultStatusLabel)
        panel.add(JPanel(FlowLayout(FlowLayout.LEFT, 4, 2)).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            isOpaque = false
            add(vaultRecipientsLabel)
            add(JButton("Editar destinatarios…").apply {
                toolTipText = "Claves públicas SSH (una por línea) a las que se cifra el vault. Vacío = " +
                    "usar la pubkey local ~/.ssh/id_rsa.pub."
                addActionListener { editRecipients() }
            })
            add(JButton("Mover secreto a age (vault)").apply {
                toolTipText = "Migra el secreto del stack seleccionado del PasswordSafe al vault cifrado."
                addActionListener { migrateSelectedToVault() }
            })
            add(JButton("Comprobar vault").apply {
                toolTipText = "Descifra el vault y concilia qué stacks tienen el secreto dentro (opera contra el disco/age)."
                addActionListener { checkVault() }
            })
        })
        panel.add(JBScrollPane(vaultReportArea).apply {
            alignmentX = Component.LEFT_ALIGNMENT
            preferredSize = Dimension(520, 150)
            maximumSize = Dimension(Int.MAX_VALUE, 200)
        })

        // Fills all widgets from the stored settings; it relies on the rows and models built
        // above.
        reset()
        refreshVaultUi()
        // El panel entero va dentro de un scroll.
        return JBScrollPane(panel)
    }

    // ─────────────────────────────────────── vault de secretos ───────────────────────────────────────

    /** Destinatarios efectivos mostrados: los de trabajo, o el default (pubkey local) si están vacíos. */
    private fun effectiveRecipients(): List<String> =
        vaultRecipientsWorking.map { it.trim() }.filter { it.isNotEmpty() }.ifEmpty {
            // If no local public key is found this yields an empty list, which the migration
            // rejects.
            listOfNotNull(StackVault.defaultRecipient())
        }

    private fun refreshVaultUi() {
        vaultRecipientsLabel.text = "Destinatarios: ${effectiveRecipients().size} configurado(s)"
        // Placeholder shown until the background check posts its result.
        vaultStatusLabel.text = "age: comprobando…"
        // Comprobar age puede bloquear: fuera del EDT y volcamos el estado al label.
        ApplicationManager.getApplication().executeOnPooledThread {
            val ok = StackVault.available()
            val pubHint = if (ok) StackVault.identityPath() else null
            // ModalityState.any() lets the label update while the modal settings dialog is still
            // open; otherwise the update would wait until it closes.
            ApplicationManager.getApplication().invokeLater({
                vaultStatusLabel.text = if (ok) "age: disponible · identidad: ${pubHint ?: "(no encontrada)"}"
                else "age: no disponible — instala «age» para usar el vault (los secretos seguirán en el PasswordSafe)."
            }, ModalityState.any())
        }
    }

    /**
     * Comprueba el vault contra el disco/age y concilia qué stacks tienen el secreto dentro.
     * Se ejecuta fuera del EDT y vuelca el informe cuando termina.
     */
    private fun checkVault() {
        vaultReportArea.text = "Comprobando…"
        val stacksNow = stacksModel.items.map { it.copyStack() }   // snapshot (el modelo es del EDT)
        val recipCount = effectiveRecipients().size
        ApplicationManager.getApplication().executeOnPooledThread {
            val d = StackVault.diagnose(project)
            ApplicationManager.getApplication().invokeLater({
                vaultReportArea.text = renderVaultReport(d, stacksNow, recipCount)
                vaultReportArea.caretPosition = 0
                // Vault sano si age anda, el vault lee y la conciliación no marca rotura ni huérfanos.
                val concile = when {
                    // Without a decrypted vault there is nothing to reconcile; bad stays 0, but ok
                    // is still false through d.decrypted.
                    d.decrypted -> StackVault.reconcile(stacksNow, d.vaultSecretNames.toSet())
                    else -> emptyList()
                }
                val bad = concile.count {
                    it.kind == StackVault.ReconcileKind.BROKEN || it.kind == StackVault.ReconcileKind.ORPHAN
                }
                // Healthy only when all three hold: age present, vault decrypted, and no broken or
                // orphan entries.
                val ok = d.ageAvailable && d.decrypted && bad == 0
                val detail = when {
                    // Checked in order, so a missing age binary is reported before any decryption
                    // error.
                    !d.ageAvailable -> "age no disponible"
                    !d.decrypted -> d.errorMessage ?: "no se pudo leer el vault"
                    bad > 0 -> "$bad incidencia(s) · ${d.vaultSecretNames.size} secretos"
                    else -> "${d.vaultSecretNames.size} secretos · ${d.recipients.size} destinatarios"
                }
                // Guarda el resultado de la comprobación en los ajustes locales.
                OkoGitLocalSettings.getInstance(project).setVaultCheck(ok, detail, d.vaultSecretNames.size)
                stacksList.repaint()
            }, ModalityState.any())
        }
    }

    /** Construye el texto del informe a partir del diagnóstico y los stacks actuales. */
    private fun renderVaultReport(
        d: StackVault.Diagnosis,
        stacks: List<RemoteStack>,
        recipCount: Int,
    ): String = buildString {
        // The version suffix is shown only when one was detected.
        appendLine(if (d.ageAvailable) "age: ✓ disponible${d.version?.let { " ($it)" } ?: ""}" else "age: ✗ no disponible")
        appendLine("identidad: ${d.identityPath ?: "(no encontrada)"}")
        appendLine("destinatarios: $recipCount configurado(s)")
        appendLine("fichero: .idea/okogit-vault.age  ${if (d.fileExists) "(✓ presente · ${formatSize(d.fileSize)})" else "(— no existe todavía)"}")
        if (d.decrypted) {
            // Muestra el nombre del stack cuando se conoce; si no, la clave guardada en el vault.
            val names = d.vaultSecretNames.map { key ->
                stacks.firstOrNull { it.id == key || it.name == key }?.name ?: key
            }
            appendLine("secretos en vault: ${names.size}${if (names.isEmpty()) "" else "  [${names.joinToString(", ")}]"}")
        } else {
            appendLine("secretos en vault: — no se pudo descifrar${d.errorMessage?.let { ": $it" } ?: ""}")
        }
        appendLine()
        appendLine("Conciliación stack ↔ vault:")
        if (stacks.isEmpty()) {
            appendLine("  (no hay stacks definidos)")
        } else if (!d.decrypted) {
            // Without decryption, each line falls back to the stack's own useVault flag.
            stacks.forEach { st ->
                if (st.useVault) appendLine("  🔒 ${st.name} — (vault no legible: no se puede confirmar)")
                else appendLine("  🔑 ${st.name} — solo keychain")
            }
        } else {
            for (r in StackVault.reconcile(stacks, d.vaultSecretNames.toSet())) {
                val line = when (r.kind) {
                    StackVault.ReconcileKind.IN_VAULT_OK -> "  🔒 ${r.name} — en vault ✓"
                    StackVault.ReconcileKind.KEYCHAIN_ONLY -> "  🔑 ${r.name} — solo keychain"
                    StackVault.ReconcileKind.BROKEN -> "  ⚠ ${r.name} — useVault pero NO está en el vault (usa keychain)"
                    StackVault.ReconcileKind.ORPHAN -> "  ⚠ ${r.name} — (huérfano) secreto en el vault sin stack"
                }
                appendLine(line)
            }
        }
    }

    /**
     * 1536 bytes gives "1.5 KB" and 1024 gives "1.0 KB". format uses the default locale, so the
     * decimal mark may be a comma.
     */
    private fun formatSize(bytes: Long): String = when {
        bytes < 1024 -> "$bytes B"
        bytes < 1024 * 1024 -> "%.1f KB".format(bytes / 1024.0)
        else -> "%.1f MB".format(bytes / (1024.0 * 1024.0))
    }

    private fun editRecipients() {
        val current = vaultRecipientsWorking.joinToString("\n")
        val entered = Messages.showMultilineInputDialog(
            project,
            "Claves públicas SSH, una por línea (déjalo vacío para usar la pubkey local ~/.ssh/id_rsa.pub):",
            "OkoGit: destinatarios del vault",
            current, null, null,
        ) ?: return
        // One key per line, trimmed, with blank lines removed. A cancelled dialog returned
        // earlier, leaving the list unchanged.
        vaultRecipientsWorking = entered.lines().map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()
        refreshVaultUi()
    }

    /**
     * Avisa si el stack quedó marcado como compartido (`useVault`) pero el secreto NO va a viajar (vault age no
     * operativo).
     */
    private fun warnIfSharedButNotTraveling(stack: RemoteStack) {
        // Warns only when useVault is set but the secret will not travel.
        if (stack.useVault && !StackSecrets.willTravel(project, stack)) {
            Messages.showWarningDialog(
                project,
                "«${stack.name}» está marcado como compartido, pero el vault age no está operativo (falta " +
                    "«age» o destinatarios), así que el token se ha guardado en el PasswordSafe local y NO " +
                    "viajará por git. Configura «age»/destinatarios y vuelve a guardar el token para compartirlo.",
                "OkoGit: el secreto no viajará todavía",
            )
        }
    }

    /** Migra el secreto del stack seleccionado del PasswordSafe al vault cifrado y activa `useVault`. */
    private fun migrateSelectedToVault() {
        val i = stacksList.selectedIndex
        if (i < 0) {
            Messages.showInfoMessage(project, "Selecciona un stack de la lista.", "OkoGit: mover secreto a age")
            return
        }
        val stack = stacksModel.getElementAt(i)
        if (!StackVault.available()) {
            Messages.showWarningDialog(
                project,
                "«age» no está disponible en el sistema. Instálalo para usar el vault.",
                "OkoGit: mover secreto a age",
            )
            return
        }
        if (stack.useVault) {
            Messages.showInfoMessage(project, "El stack «${stack.name}» ya usa el vault.", "OkoGit: mover secreto a age")
            return
        }
        val recips = effectiveRecipients()
        if (recips.isEmpty()) {
            Messages.showWarningDialog(
                project,
                "No hay destinatarios: añade una clave pública o crea ~/.ssh/id_rsa.pub.",
                "OkoGit: mover secreto a age",
            )
            return
        }
        // A missing entry becomes "", which is treated the same as no secret.
        val secret = StackSecrets.keychainGet(project, stack).orEmpty()
        if (secret.isEmpty()) {
            Messages.showWarningDialog(
                project,
                "No hay ningún secreto en el PasswordSafe para «${stack.name}».",
                "OkoGit: mover secreto a age",
            )
            return
        }
        // The vault is written before the PasswordSafe entry is cleared. A failed encryption
        // returns here with the secret still in the PasswordSafe.
        try {
            StackVault.put(project, stack, secret, recips)
        } catch (e: Exception) {
            Messages.showErrorDialog(
                project,
                "No se pudo cifrar el vault: ${e.message}",
                "OkoGit: mover secreto a age",
            )
            return
        }
        // El secreto ya está en el vault: se vacía del PasswordSafe.
        StackSecrets.keychainClear(project, stack)
        // The model receives a new element with useVault set instead of the selected one being
        // edited in place.
        val toggled = stack.copyStack()
        toggled.useVault = true
        stacksModel.setElementAt(toggled, i)
        // Persiste los destinatarios de trabajo y los stacks.
        OkoGitProjectSettings.getInstance(project).vaultRecipients =
            vaultRecipientsWorking.toMutableList()
        StackStore.save(project, stacksModel.items)
        stacksList.repaint()
        refreshVaultUi()
        Messages.showInfoMessage(
            project,
            "Secreto de «${stack.name}» movido al vault age.\n\n" +
                "Para compartirlo, versiónalo y commitea:\n" +
                "  git add -f .idea/okogit-vault.age .idea/okogit.xml",
            "OkoGit: secreto migrado",
        )
    }

    override fun isModified(): Boolean {
        val ps = OkoGitProjectSettings.getInstance(project)
        // Only paths that have a row are compared; stored entries without a row never mark the
        // page modified.
        if (ignoreChecks.any { it.ignore.isSelected != (it.rel in ps.ignoredRepos) }) return true
        if (ignoreChecks.any { it.ide.isSelected != (it.rel in ps.ideIgnoredRepos) }) return true
        // Entries without a real decision are dropped and the rest sorted, so order and default
        // entries do not count as changes.
        if (normalizedGroups(groupWorking) != normalizedGroups(ps.groups)) return true
        // Not sorted: reordering stacks counts as a change. The secret is not part of the
        // comparison.
        if (normalizedStacks(stacksModel.items) != normalizedStacks(StackStore.all(project))) return true
        // Trimmed and blank-filtered like apply() stores them, but list order still matters.
        val wanted = vaultRecipientsWorking.map { it.trim() }.filter { it.isNotEmpty() }
        val stored = ps.vaultRecipients.map { it.trim() }.filter { it.isNotEmpty() }
        return wanted != stored
    }

    override fun apply() {
        // 1) repos ignorados: conserva las rutas que no están en el snapshot y guarda las marcadas.
        val ps = OkoGitProjectSettings.getInstance(project)
        val shown = ignoreChecks.map { it.rel }.toSet()
        // Only paths that have no row are kept from the stored list, such as entries added to the
        // settings after the rows were built. Rows always win for the paths they show.
        val kept = ps.ignoredRepos.filterNot { it in shown }
        val marked = ignoreChecks.filter { it.ignore.isSelected }.map { it.rel }
        val newIgnored = (kept + marked).distinct().toMutableList()
        // Compared as sets, so a change only in order or duplicates does not count as a change.
        val ignoredChanged = newIgnored.toSet() != ps.ignoredRepos.toSet()
        ps.ignoredRepos = newIgnored

        // 1b) nivel IDE (subopción): misma conservación/cambio que el nivel OkoGit, sobre su propia
        //     lista. La subcasilla solo se habilita con el nivel OkoGit marcado.
        val keptIde = ps.ideIgnoredRepos.filterNot { it in shown }
        val markedIde = ignoreChecks.filter { it.ide.isSelected }.map { it.rel }
        val newIdeIgnored = (keptIde + markedIde).distinct().toMutableList()
        val ideIgnoredChanged = newIdeIgnored.toSet() != ps.ideIgnoredRepos.toSet()
        // Repos a los que se les ha quitado el nivel IDE; se calcula antes de sobrescribir la lista.
        val restoredFromIde = ps.ideIgnoredRepos.filterNot { it in newIdeIgnored }
        ps.ideIgnoredRepos = newIdeIgnored

        // 1c) grupos: guarda la copia de trabajo.
        val groupsChanged = normalizedGroups(groupWorking) != normalizedGroups(ps.groups)
        // Stores fresh copies so later edits to the working list do not reach the stored settings.
        ps.groups = groupWorking.map { copyEntry(it) }.toMutableList()

        // 2) stacks remotos. Los quitados de la lista pierden aquí su entrada del PasswordSafe.
        val keptIds = stacksModel.items.map { it.id }.toSet()
        StackStore.all(project).filterNot { it.id in keptIds }.forEach { StackSecrets.keychainClear(project, it) }
        StackStore.save(project, stacksModel.items)
        // La lista se muestra en el orden del almacén (compartidos primero), como en reset().
        stacksModel.replaceAll(StackStore.all(project))
        // Poda el estado local de salud de los stacks ya borrados.
        OkoGitLocalSettings.getInstance(project).pruneHealth(stacksModel.items.map { it.id }.toSet())
        // 3) destinatarios del vault de secretos.
        ps.vaultRecipients = vaultRecipientsWorking.map { it.trim() }.filter { it.isNotEmpty() }.toMutableList()

        // 4) si cambió el nivel IDE, aplica las raíces VCS del IDE y re-escanea antes de avisar
        //    del cambio de mapeo.
        if (ideIgnoredChanged) {
            project.getService(OkoGitRepoService::class.java)?.let {
                it.enforceIdeIgnoredRoots(restoredFromIde)
                it.rescanRoots()
            }
        }
        // Stack and recipient changes alone publish nothing; only ignore or group changes do.
        if (ignoredChanged || ideIgnoredChanged || groupsChanged) {
            // Avisa del cambio de mapeo para que el panel TODOS se refresque.
            project.messageBus
                .syncPublisher(VcsRepositoryManager.VCS_REPOSITORY_MAPPING_UPDATED)
                .mappingChanged()
        }
    }

    override fun reset() {
        val ps = OkoGitProjectSettings.getInstance(project)
        val ignoredSet = ps.ignoredRepos.toSet()
        val ideSet = ps.ideIgnoredRepos.toSet()
        for (row in ignoreChecks) {
            row.ignore.isSelected = row.rel in ignoredSet
            row.ide.isSelected = row.rel in ideSet
            // The sub-option is enabled only while the main box is ticked, mirroring the click
            // listener.
            row.ide.isEnabled = row.ignore.isSelected
        }
        // Grupos: copia de trabajo desde los ajustes + reconstruye el árbol.
        groupWorking = ps.groups.map { copyEntry(it) }.toMutableList()
        rebuildGroupTree()
        stacksModel.replaceAll(StackStore.all(project))
        vaultRecipientsWorking = ps.vaultRecipients.toMutableList()
        refreshVaultUi()
    }

    // ─────────────────────────────────────── grupos líder/hijos ───────────────────────────────────────

    private fun copyEntry(from: RepoGroupEntry): RepoGroupEntry = RepoGroupEntry().also {
        it.path = from.path
        it.leader = from.leader
        it.leaderPath = from.leaderPath
        it.order = from.order
    }

    private fun workingEntry(rel: String): RepoGroupEntry? = groupWorking.firstOrNull { it.path == rel }

    /** Aplica [block] a la entrada de trabajo de [rel]; la crea y la añade si no existía. */
    private fun mutateEntry(rel: String, block: (RepoGroupEntry) -> Unit) {
        val e = workingEntry(rel) ?: RepoGroupEntry().also { it.path = rel; groupWorking.add(it) }
        block(e)
    }

    /** Default por camino (sin rol ni orden) = ninguna decisión → se inferirá; no se persiste. */
    private fun pruneDefaults() {
        // An entry with no leader role, no leader path and a negative order carries no decision
        // and is removed.
        groupWorking.removeAll { !it.leader && it.leaderPath.isEmpty() && it.order < 0 }
    }

    /** Suelta a los hijos de [rel] para que vuelvan a inferirse. */
    private fun freeChildrenOf(rel: String) {
        // Children of rel lose their explicit leader and fall back to inference.
        groupWorking.filter { it.leaderPath == rel }.forEach { it.leaderPath = "" }
    }

    /** Grouping en memoria a partir de la copia de trabajo. */
    private fun workingGrouping(): RepoHierarchy.Grouping = object : RepoHierarchy.Grouping {
        override fun isLeader(rel: String) = workingEntry(rel)?.leader == true
        // An empty leaderPath means no leader, reported as null.
        override fun leaderOf(rel: String) = workingEntry(rel)?.leaderPath?.ifEmpty { null }
        // No entry reads as -1, the same "no order" value pruneDefaults discards.
        override fun orderOf(rel: String) = workingEntry(rel)?.order ?: -1
    }

    /** rel → nombre del repo, para el título del popup «Asignar a líder». */
    private fun repoRelNames(): Map<String, String> {
        val ps = OkoGitProjectSettings.getInstance(project)
        val svc = project.getService(OkoGitRepoService::class.java)
        // Skips repos outside the project and the superproject itself (empty relative path).
        return svc.orderedNodesRaw()
            .mapNotNull { n -> ps.relativize(n.repo.root.path)?.takeIf { it.isNotEmpty() }?.let { it to n.repo.root.name } }
            .toMap()
    }

    /** Reconstruye el árbol desde la jerarquía inferida con el grouping en memoria. */
    private fun rebuildGroupTree() {
        val ps = OkoGitProjectSettings.getInstance(project)
        val svc = project.getService(OkoGitRepoService::class.java)
        val repos = svc.orderedNodesRaw().map { it.repo }
        val nodes = RepoHierarchy.ordered(repos, project.basePath, workingGrouping())
        val root = DefaultMutableTreeNode("root")
        // Holds the last node seen at each depth. This relies on nodes arriving parent-first.
        // Example: depths 0,1,1,0,1 put the first two depth-1 nodes under the first top node and
        // the last one under the second. A missing parent depth falls back to root.
        val parentAtDepth = HashMap<Int, DefaultMutableTreeNode>()
        for (n in nodes) {
            // Repos whose path cannot be made relative to the project are left out of the tree.
            val rel = ps.relativize(n.repo.root.path) ?: continue
            val leader = workingGrouping().leaderOf(rel)
            val row = GroupRow(rel, n.repo.root.name, n.leader, leader)
            val node = DefaultMutableTreeNode(row)
            // Depth 0 hangs from the hidden root.
            val parent = if (n.depth == 0) root else (parentAtDepth[n.depth - 1] ?: root)
            parent.add(node)
            parentAtDepth[n.depth] = node
        }
        groupTreeModel.setRoot(root)
        // Expande todo para que se vean líder → hijos de un vistazo.
        for (i in 0 until groupTree.rowCount) groupTree.expandRow(i)
    }

    /** rel del nodo seleccionado, o null si es el superproyecto / nada. */
    private fun selectedGroupRel(): String? {
        val tn = groupTree.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return null
        val row = tn.userObject as? GroupRow ?: return null
        // The superproject row yields null, so every group action does nothing on it.
        return row.rel.takeIf { !row.isSuper }
    }

    /** Re-selecciona el nodo [rel] tras reconstruir el árbol. */
    private fun rebuildAndSelect(rel: String?) {
        rebuildGroupTree()
        if (rel == null) return
        val root = groupTreeModel.root as? DefaultMutableTreeNode ?: return
        // Returns at the first node whose path matches.
        val e = root.depthFirstEnumeration()
        while (e.hasMoreElements()) {
            val n = e.nextElement() as DefaultMutableTreeNode
            if ((n.userObject as? GroupRow)?.rel == rel) {
                val path = TreePath(n.path)
                groupTree.selectionPath = path
                groupTree.scrollPathToVisible(path)
                return
            }
        }
    }

    private fun groupMarkLeader() {
        val rel = selectedGroupRel() ?: return
        mutateEntry(rel) { it.leader = true; it.leaderPath = "" }   // un líder no cuelga de otro líder
        rebuildAndSelect(rel)
    }

    private fun groupMakeIndependent() {
        val rel = selectedGroupRel() ?: return
        // Children are released before the role is removed so none keep pointing at a former
        // leader.
        freeChildrenOf(rel)
        mutateEntry(rel) { it.leader = false; it.leaderPath = "" }
        pruneDefaults()
        rebuildAndSelect(rel)
    }

    private fun groupAssignToLeader() {
        val rel = selectedGroupRel() ?: return
        // Only repos explicitly marked leader in the working copy are offered, never the selected
        // repo itself.
        val leaders = groupWorking.filter { it.leader }.map { it.path }.filter { it != rel }
        if (leaders.isEmpty()) {
            Messages.showInfoMessage(project, "Primero marca algún repo como líder.", "OkoGit: asignar a líder")
            return
        }
        val names = repoRelNames()
        JBPopupFactory.getInstance()
            .createPopupChooserBuilder(leaders.toMutableList())
            .setTitle("Asignar «${names[rel] ?: rel}» a líder")
            .setItemChosenCallback { leaderRel ->
                freeChildrenOf(rel)                         // si era líder, los suyos quedan libres
                mutateEntry(rel) { it.leader = false; it.leaderPath = leaderRel }
                pruneDefaults()
                rebuildAndSelect(rel)
            }
            .createPopup()
            .showInCenterOf(groupTree)
    }

    private fun groupMove(delta: Int) {
        val tn = groupTree.lastSelectedPathComponent as? DefaultMutableTreeNode ?: return
        val row = tn.userObject as? GroupRow ?: return
        if (row.isSuper) return
        val parent = tn.parent as? DefaultMutableTreeNode ?: return
        // Every child is expected to carry a GroupRow.
        val siblings = (0 until parent.childCount).map { (parent.getChildAt(it) as DefaultMutableTreeNode).userObject as GroupRow }
        val i = siblings.indexOfFirst { it.rel == row.rel }
        val j = i + delta
        // The first sibling cannot move up and the last cannot move down.
        if (i < 0 || j !in siblings.indices) return
        val order = siblings.map { it.rel }.toMutableList()
        val tmp = order[j]; order[j] = order[i]; order[i] = tmp
        // Every sibling's position is rewritten, not just the two swapped, so the whole sibling
        // list becomes pinned. The superproject's empty path is skipped. Example: siblings a,b,c
        // with c moved up (i=2, j=1) store a=0, c=1, b=2.
        order.forEachIndexed { idx, r -> if (r.isNotEmpty()) mutateEntry(r) { it.order = idx } }
        rebuildAndSelect(row.rel)
    }

    /** Vista comparable del set de grupos (solo entradas con decisión real). */
    private fun normalizedGroups(list: List<RepoGroupEntry>): List<String> = list
        .filter { it.leader || it.leaderPath.isNotEmpty() || it.order >= 0 }
        .map { "${it.path}|${it.leader}|${it.leaderPath}|${it.order}" }
        .sorted()

    /** Vista comparable del set de stacks (incluye TODA la config, token aparte) para detectar cambios. */
    private fun normalizedStacks(list: List<RemoteStack>): List<String> = list.map {
        "${it.id}|${it.name}|${it.kindId}|${it.apiUrl}|${it.sshHost}|${it.path}|" +
            "${it.sshUserGroup}|${it.sshChmod}|${it.phpBinary}|${it.podContainer}|${it.podPath}|" +
            "${it.useVault}|${it.deployExcludesRaw}"
    }

    // ─────────────────────────────────────── helpers UI ───────────────────────────────────────

    /** Fecha corta de la última comprobación (epoch ms); "" si nunca hubo ninguna. */
    private fun formatHealthTime(millis: Long): String =
        if (millis <= 0) "" else SimpleDateFormat("dd/MM HH:mm").format(Date(millis))

    /** Nodo del árbol de agrupación + su etiqueta. */
    private class GroupRow(val rel: String, val name: String, val leader: Boolean, val childOf: String?) {
        // An empty relative path marks the superproject row.
        val isSuper get() = rel.isEmpty()
        override fun toString(): String = buildString {
            when {
                isSuper -> append("$name  (superproyecto)")
                leader -> append("★ $name")
                childOf != null -> append(name)
                else -> append(name)
            }
        }
    }
}
