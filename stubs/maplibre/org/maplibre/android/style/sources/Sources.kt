// Stand-in for MapLibre's map renderer (native code that cannot run on a JVM): keeps what the app sets, draws nothing.
package org.maplibre.android.style.sources

import org.maplibre.geojson.Geometry

/**
 * Only stores the geometry it is given.
 */
open class Source(val id: String)

class GeoJsonSource(id: String, var geometry: Geometry?) : Source(id) {
    fun setGeoJson(geometry: Geometry) { this.geometry = geometry }
}
