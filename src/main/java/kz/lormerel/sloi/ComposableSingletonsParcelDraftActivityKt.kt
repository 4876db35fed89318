package kz.lormerel.sloi

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared static text contents for the buttons and dialogs of the parcel draft screen. */
object ComposableSingletonsParcelDraftActivityKt {

    /**
     * The RowScope receiver limits these labels to Row-scoped content slots such as button bodies.
     * Plain () -> Unit entries fit title, label or text slots.
     */
    internal val `lambda$-1627956575`: @Composable RowScope.() -> Unit =
        {
            Text(text = "← Вернуться к приложению")
        }

    internal val `lambda$1563968612`: @Composable () -> Unit =
        {
            Text(text = "Трек-номер")
        }

    /**
     * The track field takes the shipment number, not the order number, and may be left empty until
     * a track exists.
     */
    internal val `lambda$347294583`: @Composable () -> Unit =
        {
            Text(
                text = "Номер отправления, не номер заказа. Пока нет трека — оставьте пустым.",
            )
        }

    internal val `lambda$-1656914547`: @Composable () -> Unit =
        {
            Text(text = "Описание товара по-русски")
        }

    internal val `lambda$1053905018`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Сохранить черновик")
        }

    internal val `lambda$-1922841800`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Добавить на сайт")
        }

    internal val `lambda$-1608618545`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Открыть сайт для проверки")
        }

    internal val `lambda$221364521`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Проверил сайт: этой посылки нет")
        }

    internal val `lambda$-180492788`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Новый черновик")
        }

    internal val `lambda$1804597386`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Настройки сайта отслеживания")
        }

    /**
     * The theme's error colour marks this as the destructive choice.
     */
    internal val `lambda$742375818`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Удалить", color = MaterialTheme.colorScheme.error)
        }

    internal val `lambda$1871057876`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Подтвердить и добавить")
        }

    internal val `lambda$-229273642`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Исправить")
        }

    internal val `lambda$-256200101`: @Composable () -> Unit =
        {
            Text(text = "Проверьте посылку")
        }

    internal val `lambda$-991557282`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Удалить с телефона")
        }

    internal val `lambda$-1527471332`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Отмена")
        }

    internal val `lambda$-1074354441`: @Composable () -> Unit =
        {
            Text(text = "Удалить с телефона?")
        }

    /**
     * Tells the user that deletion removes only the local draft or history entry and leaves the
     * parcel on the site. It also warns that once the entry is gone, history will no longer flag
     * that track number as added before.
     */
    internal val `lambda$805172182`: @Composable () -> Unit =
        {
            Text(
                text = "Будет удалён только этот черновик или запись истории в SLOI. Посылка на сайте останется. После удаления история больше не предупредит о повторном добавлении этого трека.",
            )
        }

    /**
     * This confirmation allows the same parcel to be filled in again only after the user says the
     * site has no record of it.
     */
    internal val `lambda$1607386655`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Записи нет — разрешить")
        }

    internal val `lambda$1071472605`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Сначала проверю сайт")
        }

    internal val `lambda$1524589496`: @Composable () -> Unit =
        {
            Text(text = "Разрешить повторное заполнение?")
        }

    internal val `lambda$1061944847`: @Composable RowScope.() -> Unit =
        {
            Text(text = "Продолжить без сохранения")
        }

    internal val `lambda$92054349`: @Composable RowScope.() -> Unit =
        {
            Text(text = "К редактированию")
        }

    internal val `lambda$-888953880`: @Composable () -> Unit =
        {
            Text(text = "Есть несохранённые изменения")
        }

    internal val `lambda$-1373899129`: @Composable () -> Unit =
        {
            Text(text = "Вернитесь к редактированию и нажмите «Сохранить черновик», если хотите оставить изменения.")
        }
}
