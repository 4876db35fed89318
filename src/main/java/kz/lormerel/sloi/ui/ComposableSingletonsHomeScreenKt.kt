/*
 * Holds the Home screen's fixed Compose fragments as top-level lambda values: list items, button
 * labels and card bodies. Each value's receiver type matches the slot it is meant for:
 * LazyItemScope for lazy-list items, RowScope for Button-style content, ColumnScope for card
 * bodies, and none for Surface content. A top-level val is created once, so every caller reuses
 * the same lambda instance across recompositions. demoCardContent is the only value here that uses
 * others from this file, passing demoSourceContent and demoTranslationContent to its two Surfaces.
 */
@file:Suppress("unused")

package kz.lormerel.sloi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The LazyItemScope receiver lets this value be passed directly as the content of a lazy-list
 * item; it only delegates to BrandHeader.
 */
internal val brandHeaderItem: @Composable LazyItemScope.() -> Unit = {
    BrandHeader()
}

/**
 * Bold weight sets this label apart from the SemiBold stop label below, so the two actions look
 * different in weight.
 */
internal val finishFaultySessionLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Завершить ошибочную сессию",
      fontWeight = FontWeight.Bold,
    )
}

internal val stopTranslatorLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Остановить переводчик",
      fontWeight = FontWeight.SemiBold,
    )
}

internal val configureSiteLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Настроить сайт и вход")
}

internal val languagePacksLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Языковые пакеты")
}

internal val updatesLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Обновления SLOI")
}

internal val demoCardItem: @Composable LazyItemScope.() -> Unit = {
    DemoCard()
}

internal val privacyCardItem: @Composable LazyItemScope.() -> Unit = {
    PrivacyCard()
}

/**
 * fillMaxWidth is needed for TextAlign.Center to have any effect, because a Text that only wraps
 * its content has no spare width to centre within. The version shown is a literal in this string.
 */
internal val versionFooterItem: @Composable LazyItemScope.() -> Unit = {
    Text(
      text = "SLOI 0.5.9 · Android · перевод и покупки",
      modifier = Modifier.fillMaxWidth().padding(top=4.dp, bottom=16.dp),
      color = SloiColors.Muted,
      textAlign = TextAlign.Center,
      style = MaterialTheme.typography.labelMedium,
    )
}

internal val writeChineseLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Написать по-китайски")
}

internal val myParcelsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Мои посылки")
}

internal val toolsLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Инструменты S / полный перевод")
}

/**
 * This label and the one below share the same Bold style, so neither mode label stands out over
 * the other.
 */
internal val autoModeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Авто",
      fontWeight = FontWeight.Bold,
    )
}

internal val onTapModeLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "По нажатию",
      fontWeight = FontWeight.Bold,
    )
}

/**
 * labelMedium makes this label smaller than the default text used by the other labels.
 */
internal val allowLabel: @Composable RowScope.() -> Unit = {
    Text(
      text = "Разрешить",
      style = MaterialTheme.typography.labelMedium,
    )
}

/**
 * This value has no receiver because it is used as Surface content, whose slot type is a plain
 * composable lambda.
 */
internal val demoSourceContent: @Composable () -> Unit = {
    Text(
      text = "旗舰店",
      modifier = Modifier.padding(14.dp),
      color = Color(0xFF202831),
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
    )
}

internal val demoTranslationContent: @Composable () -> Unit = {
    Text(
      text = "Официальный магазин",
      modifier = Modifier.padding(14.dp),
      color = Color(0xFF202831),
      fontWeight = FontWeight.Bold,
      textAlign = TextAlign.Center,
    )
}

/**
 * The 18.dp padding is applied on this inner Column, so the enclosing card needs no padding of its
 * own; spacedBy(13.dp) puts a gap between each pair of the three children.
 */
internal val demoCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(13.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Перевод поверх исходной надписи",
        color = SloiColors.Ink,
        fontWeight = FontWeight.Bold,
      )
      Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Modifier.weight is available only in RowScope. The weights 1f and 1.35f split the space
        // left after the arrow as 1 : 1.35, so the translation box gets 1.35 / 2.35 ≈ 57% of it
        // and has room for the longer Russian text.
        Surface(
          modifier = Modifier.weight(1f),
          shape = RoundedCornerShape(12.dp),
          color = Color(0xFFEAF0EE),
          content = demoSourceContent,
        )
        // The spaces inside the string create the gap around the arrow without any padding
        // modifier.
        Text(
          text = "  →  ",
          color = Color(0xFF507066),
          fontWeight = FontWeight.Bold,
        )
        Surface(
          modifier = Modifier.weight(1.35f),
          shape = RoundedCornerShape(12.dp),
          color = Color(0xFFEAF0EE),
          content = demoTranslationContent,
        )
      }
      Text(
        text = "SLOI подбирает фон и размещает русский текст поверх китайского. Само приложение не изменяется. Длинный перевод можно прочитать полностью в меню S.",
        color = Color(0xFF50605C),
        style = MaterialTheme.typography.bodySmall,
      )
    }
}

/**
 * This card body has the same layout pattern as demoCardContent but spaces its children more
 * tightly, at 8.dp.
 */
internal val shopCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Pill(
          "SHOP.EXAMPLE",
          Color(0xFFFFC857),
        )
        // In a Row with a bounded width, the weighted Spacer takes all the leftover width. This
        // pushes the link text to the end even though the Row's own modifier sets no width.
        Spacer(modifier = Modifier.weight(1f))
        Text(
          text = "Открыть сайт →",
          color = SloiColors.Sky,
          style = MaterialTheme.typography.labelMedium,
        )
      }
      Text(
        text = "Компьютеры и обслуживание",
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
      )
      Text(
        text = "Продажа компьютеров · Заправка картриджей",
        color = Color(0xFFE4DDF6),
        style = MaterialTheme.typography.bodyMedium,
      )
    }
}

/**
 * This text describes how frames and parcel drafts are handled, so it needs to be updated whenever
 * that behaviour changes elsewhere.
 */
internal val privacyCardContent: @Composable ColumnScope.() -> Unit = {
    Column(
      modifier = Modifier.padding(18.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.Start,
    ) {
      Text(
        text = "Приватно по умолчанию",
        color = SloiColors.Mint,
        fontWeight = FontWeight.Bold,
      )
      // Frame capture and privacy terms are in this paragraph, and parcel-form submission terms
      // are in the separate paragraph below.
      Text(
        text = "Распознавание и перевод выполняются на телефоне. Кадры обрабатываются в памяти, не сохраняются и не отправляются. При выборе всего экрана в захват могут попасть любые видимые приложения. На собственных экранах SLOI обработка приостанавливается. SLOI не прокручивает страницы и не нажимает кнопки за вас.",
        color = Color(0xFFD2E5DE),
        style = MaterialTheme.typography.bodySmall,
      )
      Text(
        text = "Черновики посылок сохраняются только по вашему действию. Номер и описание передаются выбранному сайту при заполнении формы; окончательную отправку вы подтверждаете на сайте.",
        color = Color(0xFFD2E5DE),
        style = MaterialTheme.typography.bodySmall,
      )
    }
}
