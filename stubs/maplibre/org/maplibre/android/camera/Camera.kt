// Stand-in for MapLibre's map renderer (native code that cannot run on a JVM): keeps what the app sets, draws nothing.
package org.maplibre.android.camera

import org.maplibre.android.geometry.LatLng

/**
 * Keeps only target and zoom; MapLibre's CameraPosition also holds bearing and tilt.
 */
data class CameraPosition(val target: LatLng?, val zoom: Double) {
    class Builder {
        private var target: LatLng? = null
        private var zoom = 0.0

        fun target(target: LatLng) = apply { this.target = target }
        fun zoom(zoom: Double) = apply { this.zoom = zoom }
        fun build() = CameraPosition(target, zoom)
    }
}

/** A camera move; a null zoom keeps the current one. */
class CameraUpdate(val target: LatLng, val zoom: Double?)

object CameraUpdateFactory {
    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate(latLng, null)

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Double) = CameraUpdate(latLng, zoom)
}
