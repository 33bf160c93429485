// Stand-in for MapLibre's map renderer (native code that cannot run on a JVM): keeps what the app sets, draws nothing.
package org.maplibre.android.geometry

/**
 * Keeps any two doubles, unlike MapLibre's LatLng, which rejects latitudes beyond ±90.
 */
data class LatLng(val latitude: Double, val longitude: Double)
