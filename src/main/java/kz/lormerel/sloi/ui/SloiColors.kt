/*
 * Holds the app's fixed ARGB palette, which SloiTheme draws on when building its dark and light
 * color schemes.
 */
package kz.lormerel.sloi.ui

import androidx.compose.ui.graphics.Color

internal object SloiColors {
    val Ink = Color(0xFF0A0F1C)
    val Surface = Color(0xFF111827)
    val SurfaceRaised = Color(0xFF182235)
    val Mint = Color(0xFF6CF2C2)
    val Sky = Color(0xFF7EE2FF)
    val Muted = Color(0xFF9AA8BC)
    val Error = Color(0xFFFF696F)
    val LightBackground = Color(0xFFF3F7F6)
}
