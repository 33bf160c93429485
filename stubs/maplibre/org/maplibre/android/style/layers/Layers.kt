// Stand-in for MapLibre's map renderer (native code that cannot run on a JVM): keeps what the app sets, draws nothing.
package org.maplibre.android.style.layers

/**
 * Records layer properties by name in a map instead of handing them to a renderer.
 */
class PropertyValue<T>(val name: String, val value: T)

open class Layer(val id: String) {
    val properties = LinkedHashMap<String, Any?>()

    fun withProperties(vararg values: PropertyValue<*>) = apply { values.forEach { properties[it.name] = it.value } }
}

class CircleLayer(id: String, val sourceId: String) : Layer(id)

object PropertyFactory {
    @JvmStatic
    fun circleColor(color: String) = PropertyValue("circle-color", color)

    @JvmStatic
    fun circleRadius(radius: Float) = PropertyValue("circle-radius", radius)
}
