// Stand-in for the IntelliJ Platform API (not the IDE's code): writes a state bean's public
// fields and getter/setter properties as XML and reads them back (strings, numbers, booleans,
// enums, nested beans and lists of beans or strings).
package com.intellij.openapi.components

import org.w3c.dom.Element
import java.io.File
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.OutputKeys
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

internal object XmlState {
    /** A public field or a getter/setter pair of a bean, as the platform's serializer sees them. */
    private class Prop(val name: String, val type: Class<*>, val genericType: java.lang.reflect.Type, val get: (Any?) -> Any?, val set: (Any?, Any?) -> Unit)

    /**
     * Serialization annotations such as Transient, Tag or OptionTag are never read here. Every
     * public field and every read-write property is stored under its own name, unlike the
     * platform's serializer.
     */
    private fun fields(cls: Class<*>): List<Prop> =
        cls.fields.filter { !Modifier.isStatic(it.modifiers) }.map { f -> Prop(f.name, f.type, f.genericType, f::get, f::set) } +
            java.beans.Introspector.getBeanInfo(cls, Any::class.java).propertyDescriptors.filter { it.readMethod != null && it.writeMethod != null }
                .map { p -> Prop(p.name, p.propertyType, p.readMethod.genericReturnType, { b -> p.readMethod.invoke(b) }, { b, v -> p.writeMethod.invoke(b, v) }) }

    fun write(file: File, name: String, state: Any) {
        val text = toXml(name, state)
        // Like the IDE, a component still at its defaults leaves no file behind, and an unchanged
        // file is not touched.
        if (!file.exists() && runCatching { text == toXml(name, state.javaClass.getDeclaredConstructor().newInstance()) }.getOrDefault(false)) return
        if (file.isFile && file.readText() == text) return
        file.parentFile?.mkdirs()
        file.writeText(text)
    }

    private fun toXml(name: String, state: Any): String {
        val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
        // The root tag is always application, even for files in a project's .idea folder, where
        // the IDE writes a project root with version 4.
        val root = doc.createElement("application").also { doc.appendChild(it) }
        val comp = doc.createElement("component").also { it.setAttribute("name", name); root.appendChild(it) }
        writeBean(comp, state)
        return java.io.StringWriter().also {
            TransformerFactory.newInstance().newTransformer().apply { setOutputProperty(OutputKeys.INDENT, "yes") }
                .transform(DOMSource(doc), StreamResult(it))
        }.toString()
    }

    private fun writeBean(el: Element, bean: Any) {
        // Every non-null property is written, even when it still holds its default value, whereas
        // the IDE leaves out options that are still at their defaults.
        for (f in fields(bean.javaClass)) {
            val v = f.get(bean) ?: continue
            val opt = el.ownerDocument.createElement("option").also { it.setAttribute("name", f.name); el.appendChild(it) }
            if (v is Collection<*>) {
                val list = el.ownerDocument.createElement("list").also { opt.appendChild(it) }
                for (item in v.filterNotNull()) {
                    val e = el.ownerDocument.createElement(if (isSimple(item)) "item" else item.javaClass.simpleName)
                    if (isSimple(item)) e.setAttribute("value", item.toString()) else writeBean(e, item)
                    list.appendChild(e)
                }
            } else if (isSimple(v) || v is Enum<*>) opt.setAttribute("value", v.toString())
            else opt.appendChild(el.ownerDocument.createElement(v.javaClass.simpleName).also { writeBean(it, v) })
        }
    }

    private fun isSimple(v: Any) = v is String || v is Number || v is Boolean

    fun <T> read(file: File, name: String, cls: Class<T>): T? {
        if (!file.isFile) return null
        val doc = runCatching { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file) }.getOrNull() ?: return null
        val comps = doc.getElementsByTagName("component")
        for (i in 0 until comps.length) {
            val c = comps.item(i) as Element
            if (c.getAttribute("name") == name) return readBean(c, cls)
        }
        return null
    }

    private fun children(el: Element, tag: String? = null) =
        (0 until el.childNodes.length).map { el.childNodes.item(it) }.filterIsInstance<Element>().filter { tag == null || it.tagName == tag }

    private fun <T> readBean(el: Element, cls: Class<T>): T {
        val bean = cls.getDeclaredConstructor().also { it.isAccessible = true }.newInstance()
        val byName = fields(cls).associateBy { it.name }
        for (opt in children(el, "option")) {
            val f = byName[opt.getAttribute("name")] ?: continue
            val list = children(opt, "list").firstOrNull()
            if (list != null) {
                val itemType = (f.genericType as? ParameterizedType)?.actualTypeArguments?.firstOrNull() as? Class<*> ?: String::class.java
                val items = children(list).map { e -> if (e.hasAttribute("value")) simple(e.getAttribute("value"), itemType) else readBean(e, itemType) }
                f.set(bean, items.toMutableList())
            } else if (opt.hasAttribute("value")) f.set(bean, simple(opt.getAttribute("value"), f.type))
            else children(opt).firstOrNull()?.let { f.set(bean, readBean(it, f.type)) }
        }
        return bean
    }

    private fun simple(s: String, t: Class<*>): Any = when (t) {
        Int::class.javaPrimitiveType, Integer::class.java -> s.toInt()
        Long::class.javaPrimitiveType, java.lang.Long::class.java -> s.toLong()
        Boolean::class.javaPrimitiveType, java.lang.Boolean::class.java -> s.toBoolean()
        Double::class.javaPrimitiveType, java.lang.Double::class.java -> s.toDouble()
        else -> t.enumConstants?.first { (it as Enum<*>).name == s } ?: s
    }
}
