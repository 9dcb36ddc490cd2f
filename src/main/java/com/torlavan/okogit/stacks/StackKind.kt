package com.torlavan.okogit.stacks

import com.intellij.openapi.project.Project

/**
 * Tipo de stack: cada tipo de instalación sabe leer su versión de la plataforma
 * y de cada componente y, si lo soporta, actualizarla. Los tipos disponibles
 * se registran en [StackKindRegistry].
 */
interface StackKind {
    /**
     * StackKindRegistry.byId matches on this value and returns the first match, so each kind needs
     * a distinct id.
     */
    val id: String
    /**
     * Shown to the user, including in the message of the UnsupportedOperationException thrown by
     * the default update.
     */
    val displayName: String

    /** Canales por los que se alcanza una instalación de este tipo. */
    val accesses: List<StackAccess>

    /** Etiqueta de la plataforma de este tipo. Null = no tiene. */
    val platformLabel: String?
        get() = null

    /** Cómo se lee la versión de este tipo. Se muestra como ayuda; null = no se muestra. */
    val howItWorks: String?
        get() = null

    /** true si este tipo es PHP. */
    val usesPhp: Boolean
        get() = false

    /** Componentes del árbol LOCAL, cada uno con la versión que realmente está. */
    fun localComponents(project: Project): List<Component>

    /** Versión de la plataforma tal y como figura en SU repo local, o null si no hay. */
    fun localPlatformVersion(project: Project): String? = null

    /** Foto de la versión REMOTA del stack por su canal de acceso. */
    fun readVersion(project: Project, stack: RemoteStack, secret: String?): StackSnapshot

    /** true si sabe leer la versión remota de ESTA instalación. */
    fun canReadVersion(stack: RemoteStack): Boolean

    /** Etiqueta del método con el que ACTUALIZA este tipo, o null si no sabe hacerlo. */
    val updateMethodLabel: String?
        get() = null

    /** Permisos necesarios para actualizar con este tipo. Null = no se indican. */
    val requiredPermissions: String?
        get() = null

    /** Exclusiones por defecto para esta instalación. */
    val defaultExcludes: List<String>
        get() = emptyList()

    /** true si este tipo sabe ACTUALIZAR la instalación. Por defecto no actualiza. */
    fun canUpdate(stack: RemoteStack): Boolean = false

    /**
     * ¿Se puede actualizar ESTE stack? [UpdateReadiness.message] da el motivo
     * cuando no. Por defecto: sin canal de actualización.
     */
    fun verifyUpdateTarget(project: Project, stack: RemoteStack): UpdateReadiness =
        UpdateReadiness(false, "sin canal de actualización (SSH)")

    /**
     * Actualiza la instalación: empuja cada TARGET al remoto por este tipo de
     * instalación. [targets] son los componentes marcados para actualizar, cada
     * uno a una versión concreta. [clean] pide limpieza previa. [progress]
     * recibe los mensajes de avance. El tipo que no soporta actualización lanza
     * [UnsupportedOperationException].
     */
    fun update(
        project: Project,
        stack: RemoteStack,
        secret: String?,
        targets: List<UpdateTarget>,
        clean: Boolean = false,
        progress: (String) -> Unit = {},
    ): UpdateResult = throw UnsupportedOperationException(
        "El tipo «$displayName» no soporta actualización."
    )

    /** true si sabe chequear la divergencia de un componente. */
    fun canCheckDivergence(stack: RemoteStack): Boolean = false

    /**
     * Archivos que difieren entre el árbol local y el remoto de ESTE componente.
     * `null` = no se pudo comprobar; lista vacía = coinciden.
     */
    fun checkDivergence(project: Project, stack: RemoteStack, componentKey: String): List<String>? = null

    /**
     * Shared channel ids that any kind or caller can reach as StackKind.ACCESS_API and so on.
     */
    companion object {
        const val ACCESS_API = "api"
        /**
         * The default verifyUpdateTarget reports that there is no update channel and names SSH. A
         * kind that can update must override it, and also canUpdate and update, whose defaults
         * refuse.
         */
        const val ACCESS_SSH = "ssh"
        const val ACCESS_POD = "pod"
    }
}
