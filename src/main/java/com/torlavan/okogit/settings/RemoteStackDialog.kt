/*
 * A dialog that creates or edits a RemoteStack: fields are prefilled from `initial`, and the
 * selected kind decides which channel sections (API, SSH, Pod) are shown. The same field
 * components are reused each time the channel form is rebuilt, so typed values survive switching
 * kinds. result() then copies only the fields of the channels that kind declares. doValidate
 * requires at least one declared channel with its key field filled. The connection test runs
 * readVersion and verifyUpdateTarget on a pooled thread and stores both outcomes as health under
 * the stack id that result() gives. The token travels separately through secret().
 */
package com.torlavan.okogit.settings

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBLabel
import com.intellij.util.ui.FormBuilder
import com.torlavan.okogit.stacks.RemoteStack
import com.torlavan.okogit.stacks.StackKind
import com.torlavan.okogit.stacks.StackKindRegistry
import com.torlavan.okogit.stacks.StackSecrets
import com.torlavan.okogit.stacks.StackVault
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

/**
 * Crear/editar un stack remoto. Formulario genérico por el **tipo de stack**
 * (plataforma) + **canales** habilitados para él (API, SSH, Pod).
 */
class RemoteStackDialog(private val project: Project, private val initial: RemoteStack?) : DialogWrapper(project) {

    /**
     * result() trims the name, and doValidate rejects a blank one.
     */
    private val nameField = com.intellij.ui.components.JBTextField(initial?.name.orEmpty()).apply { columns = 24 }
    /**
     * Lists every registered kind by displayName. A missing or unknown kindId falls back to the
     * default kind. The combo is disabled when editing, so an existing stack keeps its kind.
     */
    private val kindCombo = ComboBox(StackKindRegistry.all().toTypedArray()).apply {
        renderer = SimpleListCellRenderer.create("") { it?.displayName ?: "" }
        selectedItem = StackKindRegistry.byId(initial?.kindId.orEmpty()) ?: StackKindRegistry.default()
        isEnabled = initial == null
    }

    // Compartir vía age + indicador vivo.
    private val shareCheck = com.intellij.ui.components.JBCheckBox("Compartir con el equipo (viaja por git; secreto cifrado con age)").apply {
        // A new stack starts as local, not shared.
        isSelected = initial?.useVault ?: false
        toolTipText = "Sin marcar: el stack y su token son locales de este equipo y no viajan por git."
    }
    /**
     * The text is set by refreshShareHint. The single space reserves the label's height before the
     * first refresh.
     */
    private val shareHint = JBLabel(" ").apply { foreground = com.intellij.ui.JBColor.GRAY }

    // Canal API
    private val apiUrlField = com.intellij.ui.components.JBTextField(initial?.apiUrl.orEmpty()).apply { columns = 36 }
    /**
     * For an existing stack the stored secret is loaded here. It never goes into RemoteStack and
     * is read back only through secret().
     */
    private val secretField = com.intellij.ui.components.JBPasswordField()
        .apply { columns = 36; text = initial?.let { StackSecrets.get(project, it) }.orEmpty() }
    // Canal SSH
    private val sshHostField = com.intellij.ui.components.JBTextField(initial?.sshHost.orEmpty()).apply { columns = 24 }
    private val pathField = com.intellij.ui.components.JBTextField(initial?.path.orEmpty()).apply { columns = 36 }
    private val userGroupField = com.intellij.ui.components.JBTextField(initial?.sshUserGroup.orEmpty()).apply { columns = 20 }
    /**
     * A new stack starts with "D755,F644". A value cleared by the user is saved and shown blank,
     * which means chmod is not forced.
     */
    private val chmodField = com.intellij.ui.components.JBTextField(initial?.sshChmod ?: "D755,F644").apply { columns = 12 }
    /**
     * Both the SSH and Pod sections use this single field, and buildChannelsForm adds it to at
     * most one of them.
     */
    private val phpField = com.intellij.ui.components.JBTextField(initial?.phpBinary.orEmpty()).apply { columns = 16 }
    /**
     * Raw lines are saved as deployExcludesRaw. showEffectiveExcludes also scans these lines for a
     * lone "!*".
     */
    private val deployExcludesArea = com.intellij.ui.components.JBTextArea(initial?.deployExcludesRaw.orEmpty(), 3, 36)
    private val effectiveExcludesButton = javax.swing.JButton("Ver exclusiones efectivas…").apply { addActionListener { showEffectiveExcludes() } }
    // Canal Pod (activación local por podman exec, bind-mount)
    private val podContainerField = com.intellij.ui.components.JBTextField(initial?.podContainer.orEmpty()).apply { columns = 24 }
    private val podPathField = com.intellij.ui.components.JBTextField(initial?.podPath.orEmpty()).apply { columns = 36 }
    // Prueba de conexión
    private val testReadLabel = JBLabel(" ")
    private val testUpdateLabel = JBLabel(" ")
    private val testButton = javax.swing.JButton("Probar conexión").apply { addActionListener { doTest() } }
    /**
     * Holds a single child, the channel form, which rebuildChannels replaces whenever the kind
     * changes.
     */
    private val channelsPanel = JPanel(BorderLayout())

