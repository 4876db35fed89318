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
 * Each lambda is held in a val of an object, so it is created once and every use gets the same
 * instance rather than a new lambda on each recomposition.
 */
object ComposableSingletons {
    // Fixed button, card and dialog contents of the language packs screen.
    internal object LanguagePacksActivityLabels {
        /**
         * The RowScope receiver lets these be passed to Row-based content slots such as button
         * content.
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
         * The inner Column adds its own 18.dp padding and 10.dp spacing between the four texts.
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
        internal val allowMobileInternet: @Composable () -> Unit = {
            Text("Разрешить мобильный интернет?")
        }
        /**
         * The 60 MB figure is fixed text and is not computed from the models actually missing.
         */
        internal val downloadOnlyBaseModels: @Composable () -> Unit = {
            Text("Скачаются только недостающие базовые модели — ориентировочно до 60 МБ для двух языков. Оператор может взимать плату за трафик.")
        }
    }
}
