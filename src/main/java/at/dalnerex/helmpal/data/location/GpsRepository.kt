/*
 * Holds the most recent Location in a StateFlow that GpsService's listener writes and collectors
 * read. update(null) resets it, as the tests do between runs.
 */
package at.dalnerex.helmpal.data.location

import android.location.Location
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The latest GPS fix of this phone, null until the first one arrives. GpsService feeds it.
 */
object GpsRepository {

    private val _location = MutableStateFlow<Location?>(null)
    val location: StateFlow<Location?> = _location.asStateFlow()

    fun update(location: Location?) {
        _location.value = location
    }
}
