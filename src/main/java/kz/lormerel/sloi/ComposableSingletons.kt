/*
 * Holds fixed composable lambdas that draw the Russian texts of the language packs screen and of
 * the site login settings screen: button labels, field hints, info cards and confirmation dialogs.
 * Each one is a val, so one lambda instance is made when the class loads and every caller reuses
 * it. The receiver type decides which slot a lambda fits: RowScope for Material3 button content,
 * ColumnScope for card content, and no receiver for text field labels and dialog titles or bodies.
 * No state is shared, and theme colors and typography are read only when a lambda composes.
 */
package kz.lormerel.sloi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Groups only the language pack entries. The settings screen values below sit at top level,
 * outside this object.
 */
object ComposableSingletons {
    // Fixed button, card and dialog contents of the language packs screen.
    internal object LanguagePacksActivityLabels {
        /**
         * Has the same text as the top-level backToSloiLabel but is a separate instance, so
         * editing one leaves the other unchanged.
         */
        internal val backToSloi: @Composable RowScope.() -> Unit = {
            Text("← Назад в SLOI")
        }
        internal val downloadWifi: @Composable RowScope.() -> Unit = {
            Text("Скачать по Wi‑Fi")
        }
        internal val downloadAnyNetwork: @Composable RowScope.() -> Unit = {
            Text("Скачать через любую сеть")
        }
        internal val checkAgain: @Composable RowScope.() -> Unit = {
            Text("Проверить ещё раз")
        }
        /**
         * Padding of 18dp sits inside the card. spacedBy(10.dp) adds 10dp only between the four
         * texts, not above the first or below the last.
         */
        internal val unpublished: @Composable ColumnScope.() -> Unit = {
            Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("Улучшенный перевод", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Усиленная модель ещё не опубликована.", color = MaterialTheme.colorScheme.secondary)
                Text("Готового проверенного нейропакета пока нет. Здесь нельзя скачать случайную модель: приложение должно поддержать её формат и проверить качество китайско-русского перевода.")
                Text("После публикации совместимого пакета SLOI сможет предложить отдельную загрузку с сайта: размер, требования к телефону и условия будут показаны до скачивания. До этого работает базовый перевод.", style = MaterialTheme.typography.bodySmall)
            }
        }
        internal val allowAndDownload: @Composable RowScope.() -> Unit = {
            Text("Разрешить и скачать")
        }
        internal val cancel: @Composable RowScope.() -> Unit = {
            Text("Отмена")
        }
        /**
         * This title and the text below form a pair that asks before downloading over mobile data.
         */
        internal val allowMobileInternet: @Composable () -> Unit = {
            Text("Разрешить мобильный интернет?")
        }
        /**
         * The 60 MB figure is fixed text and is not computed from any model size.
         */
        internal val downloadOnlyBaseModels: @Composable () -> Unit = {
            Text("Скачаются только недостающие базовые модели — ориентировочно до 60 МБ для двух языков. Оператор может взимать плату за трафик.")
        }
    }
}

internal val backToSloiLabel: @Composable RowScope.() -> Unit = { Text("← Назад в SLOI") }

internal val siteAddressLabel: @Composable () -> Unit = { Text("Адрес сайта") }

/**
 * This is only hint text, and nothing here checks the address the user enters.
 */
internal val siteAddressPlaceholder: @Composable () -> Unit = { Text("Например: https://tracking-site.kz") }

internal val loginLabel: @Composable () -> Unit = { Text("Логин / телефон") }

internal val loginSupportingText: @Composable () -> Unit = { Text("На tracking-site.kz логин — номер телефона") }

internal val passwordLabel: @Composable () -> Unit = { Text("Пароль") }

internal val saveSettingsLabel: @Composable RowScope.() -> Unit = { Text("Сохранить настройки") }

/**
 * Padding is 16dp inside the card, with 8dp gaps between the heading and the two paragraphs.
 */
internal val whatWorksCardContent: @Composable ColumnScope.() -> Unit = {
            Column(
                modifier = Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Что уже работает", fontWeight = FontWeight.Bold)
                // The + pieces join into one paragraph, and the trailing spaces inside each piece
                // keep the words apart.
                Text(
                    "Для tracking-site.kz кнопка «Сохранить и войти» выполняет одну попытку " +
                        "входа с сохранёнными данными. Если вход уже выполнен, откроется ваш " +
                        "кабинет. Подтверждения сайта проходите самостоятельно. Другие сайты " +
                        "— ручной вход.",
                )
                Text(
                    "Автоматическое добавление трек-номера и названия товара пока не " +
                        "подключено. SLOI не создаёт записи и не делает покупки самостоятельно.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

/**
 * Takes the theme's error color when it composes, so it follows whichever color scheme is active.
 */
internal val deleteSettingsLabel: @Composable RowScope.() -> Unit = {
            Text(
                "Удалить настройки с телефона",
                color = MaterialTheme.colorScheme.error,
            )
        }

internal val confirmDeleteLabel: @Composable RowScope.() -> Unit = { Text("Удалить") }

/**
 * Has the same text as LanguagePacksActivityLabels.cancel but is a separate instance.
 */
internal val cancelDeleteLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }

internal val deleteSettingsTitle: @Composable () -> Unit = { Text("Удалить настройки?") }

/**
 * The body says that only the settings stored on the phone are removed, and that the account on
 * the site stays as it is.
 */
internal val deleteSettingsText: @Composable () -> Unit = {
            Text(
                "Адрес, логин, пароль и вход на сайт будут удалены из SLOI на этом телефоне. " +
                    "Аккаунт и посылки на сайте не изменятся.",
            )
        }
