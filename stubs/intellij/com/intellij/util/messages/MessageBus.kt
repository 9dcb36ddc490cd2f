// Stand-in for the IntelliJ Platform API (not the IDE's code): a message bus whose topics
// reach every subscriber, through a proxy publisher.
package com.intellij.util.messages

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import java.lang.reflect.Proxy
import java.util.concurrent.CopyOnWriteArrayList

class Topic<L : Any>(val displayName: String, val listenerClass: Class<L>) {
    companion object {
        @JvmStatic fun <L : Any> create(name: String, listenerClass: Class<L>): Topic<L> = Topic(name, listenerClass)
    }
}

/**
 * There are no parent or child buses, so a publisher reaches only handlers subscribed on this bus.
 * Topics carry no broadcast direction, unlike IntelliJ's application and project buses.
 */
class MessageBus {
    private val subscribers = CopyOnWriteArrayList<Pair<Topic<*>, Any>>()

    fun connect(): MessageBusConnection = MessageBusConnection(this)
    fun connect(parent: Disposable): MessageBusConnection =
        MessageBusConnection(this).also { Disposer.register(parent, it) }

    internal fun add(topic: Topic<*>, handler: Any) { subscribers.add(topic to handler) }
    internal fun remove(handler: Any) { subscribers.removeIf { it.second === handler } }

    @Suppress("UNCHECKED_CAST")
    fun <L : Any> syncPublisher(topic: Topic<L>): L =
        Proxy.newProxyInstance(topic.listenerClass.classLoader, arrayOf(topic.listenerClass)) { _, method, args ->
            if (method.declaringClass == Any::class.java) return@newProxyInstance null
            for ((t, h) in subscribers) if (t === topic) {
                try { method.invoke(h, *(args ?: emptyArray())) }
                catch (e: java.lang.reflect.InvocationTargetException) { e.targetException.printStackTrace() }
            }
            null
        } as L
}

class MessageBusConnection(private val bus: MessageBus) : Disposable {
    private val handlers = mutableListOf<Any>()
    fun <L : Any> subscribe(topic: Topic<L>, handler: L) { handlers.add(handler); bus.add(topic, handler) }
    override fun dispose() { handlers.forEach { bus.remove(it) }; handlers.clear() }
    fun disconnect() = Disposer.dispose(this)
}
