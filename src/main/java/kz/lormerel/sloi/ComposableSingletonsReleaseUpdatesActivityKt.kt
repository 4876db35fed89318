/*
 * Keeps four Russian-language label lambdas as object fields, each drawing one Text, so the same
 * instances are reused instead of rebuilt.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsReleaseUpdatesActivityKt {
    /**
     * The RowScope receiver lets this be passed to row-scoped content slots such as a Material3
     * Button's content, though the label itself never uses the scope.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text("← Назад в SLOI")
    }
    internal val checkUpdatesLabel: @Composable RowScope.() -> Unit = {
        Text("Проверить обновления")
    }
    internal val downloadOnSiteLabel: @Composable RowScope.() -> Unit = {
        Text("Скачать на сайте")
    }
    internal val openSiteLabel: @Composable RowScope.() -> Unit = {
        Text("Открыть сайт SLOI")
    }
}
