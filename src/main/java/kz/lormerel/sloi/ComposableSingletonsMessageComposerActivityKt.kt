package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * These lambdas capture nothing, so every caller can share one instance per label. The RowScope
 * ones fit only where row content is expected.
 */
internal object ComposableSingletonsMessageComposerActivityKt {
    internal val lambda_1041147967: @Composable RowScope.() -> Unit = {
        Text("← Вернуться без копирования")
    }
    /**
     * Has no receiver, so it fits a plain composable slot.
     */
    internal val lambda_neg1341563070: @Composable () -> Unit = {
        Text("Ваше сообщение по-русски")
    }
    internal val lambda_1230260908: @Composable RowScope.() -> Unit = {
        Text("Перевести на китайский")
    }
    internal val lambda_2041272024: @Composable RowScope.() -> Unit = {
        Text("Проверить смысл по-русски")
    }
    internal val lambda_neg1996232806: @Composable RowScope.() -> Unit = {
        Text("Скопировать и вернуться")
    }
}