    /** Id de un stack nuevo, uno solo durante la vida del diálogo (ver [result]). */
    private val newId = java.util.UUID.randomUUID().toString()

    /**
     * The listeners are attached before init(), which calls createCenterPanel and so builds the
     * first channel form. The combo's selectedItem was already set during construction, so no
     * rebuild fires early. refreshShareHint then fills the hint for the initial checkbox state.
     */
    init {
        title = if (initial == null) "OkoGit: nuevo stack remoto" else "OkoGit: editar stack remoto"
        kindCombo.addActionListener { rebuildChannels() }
        // Indicador vivo del canal compartido (vault vs local).
        shareCheck.addActionListener { refreshShareHint() }
        init()
        refreshShareHint()
    }

    /**
     * The checks are ordered: local first, then whether age is available, then the recipients. For
     * example, a checked box with age present but no recipients shows the recipients warning.
     */
    private fun refreshShareHint() {
        shareHint.text = when {
            !shareCheck.isSelected -> "Local: el token se guarda en el PasswordSafe de este equipo."
            !StackVault.available() -> "⚠ «age» no está disponible: el token quedará en el keychain hasta instalarlo."
            StackVault.effectiveRecipients(project).isEmpty() -> "⚠ Sin destinatarios: configúralos en «Este proyecto» o el token no viajará."
            else -> "Compartido: el token se cifrará en .idea/okogit-vault.age (versiónalo con git add -f)."
        }
    }

    /**
     * Falls back to the default kind when nothing is selected, so callers always get a kind.
     */
    private fun selectedKind(): StackKind =
        kindCombo.selectedItem as? StackKind ?: StackKindRegistry.default()

    // Los canales los decide la capacidad declarada por el TIPO (no por su id).
    private fun kindHasApi(kind: StackKind) = kind.accesses.any { it.id == "api" }
    private fun kindHasSsh(kind: StackKind) = kind.accesses.any { it.id == "ssh" }
    private fun kindHasPod(kind: StackKind) = kind.accesses.any { it.id == "pod" }

    /**
     * The channel form is built here through rebuildChannels. At this point channelsPanel has no
     * window yet, so the pack() call is skipped by its null check.
     */
    override fun createCenterPanel(): JComponent {
        val top = FormBuilder.createFormBuilder()
            .addLabeledComponent("Nombre:", nameField)
            .addLabeledComponent("Tipo:", kindCombo)
            .addComponent(shareCheck)
            .addComponentToRightColumn(shareHint)
            .panel
        rebuildChannels()
        return JPanel(BorderLayout()).apply {
            add(top, BorderLayout.NORTH)
            add(channelsPanel, BorderLayout.CENTER)
        }
    }

