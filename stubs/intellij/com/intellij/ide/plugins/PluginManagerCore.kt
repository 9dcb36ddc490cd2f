// Stand-in for the IntelliJ Platform API (not the IDE's code): the installed plugin, read from
// the /META-INF/plugin.xml on the classpath (its version plus the extensions and actions it registers).
package com.intellij.ide.plugins

import com.intellij.openapi.extensions.PluginId
import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

class IdeaPluginDescriptor internal constructor(root: Element) {
    class Ext(val tag: String, val attrs: Map<String, String>)
    class ActionEntry(val id: String, val className: String, val text: String?, val description: String?, val groups: List<String>)

    val pluginId: PluginId = PluginId.getId(root.child("id") ?: "")
    val version: String? = root.child("version")
    /** Every element under <extensions>, in order. */
    val extensions: List<Ext> = root.elements("extensions").flatMap { it.elements(null) }
        .map { e -> Ext(e.tagName, (0 until e.attributes.length).associate { e.attributes.item(it).nodeName to e.attributes.item(it).nodeValue }) }
    val actions: List<ActionEntry> = root.elements("actions").flatMap { it.elements("action") }.map { a ->
        ActionEntry(a.getAttribute("id"), a.getAttribute("class"), a.getAttribute("text").ifEmpty { null },
            a.getAttribute("description").ifEmpty { null }, a.elements("add-to-group").map { it.getAttribute("group-id") })
    }

    fun extensions(tag: String) = extensions.filter { it.tag == tag }

    private companion object {
        fun Element.elements(tag: String?): List<Element> = (0 until childNodes.length).map { childNodes.item(it) }
            .filterIsInstance<Element>().filter { tag == null || it.tagName == tag }
        fun Element.child(tag: String) = elements(tag).firstOrNull()?.textContent?.trim()
    }
}

object PluginManagerCore {
    /** The plugin described by the classpath's /META-INF/plugin.xml (null when there is none). */
    val descriptor: IdeaPluginDescriptor? by lazy {
        PluginManagerCore::class.java.getResourceAsStream("/META-INF/plugin.xml")?.use { input ->
            IdeaPluginDescriptor(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).documentElement)
        }
    }

    @JvmStatic fun getPlugin(id: PluginId?): IdeaPluginDescriptor? = descriptor?.takeIf { it.pluginId == id }
}
