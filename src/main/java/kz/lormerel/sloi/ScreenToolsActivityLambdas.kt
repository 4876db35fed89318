/*
 * Holds Compose label lambdas for screen-tools buttons. Each one draws a single fixed Russian
 * string inside a RowScope, such as a button's content slot.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Because these are vals in an object, each lambda is one shared instance and is not created anew
 * at each use site.
 */
object ScreenToolsActivityLambdas {
    val returnLabel: @Composable RowScope.() -> Unit = { Text("← Вернуться") }
    val chineseWriteLabel: @Composable RowScope.() -> Unit = { Text("Написать по-китайски") }
    val myParcelsLabel: @Composable RowScope.() -> Unit = { Text("Мои посылки / добавить вручную") }
    val readFullLabel: @Composable RowScope.() -> Unit = { Text("Читать полный перевод / выбрать название товара") }
    val editTitleLabel: @Composable RowScope.() -> Unit = { Text("Это название товара → в черновик") }
}
