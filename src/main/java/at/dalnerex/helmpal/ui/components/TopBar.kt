/*
 * Draws the app's top bar, with two tab buttons on the left and a profile icon on the right that
 * opens a dropdown menu. HelmPalTopBar keeps no tab state: the caller passes currentTab, receives
 * taps through onTabSelected, and must recompose with the new tab for the highlight to move. The
 * only state held here is whether the menu is open. NavButton renders each tab and picks its
 * colors and font weight from whether it is active.
 */
package at.dalnerex.helmpal.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Colors are ARGB literals whose leading 0xFF makes them fully opaque; ColorPrimary marks the
 * active Boot tab and ColorSecondary the active Alarm tab.
 */
private val ColorPrimary = Color(0xFF79A342)
private val ColorSecondary = Color(0xFF3CA3CB)
private val ColorSurface = Color(0xFFFFFFFF)
private val ColorText = Color(0xFF1A1A1A)
private val ColorMuted = Color(0xFF6B7280)

@Composable
fun HelmPalTopBar(
    currentTab: TopBarTab,
    username: String,
    onTabSelected: (TopBarTab) -> Unit,
    onSessions: () -> Unit,
    onSettings: () -> Unit,
    onLogout: () -> Unit,
    modifier: Modifier = Modifier
) {
    // Remembered, so it survives recomposition but resets to closed if the bar leaves composition;
    // the icon tap sets it true, and dismissal or any action item sets it false.
    var showMenu by remember { mutableStateOf(false) }

    Surface(
        modifier = modifier.fillMaxWidth(),
        color = ColorSurface,
        shadowElevation = 4.dp
    ) {
        // SpaceBetween pushes the tab group to the left edge and the profile icon to the right
        // edge of the padded row.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Navigation (links)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The highlight is derived only from currentTab, so tapping a tab changes nothing
                // visibly until the caller passes the new value back; if currentTab matches
                // neither tab, both render inactive.
                NavButton(
                    label = "Boot",
                    isActive = currentTab == TopBarTab.BOOT,
                    activeColor = ColorPrimary,
                    onClick = { onTabSelected(TopBarTab.BOOT) }
                )
                NavButton(
                    label = "Alarm",
                    isActive = currentTab == TopBarTab.ALARM,
                    activeColor = ColorSecondary,
                    onClick = { onTabSelected(TopBarTab.ALARM) }
                )
            }

            // Profil-Icon (rechts)
            IconButton(onClick = { showMenu = true }) {
                Icon(
                    imageVector = Icons.Filled.AccountCircle,
                    contentDescription = "Profil",
                    tint = ColorMuted
                )
                // Declared inside the IconButton content so the menu anchors to the icon.
                DropdownMenu(
                    expanded = showMenu,
                    onDismissRequest = { showMenu = false },
                    modifier = Modifier.background(ColorSurface)
                ) {
                    // Shows the username, or "Benutzer" when it is empty; its onClick is empty, so
                    // tapping this row does nothing and the menu stays open.
                    DropdownMenuItem(
                        text = {
                            Text(
                                text = username.ifEmpty { "Benutzer" },
                                fontSize = 14.sp,
                                color = ColorText,
                                fontWeight = FontWeight.Medium
                            )
                        },
                        onClick = {}
                    )
                    // Each action item closes the menu before invoking its callback, so the menu
                    // is already marked closed when the callback runs, for example when it
                    // navigates away.
                    DropdownMenuItem(
                        text = { Text("Sessions", color = ColorMuted, fontSize = 14.sp) },
                        onClick = {
                            showMenu = false
                            onSessions()
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Einstellungen", color = ColorMuted, fontSize = 14.sp) },
                        onClick = {
                            showMenu = false
                            onSettings()
                        }
                    )
                    DropdownMenuItem(
                        text = { Text("Abmelden", color = ColorMuted, fontSize = 14.sp) },
                        onClick = {
                            showMenu = false
                            onLogout()
                        }
                    )
                }
            }
        }
    }
}

@Composable
private fun NavButton(
    label: String,
    isActive: Boolean,
    activeColor: Color,
    onClick: () -> Unit
) {
    // Active tabs use the caller's color with white text; inactive tabs share a light gray
    // container with muted text.
    val colors = if (isActive) {
        ButtonDefaults.buttonColors(containerColor = activeColor, contentColor = Color.White)
    } else {
        ButtonDefaults.buttonColors(containerColor = Color(0xFFF3F4F6), contentColor = ColorMuted)
    }

    Button(
        onClick = onClick,
        shape = RoundedCornerShape(8.dp),
        colors = colors,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
    ) {
        // Active tabs also get SemiBold text, so the active tab still stands out by weight, not
        // only by color.
        Text(label, fontSize = 14.sp, fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal)
    }
}
