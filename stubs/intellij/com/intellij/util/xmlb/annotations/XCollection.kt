// Stand-in for the IntelliJ Platform API (not the IDE's code): marks a collection field in a
// persisted state class (the serializer may ignore it).
package com.intellij.util.xmlb.annotations

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD, AnnotationTarget.FUNCTION, AnnotationTarget.PROPERTY_GETTER, AnnotationTarget.PROPERTY_SETTER)
annotation class XCollection(val style: Style = Style.v1) {
    @Suppress("EnumEntryName")
    enum class Style { v1, v2 }
}