    private fun rebuildChannels() {
        val kind = selectedKind()
        // The old form must be removed before adding the new one, or both would stack up.
        // revalidate and repaint make Swing lay out and draw the replaced child.
        channelsPanel.removeAll()
        channelsPanel.add(buildChannelsForm(kind), BorderLayout.CENTER)
        channelsPanel.revalidate()
        channelsPanel.repaint()
        // Ajustar el tamaño del diálogo al contenido del tipo.
        javax.swing.SwingUtilities.getWindowAncestor(channelsPanel)?.pack()
    }

    /**
     * Sections are added in a fixed order: API, then SSH, then Pod, then the test block. Each
     * section appears only when the kind declares that access id.
     */
    private fun buildChannelsForm(kind: StackKind): JComponent {
        val fb = FormBuilder.createFormBuilder()
        if (kindHasApi(kind)) {
            fb.addSeparator()
                .addComponent(JBLabel("API (lectura de versión, preferente):"))
                .addLabeledComponent("  URL API:", apiUrlField)
                .addLabeledComponent("  Token:", secretField)
        }
        if (kindHasSsh(kind)) {
            // The php note appears only for kinds that use PHP, matching the extra php row below.
            val help = if (kind.usesPhp)
                "Host de ~/.ssh/config. usuario:grupo y chmod vacíos = no forzar. php vacío = «php»."
            else "Host de ~/.ssh/config. usuario:grupo y chmod vacíos = no forzar."
            fb.addSeparator()
                .addComponent(JBLabel("SSH (lectura de reserva + actualización):"))
                .addLabeledComponent("  Host/alias SSH:", sshHostField)
                .addLabeledComponent("  Ruta remota:", pathField)
                .addLabeledComponent("  usuario:grupo (chown):", userGroupField)
                .addLabeledComponent("  Permisos (chmod):", chmodField)
            // For PHP kinds with SSH, the php field lives in this section, so the Pod section
            // skips it.
            if (kind.usesPhp) fb.addLabeledComponent("  Ejecutable php:", phpField)
            fb.addComponentToRightColumn(JBLabel(help))
                .addLabeledComponent("  Exclusiones al desplegar:", com.intellij.ui.components.JBScrollPane(deployExcludesArea))
                .addComponentToRightColumn(JBLabel("Se SUMAN a las del tipo. Vacío = solo las del tipo."))
                .addComponentToRightColumn(JBLabel("Usa «!patrón» para NO excluir algo que el tipo sí excluye (p. ej. «!Test/»)."))
                .addComponentToRightColumn(JBLabel("Usa «!*» (en su propia línea) para descartar por completo las del tipo y usar solo las de aquí."))
                .addComponentToRightColumn(JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0)).apply {
                    isOpaque = false
                    add(effectiveExcludesButton)
                })
        }
        if (kindHasPod(kind)) {
            fb.addSeparator()
                .addComponent(JBLabel("Pod local (activación sin copiar ficheros — el código ya está en el contenedor por bind-mount):"))
                .addLabeledComponent("  Contenedor podman:", podContainerField)
                .addLabeledComponent("  Ruta dentro del contenedor:", podPathField)
            // El editor de php del Pod solo si el stack usa PHP SIN SSH activo
            // (en Pod+SSH el ejecutable php está una vez, en la fila SSH).
            if (kind.usesPhp && !kindHasSsh(kind)) {
                fb.addLabeledComponent("  Ejecutable php:", phpField)
            }
            fb.addComponentToRightColumn(JBLabel("Ejecuta «podman exec» en local (rootless, sin sudo)."))
        }
        // A kind with no known channel gets no test button or result labels.
        if (kindHasApi(kind) || kindHasSsh(kind) || kindHasPod(kind)) {
            fb.addSeparator()
                .addComponent(JPanel(java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 0, 0)).apply {
                    isOpaque = false
                    add(testButton)
                })
                .addComponent(testReadLabel)
                .addComponent(testUpdateLabel)
        }
        return fb.panel
    }

    /**
     * Muestra las exclusiones EFECTIVAS al desplegar para el tipo elegido y
     * cómo las modifica [deployExcludesArea] (vía `!patrón`, `!*` o añadidas).
     */
    private fun showEffectiveExcludes() {
        // Does nothing if no kind is selected.
        val kind = kindCombo.selectedItem as? StackKind ?: return
        val defaults = kind.defaultExcludes
        // Built from result(), so the dialog's current unsaved text is applied rather than the
        // stored stack.
        val effective = result().deployExcludes(kind)
        // Plain set differences. If the defaults are A and B and the effective list is B and C,
        // then added is C and removed is A.
        val added = effective.filterNot { it in defaults }
        val removed = defaults.filterNot { it in effective } // reincluidas con !patrón
        // The check is true when any trimmed line is exactly "!*".
        val noDefaults = deployExcludesArea.text.lineSequence()
            .map { it.trim() }.any { it == "!*" }
        val sb = StringBuilder()
        sb.append("Tipo: ").append(kind.displayName).append("\n")
        sb.append(if (noDefaults) "Default del tipo: DESCARTADO («!*»)\n\n" else "\n")
        sb.append("Exclusiones efectivas al desplegar (").append(effective.size).append("):\n")
        if (effective.isEmpty()) sb.append("  (ninguna)\n")
        effective.forEach { sb.append("  • ").append(it).append("\n") }
        if (added.isNotEmpty()) {
            sb.append("\nAñadidas por este stack:\n")
            added.forEach { sb.append("  + ").append(it).append("\n") }
        }
        // With "!*" every default would appear as removed, so that list is hidden and the
        // "DESCARTADO" header is shown instead.
        if (removed.isNotEmpty() && !noDefaults) {
            sb.append("\nReincluidas con «!» (el tipo las excluye, aquí NO):\n")
            removed.forEach { sb.append("  − ").append(it).append("\n") }
        }
        com.intellij.openapi.ui.Messages.showMessageDialog(
            project, sb.toString(), "Exclusiones efectivas al desplegar",
            com.intellij.openapi.ui.Messages.getInformationIcon(),
        )
    }

    /**
     * Prueba lectura **y** actualización en un hilo de fondo y actualiza las dos
     * etiquetas. La lectura la hace `StackKind.readVersion`; la actualización la
     * valida `verifyUpdateTarget` aparte.
     */
    private fun doTest() {
        val kind = kindCombo.selectedItem as? StackKind ?: return
        // The stack and the secret are captured on the UI thread before going to the background,
        // because Swing fields should not be read from the pooled thread.
        val stack = result()
        val secret = secret()
        testReadLabel.text = "Probando lectura…"; testReadLabel.foreground = com.intellij.ui.JBColor.foreground()
        testUpdateLabel.text = "Probando actualización…"; testUpdateLabel.foreground = com.intellij.ui.JBColor.foreground()
        // Disabled until the results are posted back, so only one test runs at a time.
        testButton.isEnabled = false
        // Taking the modality from the button lets invokeLater run while this modal dialog is
        // still open.
        val modality = com.intellij.openapi.application.ModalityState.stateForComponent(testButton)
        ApplicationManager.getApplication().executeOnPooledThread {
            // Any exception from readVersion becomes a failed read whose message is the
            // exception's message, or its toString when there is none.
            val (okRead, msgRead) = try {
                val snap = kind.readVersion(project, stack, secret)
                // For example, platformVersion "3.2" with no platformLabel gives " (core 3.2)". A
                // null platformVersion adds nothing.
                val core = snap.platformVersion?.let { " (${kind.platformLabel ?: "core"} $it)" } ?: ""
                true to "OK — ${snap.components.size} componentes$core"
            } catch (e: Exception) {
                false to (e.message ?: e.toString())
            }
            // The update check runs after the read, whatever the read's outcome.
            val readiness = kind.verifyUpdateTarget(project, stack)
            val okUpd = readiness.ok
            val msgUpd = readiness.message
            // Labels, the button and the settings are changed only back on the UI thread.
            ApplicationManager.getApplication().invokeLater({
                testReadLabel.text = (if (okRead) "✓ lectura: " else "✗ lectura: ") + msgRead
                testReadLabel.foreground = if (okRead) com.torlavan.okogit.toolwindow.RepoStatusUi.synced else com.torlavan.okogit.toolwindow.RepoStatusUi.detached
                testUpdateLabel.text = (if (okUpd) "✓ actualización: " else "✗ actualización: ") + msgUpd
                testUpdateLabel.foreground = if (okUpd) com.torlavan.okogit.toolwindow.RepoStatusUi.synced else com.torlavan.okogit.toolwindow.RepoStatusUi.detached
                testButton.isEnabled = true
                // Guarda el resultado de la prueba en el estado local del proyecto.
                OkoGitLocalSettings.getInstance(project).setHealth(stack.id, okRead, msgRead)
                OkoGitLocalSettings.getInstance(project).setUpdateHealth(stack.id, okUpd, msgUpd)
            }, modality)
        }
    }

    /**
     * Only the channels that the kind declares count. For a kind with SSH and Pod where both
     * fields are blank, the message reads "SSH (host) o Pod (contenedor)" and the focus goes to
     * the SSH host field.
     */
    override fun doValidate(): ValidationInfo? {
        if (nameField.text.isBlank()) return ValidationInfo("Indica un nombre.", nameField)
        val kind = kindCombo.selectedItem as? StackKind ?: return ValidationInfo("Elige un tipo.", kindCombo)
        val apiOk = kindHasApi(kind) && apiUrlField.text.isNotBlank()
        val sshOk = kindHasSsh(kind) && sshHostField.text.isNotBlank()
        val podOk = kindHasPod(kind) && podContainerField.text.isNotBlank()
        if (!apiOk && !sshOk && !podOk) {
            val canales = listOfNotNull(
                if (kindHasApi(kind)) "API (URL)" else null,
                if (kindHasSsh(kind)) "SSH (host)" else null,
                if (kindHasPod(kind)) "Pod (contenedor)" else null,
            ).joinToString(" o ")
            // The focus target follows the order SSH, then Pod, then API.
            val campo = when {
                kindHasSsh(kind) -> sshHostField
                kindHasPod(kind) -> podContainerField
                else -> apiUrlField
            }
            return ValidationInfo("Configura al menos un canal: $canales.", campo)
        }
        return null
    }

    /**
     * Resultado del formulario. `id` fijo en edición; si no hay uno, se usa
     * el UUID generado una vez para toda la vida del diálogo.
     */
    fun result(): RemoteStack = RemoteStack().apply {
        // In edit mode the id is kept. A new stack gets the dialog's one id on every call, so the
        // health stored by "Probar conexión" belongs to the stack that is saved.
        this.id = initial?.id?.takeIf { it.isNotBlank() } ?: newId
        // Checkbox state only. Whether the token is actually encrypted depends on age and the
        // recipients, as the share hint explains.
        this.useVault = shareCheck.isSelected
        name = nameField.text.trim()
        val kind = selectedKind()
        kindId = kind.id
        // Fields of channels the kind lacks are saved blank, so values typed under another kind
        // are dropped.
        apiUrl = if (kindHasApi(kind)) apiUrlField.text.trim() else ""
        sshHost = if (kindHasSsh(kind)) sshHostField.text.trim() else ""
        path = if (kindHasSsh(kind)) pathField.text.trim() else ""
        sshUserGroup = if (kindHasSsh(kind)) userGroupField.text.trim() else ""
        sshChmod = if (kindHasSsh(kind)) chmodField.text.trim() else ""
        // Depends on usesPhp alone, so it is kept for PHP kinds whether the field sits in the SSH
        // or the Pod section.
        phpBinary = if (kind.usesPhp) phpField.text.trim() else ""
        podContainer = if (kindHasPod(kind)) podContainerField.text.trim() else ""
        podPath = if (kindHasPod(kind)) podPathField.text.trim() else ""
        deployExcludesRaw = if (kindHasSsh(kind)) deployExcludesArea.text.trim() else ""
    }

    /**
     * Builds a String from the password field's char array on each call.
     */
    fun secret(): String = String(secretField.password)
}
