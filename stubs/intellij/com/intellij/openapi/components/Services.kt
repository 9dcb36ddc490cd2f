// Stand-in for the IntelliJ Platform API (not the IDE's code): light services made once per
// application or project, and state components loaded from and saved to XML files.
package com.intellij.openapi.components

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.io.File
import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level = []) {
    enum class Level { APP, PROJECT }
}

@Target(AnnotationTarget.CLASS)
annotation class State(val name: String, val storages: Array<Storage> = [])

annotation class Storage(val value: String = "")

interface PersistentStateComponent<T> {
    fun getState(): T?
    fun loadState(state: T)
}

inline fun <reified T : Any> Project.service(): T = getService(T::class.java)
inline fun <reified T : Any> service(): T = ApplicationManager.getApplication().getService(T::class.java)

/** Services of one level; state files live in [project]'s .idea, or in the host's config folder. */
class ServiceContainer(private val project: Project?) {
    private val instances = ConcurrentHashMap<Class<*>, Any>()
    private val stamps = ConcurrentHashMap<File, Long>()
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> get(cls: Class<T>): T = synchronized(this) {
        instances[cls]?.let { return it as T }
        val ctors = cls.declaredConstructors.sortedByDescending { it.parameterCount }
        val ctor = ctors.first { c -> c.parameterTypes.all { it == Project::class.java || it == CoroutineScope::class.java } }
        ctor.isAccessible = true
        val obj = ctor.newInstance(*ctor.parameterTypes.map { if (it == Project::class.java) project else scope }.toTypedArray()) as T
        instances[cls] = obj
        if (obj is PersistentStateComponent<*>) load(obj)
        obj
    }

    private fun fileOf(c: PersistentStateComponent<*>): File? {
        val st = c.javaClass.getAnnotation(State::class.java) ?: return null
        val name = st.storages.firstOrNull()?.value ?: return null
        val dir = project?.basePath?.let { File(it, ".idea") } ?: configDir()
        return File(dir, name)
    }

    private fun stateName(c: PersistentStateComponent<*>) = c.javaClass.getAnnotation(State::class.java)?.name ?: c.javaClass.simpleName

    @Suppress("UNCHECKED_CAST")
    private fun load(c: PersistentStateComponent<*>) {
        val f = fileOf(c) ?: return
        stamps[f] = f.lastModified()
        val state = XmlState.read(f, stateName(c), c.getState()?.javaClass ?: return) ?: return
        (c as PersistentStateComponent<Any>).loadState(state)
    }

    fun saveAll() {
        for (c in instances.values.filterIsInstance<PersistentStateComponent<*>>()) {
            val f = fileOf(c) ?: continue
            // A file changed on disk since it was read (git checkout/pull) is read again, not
            // written over: the IDE's file watcher would have reloaded it before this save.
            if (stamps[f].let { it != null && it != f.lastModified() }) { load(c); continue }
            XmlState.write(f, stateName(c), c.getState() ?: continue)
            stamps[f] = f.lastModified()
        }
    }

    /** Reads again the components whose file changed on disk since it was loaded or saved. */
    fun reloadChanged() {
        for (c in instances.values.filterIsInstance<PersistentStateComponent<*>>()) {
            val f = fileOf(c) ?: continue
            if (f.lastModified() != stamps[f]) load(c)
        }
    }

    companion object {
        /** The host's application-level config folder (okogit.config.dir, else under the user's home). */
        fun configDir() = File(System.getProperty("okogit.config.dir") ?: (System.getProperty("user.home") + "/.okogit-host"))
    }
}
