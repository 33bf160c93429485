package at.dalnerex.helmpal.ui.boot

/**
 * What the GPS pill on the Boot tab shows.
 */
enum class GpsStatus { ACTIVE, SEARCHING, TIMEOUT }
