package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each label is built once; none captures state, so reusing one across screens cannot show stale
 * values.
 */
internal object ComposableSingletonsReleaseUpdatesActivityKt {
    internal val lambda_936860395: @Composable RowScope.() -> Unit = {
        Text("← Назад в SLOI")
    }
    internal val lambda_neg521301800: @Composable RowScope.() -> Unit = {
        Text("Проверить обновления")
    }
    internal val lambda_neg1027510068: @Composable RowScope.() -> Unit = {
        Text("Скачать на сайте")
    }
    internal val lambda_1610902038: @Composable RowScope.() -> Unit = {
        Text("Открыть сайт SLOI")
    }
}
