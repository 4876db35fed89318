/*
 * Holds composable lambdas that each draw one fixed Russian string with Material3 Text. They take
 * no parameters and read no state, so one instance of each can be created once in the object and
 * reused by every caller. deleteLabel is the exception: its color comes from the theme.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared static text contents for the buttons and dialogs of the parcel draft screen. */
object ComposableSingletonsParcelDraftActivityKt {

    /**
     * The RowScope receiver matches the content slot of Material3 buttons, so these can be passed
     * there directly. Lambdas without a receiver fit slots such as a text field label or a dialog
     * title and text.
     */
    internal val backLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "← Вернуться к приложению")
        }

    internal val trackingFieldLabel: @Composable () -> Unit =
        {
            Text(text = "Трек-номер")
        }

    /**
     * The hint asks for the shipment number rather than the order number, and says to leave the
     * field empty while there is no tracking number.
     */
    internal val trackingFieldHint: @Composable () -> Unit =
        {
            Text(
                text = "Номер отправления, не номер заказа. Пока нет трека — оставьте пустым.",
            )
        }

    internal val descriptionFieldLabel: @Composable () -> Unit =
        {
            Text(text = "Описание товара по-русски")
        }

    internal val saveDraftLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Сохранить черновик")
        }

    internal val addToSiteLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Добавить на сайт")
        }

    internal val openSiteLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Открыть сайт для проверки")
        }

    internal val notOnSiteLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Проверил сайт: этой посылки нет")
        }

    internal val newDraftLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Новый черновик")
        }

    internal val siteSettingsLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Настройки сайта отслеживания")
        }

    /**
     * Its color is the error color of the current MaterialTheme color scheme, so it follows
     * whatever theme wraps the caller.
     */
    internal val deleteLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Удалить", color = MaterialTheme.colorScheme.error)
        }

    internal val confirmAddLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Подтвердить и добавить")
        }

    internal val correctLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Исправить")
        }

    internal val confirmTitle: @Composable () -> Unit =
        {
            Text(text = "Проверьте посылку")
        }

    internal val deleteFromPhoneLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Удалить с телефона")
        }

    internal val cancelDeleteLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Отмена")
        }

    internal val deleteTitle: @Composable () -> Unit =
        {
            Text(text = "Удалить с телефона?")
        }

    /**
     * The text says deletion removes only this draft or history record inside SLOI and leaves the
     * parcel on the site. It also says history will then stop warning when this tracking number is
     * added again.
     */
    internal val deleteText: @Composable () -> Unit =
        {
            Text(
                text = "Будет удалён только этот черновик или запись истории в SLOI. Посылка на сайте останется. После удаления история больше не предупредит о повторном добавлении этого трека.",
            )
        }

    internal val allowRefillLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Записи нет — разрешить")
        }

    internal val checkSiteFirstLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Сначала проверю сайт")
        }

    internal val refillTitle: @Composable () -> Unit =
        {
            Text(text = "Разрешить повторное заполнение?")
        }

    internal val discardChangesLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "Продолжить без сохранения")
        }

    internal val keepEditingLabel: @Composable RowScope.() -> Unit =
        {
            Text(text = "К редактированию")
        }

    internal val unsavedTitle: @Composable () -> Unit =
        {
            Text(text = "Есть несохранённые изменения")
        }

    /**
     * The quoted button name must match the text of saveDraftLabel, so renaming that label means
     * updating this sentence too.
     */
    internal val unsavedText: @Composable () -> Unit =
        {
            Text(text = "Вернитесь к редактированию и нажмите «Сохранить черновик», если хотите оставить изменения.")
        }
}
