/*
 * Wraps content in MaterialTheme with one of two schemes, dark by default, and sets the default
 * content color to that scheme's onBackground so uncolored text follows the chosen scheme.
 */
package kz.lormerel.sloi.ui

import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

private val DarkScheme = darkColorScheme(
    primary = SloiColors.Mint,
    onPrimary = SloiColors.Ink,
    secondary = SloiColors.Sky,
    background = SloiColors.Ink,
    onBackground = Color(0xFFF4F8F7),
    surface = SloiColors.Surface,
    onSurface = Color(0xFFF4F8F7),
    error = SloiColors.Error,
)

/**
 * Only four roles are set here, and the remaining roles keep the lightColorScheme defaults.
 */
private val LightScheme = lightColorScheme(
    primary = Color(0xFF006C50),
    secondary = Color(0xFF00677A),
    background = SloiColors.LightBackground,
    surface = Color.White,
)

@Composable
fun SloiTheme(darkTheme: Boolean = true, content: @Composable () -> Unit) {
    // Because it is read inside the content lambda, MaterialTheme.colorScheme already resolves to
    // the scheme passed above.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkScheme else LightScheme,
        content = {
            CompositionLocalProvider(
                LocalContentColor provides MaterialTheme.colorScheme.onBackground,
                content = content,
            )
        },
    )
}
