package at.dalnerex.helmpal.ui.components

/**
 * The two tabs of the top bar.
 */
enum class TopBarTab { BOOT, ALARM }
