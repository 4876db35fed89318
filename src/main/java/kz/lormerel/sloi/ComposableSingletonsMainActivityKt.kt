/*
 * Holds fixed Compose content lambdas for two dialogs: one explaining how to enable the
 * draw-over-other-apps switch for this app, and one disclosing screen capture before the system
 * asks for it. Titles and bodies take no receiver, while button labels are RowScope extensions so
 * they fit a button's row content slot. Each lambda is stored once in a val, so every use gets the
 * same instance. Only the disclosure body reads runtime state, checking the SDK level each time it
 * composes.
 */
package kz.lormerel.sloi

import android.os.Build
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsMainActivityKt {
    internal val overlayHelpTitle: @Composable () -> Unit = {
        Text(text = "Разрешите кнопку именно для SLOI")
    }

    internal val overlayHelpText: @Composable () -> Unit = {
        Text(text = run {
            // Joins two paragraphs with a blank line between them, then turns the builder into the
            // single string Text shows.
            val builder = StringBuilder()
            builder.append("В настройках Android «Поверх других приложений» найдите SLOI и включите его переключатель. Pinduoduo здесь выбирать не нужно.").append("\n\n")
                .append("Вернитесь в SLOI: запуск продолжится. Приложение для перевода выбирается позже в системном окне доступа к экрану.")
            builder.toString()
        })
    }

    internal val openSettingsLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Открыть настройки SLOI")
    }

    internal val continueToScreenChoiceLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Продолжить — выбрать экран")
    }

    internal val overlayHelpCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }

    /**
     * The body is capped at 380 dp and scrolls vertically, so the long text cannot grow the dialog
     * past that height.
     */
    internal val projectionDisclosureText: @Composable () -> Unit = {
        Text(
            text = StringBuilder().run {
                append(
                    "Android попросит доступ один раз на эту сессию — не для каждого перевода. SLOI распознаёт и переводит видимый китайский текст на телефоне. Кадры обрабатываются в оперативной памяти: не сохраняются и не отправляются.\n\n"
                )
                // The middle paragraph depends on the API level: 34 and up recommends single-app
                // capture and auto mode, while 33, for example, gets the full-screen, tap-S
                // paragraph.
                append(
                    if (Build.VERSION.SDK_INT >= 34) {
                        "В системном окне рекомендуем выбрать «Одно приложение» и нужную программу. Для режима «Авто» SLOI проверит, можно ли обновлять перевод без захвата собственного слоя. Если нельзя, останется перевод по нажатию S.\n\n"
                    } else {
                        "На Android 10–13 доступен захват всего экрана и перевод по нажатию S. После прокрутки уберите перевод и нажмите S снова.\n\n"
                    }
                )
                append(
                    "Если выбрать весь экран, в захват может попасть всё, что на нём видно, включая другие приложения. На собственных экранах SLOI обработка приостанавливается. Скрытую часть страницы программа не читает и сама её не прокручивает. Завершить доступ можно кнопкой «Остановить» в уведомлении."
                )
                // Both branch strings end in a blank line, so the last paragraph always starts
                // apart from the middle one.
                toString()
            },
            modifier = Modifier
                .heightIn(max = 380.dp)
                .verticalScroll(rememberScrollState())
        )
    }

    internal val projectionDisclosureTitle: @Composable () -> Unit = {
        Text(text = "Доступ к экрану на время сессии")
    }

    /**
     * Same text as overlayHelpCancelLabel, but it is a separate lambda for the disclosure dialog.
     */
    internal val projectionDisclosureCancelLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Отмена")
    }
}
