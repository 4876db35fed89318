/*
 * Supplies fixed-text Compose label lambdas for going back and refreshing, used as RowScope button
 * content.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object TrackingBrowserActivityLambdas {
    val backLabel: @Composable RowScope.() -> Unit = { Text("← Назад") }
    val updateLabel: @Composable RowScope.() -> Unit = { Text("Обновить") }
}
