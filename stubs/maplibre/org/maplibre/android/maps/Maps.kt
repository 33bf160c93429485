// Stand-in for MapLibre's map renderer (native code that cannot run on a JVM): keeps what the app sets, draws nothing.
package org.maplibre.android.maps

import android.content.Context
import android.os.Bundle
import android.widget.FrameLayout
import org.maplibre.android.camera.CameraPosition
import org.maplibre.android.camera.CameraUpdate
import org.maplibre.android.style.layers.Layer
import org.maplibre.android.style.sources.Source

/**
 * Keeps map, style and camera state and draws nothing; setStyle calls its callback at once, unlike
 * MapLibre, which first loads the style.
 */
fun interface OnMapReadyCallback {
    fun onMapReady(map: MapLibreMap)
}

class MapView(context: Context) : FrameLayout(context) {
    val map = MapLibreMap()
    var started = false
    var destroyed = false

    fun onCreate(savedInstanceState: Bundle?) {}
    fun onStart() { started = true }
    fun onStop() { started = false }
    fun onDestroy() { destroyed = true }

    fun getMapAsync(callback: OnMapReadyCallback) = callback.onMapReady(map)
}

class MapLibreMap {
    var style: Style? = null
        private set
    var cameraPosition = CameraPosition(null, 0.0)

    fun setStyle(uri: String, callback: Style.OnStyleLoaded? = null) {
        style = Style(uri).also { callback?.onStyleLoaded(it) }
    }

    fun animateCamera(update: CameraUpdate) {
        // Jumps at once, where MapLibre animates the camera over time.
        cameraPosition = CameraPosition(update.target, update.zoom ?: cameraPosition.zoom)
    }
}

class Style(val uri: String) {
    val sources = LinkedHashMap<String, Source>()
    val layers = LinkedHashMap<String, Layer>()

    fun interface OnStyleLoaded {
        fun onStyleLoaded(style: Style)
    }

    fun getSource(id: String): Source? = sources[id]
    fun addSource(source: Source) { sources[source.id] = source }
    fun removeSource(id: String) = sources.remove(id) != null
    fun addLayer(layer: Layer) { layers[layer.id] = layer }
    fun removeLayer(id: String) = layers.remove(id) != null
}
