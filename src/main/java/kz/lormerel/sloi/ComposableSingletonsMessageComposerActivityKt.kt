/*
 * Holds fixed Compose lambdas that each draw one Russian-language label with a single Text call.
 * Keeping them as fields of an object means each lambda is built once and the same instance is
 * reused on every use.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMessageComposerActivityKt {
    internal val returnWithoutCopyingLabel: @Composable RowScope.() -> Unit = {
        Text("← Вернуться без копирования")
    }
    /**
     * Unlike the other fields, this lambda has no RowScope receiver, so it fits slots that take a
     * plain composable, such as a text field label.
     */
    internal val messageFieldLabel: @Composable () -> Unit = {
        Text("Ваше сообщение по-русски")
    }
    internal val translateToChineseLabel: @Composable RowScope.() -> Unit = {
        Text("Перевести на китайский")
    }
    internal val checkMeaningLabel: @Composable RowScope.() -> Unit = {
        Text("Проверить смысл по-русски")
    }
    internal val copyAndReturnLabel: @Composable RowScope.() -> Unit = {
        Text("Скопировать и вернуться")
    }
}
