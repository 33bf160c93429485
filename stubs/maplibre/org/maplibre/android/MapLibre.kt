// Stand-in for MapLibre's map renderer (native code that cannot run on a JVM): keeps what the app sets, draws nothing.
package org.maplibre.android

import android.content.Context

object MapLibre {
    /**
     * Ignores the context and does no setup, unlike MapLibre, which initializes the library.
     */
    @JvmStatic
    fun getInstance(context: Context): MapLibre = this
}
