/*
 * Finds parcel tracking numbers in up to 200 rows of page text, optionally paired by index with
 * translated rows, and returns at most eight distinct values. Every row is normalized by prepare
 * and scanned for token-shaped runs. Each run is classified, then either dropped by one of a fixed
 * series of context filters or accepted through a label, logistics context or page-level cues.
 * extractObserved holds the whole decision: extract calls it without an observer, while
 * decisionDiagnostics passes one that receives exactly one outcome per token and tallies them.
 */
package kz.lormerel.sloi.tracking.parcels

import java.text.Normalizer
import java.util.Locale

object ParcelTrackingExtractor {
    /**
     * Counts over the prepared, non-blank rows; only candidates goes through the full acceptance
     * path.
     */
    data class DiagnosticSummary(
        val rows: Int,
        val tokenRows: Int,
        val logisticsRows: Int,
        val rejectedRows: Int,
        val candidates: Int,
    )

    /**
     * A missing translated row counts as an empty row. Results follow the row order of their first
     * acceptance.
     */
    fun extract(
        sourceLines: List<String>,
        translatedLines: List<String> = emptyList(),
    ): List<TrackingCandidate> = extractObserved(sourceLines, translatedLines, null)

    /**
     * When non-null, observe is called exactly once per token match with the row index, kind and
     * outcome, including ACCEPTED, because every branch below reports before it returns.
     */
    private fun extractObserved(
        sourceLines: List<String>,
        translatedLines: List<String>,
        observe: ((Int, TokenKind, RejectReason) -> Unit)?,
    ): List<TrackingCandidate> {
        /**
         * Both lists are capped and prepared the same way, so row indices stay aligned between
         * source and translation.
         */
        val source = sourceLines.take(200).map(::prepare)
        val translated = translatedLines.take(200).map(::prepare)
        /**
         * This page-wide count feeds the whole-line rule below, which fires only when the page
         * holds exactly one strong courier token.
         */
        val strongTokenCount = source
            .sumOf { line -> tokens.findAll(line).count { match ->
                ParcelDraftRules.normalizeTrackingNumber(match.value)
                    ?.let(strongCourier::matches) == true
            } }
        /**
         * Holds one entry per row, aligned with source. A numeric value can be accepted through
         * its carrier row only when exactly one row on the page qualifies.
         */
        val carrierNumbers = source.map(::namedCarrierNumber)
        val carrierNumberRows = carrierNumbers.count { it != null }
        /**
         * Keyed by normalized value, so a duplicate keeps its first row, and insertion order keeps
         * the output in row order.
         */
        val seen = LinkedHashMap<String, TrackingCandidate>()
        source.forEachIndexed { index, line ->
            if (line.isBlank()) return@forEachIndexed
            val target = translated.getOrElse(index) { "" }
            tokens.findAll(line.uppercase(Locale.ROOT)).forEach { match ->
                val value = ParcelDraftRules.normalizeTrackingNumber(match.value)
                // The kind is set before any filter runs, so every rejection can report it. The
                // strong and numeric patterns cannot both match, because one needs a letter prefix
                // and the other only digits.
                val kind = when {
                    value == null -> TokenKind.INVALID
                    strongCourier.matches(value) -> TokenKind.STRONG_COURIER
                    numericTracking.matches(value) -> TokenKind.NUMERIC
                    else -> TokenKind.OTHER
                }
                if (value == null) {
                    observe?.invoke(index, kind, RejectReason.INVALID_NUMBER_OR_PHONE)
                    return@forEach
                }
                // Match ranges are inclusive, hence last + 1 for the text after the token.
                val before = line.substring(0, match.range.first)
                val after = line.substring(match.range.last + 1)
                // A tracking label only counts when it sits close enough before the token.
                val trackingLabel = exactLabel.findAll(before).lastOrNull()
                    ?.takeIf { before.length - it.range.last <= 64 }
                // Context starts right after the tracking label. For "TRACKING ID 123456789012" it
                // is just " ", so the trailing D of the label is not mistaken for a preceding
                // fragment. For "ABC-123456789012" with no label, the context "ABC-" rejects the
                // token.
                val context = before.substring((trackingLabel?.range?.last ?: -1) + 1)
                // The token is only a piece of a longer identifier split by separators.
                if (context.contains(Regex("[A-Z0-9][\\s/.,-]+$")) ||
                    after.contains(Regex("^[\\s/.,-]+[0-9]"))) {
                    observe?.invoke(index, kind, RejectReason.FRAGMENTED_IDENTIFIER)
                    return@forEach
                }
                // A rejected label wins when it sits nearer the token than the tracking label.
                // "运单号 订单号 123456789012" is dropped, while "订单号 运单号 123456789012" passes this
                // check.
                val rejectedMatch = rejectedLabel.findAll(before).lastOrNull()
                if (rejectedMatch != null &&
                    (trackingLabel == null || rejectedMatch.range.first > trackingLabel.range.first)) {
                    observe?.invoke(index, kind, RejectReason.REJECTED_CONTEXT)
                    return@forEach
                }
                // Without a tracking label, a rejected label anywhere in the row, even after the
                // token, drops the token.
                if (trackingLabel == null &&
                    rejectedLabel.containsMatchIn(line)) {
                    observe?.invoke(index, kind, RejectReason.REJECTED_CONTEXT)
                    return@forEach
                }
                // Numbers glued to currency signs or decimal separators are prices.
                if (before.contains(Regex("[¥￥$€]\\s*$")) ||
                    line.getOrNull(match.range.first - 1) in listOf('¥', '￥', '$', '€', '.', ',') ||
                    line.getOrNull(match.range.last + 1) in listOf('.', ',', '元', '¥', '￥', '$', '€')) {
                    observe?.invoke(index, kind, RejectReason.PRICE_BOUNDARY)
                    return@forEach
                }
                // The row above, or "" for the first row, lends its labels only when it is at most
                // 64 characters long and holds no token and no rejected label. A lone "运单号" row
                // above "123456789012" makes that number explicit.
                val previous = source.getOrElse(index - 1) { "" }
                val previousIsShort = previous.length <= 64 &&
                    tokens.find(previous.uppercase(Locale.ROOT)) == null &&
                    !rejectedLabel.containsMatchIn(previous)
                val explicitTracking = trackingLabel != null ||
                    (previousIsShort && exactLabel.containsMatchIn(previous))
                val sameRowContext = logisticsLabel.containsMatchIn(line) ||
                    (previousIsShort && logisticsLabel.containsMatchIn(previous))
                // A translated row adds context only when it has a logistics word and no rejected
                // label, and the check below uses it only for strong courier tokens.
                val translatedContext = !rejectedLabel.containsMatchIn(target) &&
                    logisticsLabel.containsMatchIn(target)
                // Example: "单号: SF1234567890" with nothing after it. Its before text matches
                // shortHanLabel, and the value is accepted if it is the page's only strong token
                // and the page has its own header and delivery cues.
                val strongLabelUsesWholeLine =
                    after.trim().let { it.isEmpty() || it == "复制" } &&
                        strongTokenCount == 1 && shortHanLabel.matches(before.trimStart()) &&
                        hasIndependentPageCues(source, index)
                // A numeric value is accepted this way only when it is the number read from this
                // very row and no other row on the page is a carrier row.
                val namedCarrierRow = carrierNumberRows == 1 &&
                    carrierNumbers[index] == value && hasIndependentPageCues(source, index)
                // Tokens of kind OTHER are never accepted, whatever their context.
                val accepted = when {
                    strongCourier.matches(value) ->
                        explicitTracking || sameRowContext || translatedContext || strongLabelUsesWholeLine
                    numericTracking.matches(value) -> explicitTracking || namedCarrierRow
                    else -> false
                }
                // For rejected numeric values, the reason is the first that applies: this row's
                // carrier number differs, more than one carrier row exists, or else the page cues
                // are missing.
                observe?.invoke(index, kind, when {
                    accepted -> RejectReason.ACCEPTED
                    kind == TokenKind.OTHER -> RejectReason.UNKNOWN_FORMAT
                    kind == TokenKind.STRONG_COURIER -> RejectReason.MISSING_STRONG_CONTEXT
                    carrierNumbers[index] != value -> RejectReason.CARRIER_ROW_REJECTED
                    carrierNumberRows != 1 -> RejectReason.AMBIGUOUS_CARRIER_ROWS
                    else -> RejectReason.MISSING_PAGE_CUES
                })
                if (!accepted) return@forEach
                // The stored line is the raw input row cut to 1000 characters, not the prepared
                // text.
                seen.putIfAbsent(value, TrackingCandidate(value, sourceLines[index].take(1000)))
            }
        }
        return seen.values.take(8)
    }

    data class TokenRowDiagnostic(
        val rowIndex: Int,
        val tokenKinds: Map<TokenKind, Int>, val rejectReasons: Map<RejectReason, Int>,
        val labelColon: Boolean, val knownBrandCount: Int, val exactCarrier: Boolean,
        val anchoredLogo: Boolean, val shortTitle: Boolean, val titleKeyword: Boolean,
        val numberTail: Boolean, val independentHeaderCue: Boolean,
        val carrierReason: CarrierReason,
        val shape: String,
    )

    data class DecisionDiagnostics(
        val rows: Int, val tokenRows: Int, val pageHeaderRows: Int,
        val deliveryCueRows: Int, val pageBrands: Map<CarrierFamily, Int>,
        val eligibleCarrierRows: Int, val acceptedCandidates: Int,
        val rejectReasons: Map<RejectReason, Int>,
        val details: List<TokenRowDiagnostic>,
    )

    /**
     * Runs the same decision as extract while recording every token outcome, then adds page counts
     * and row details.
     */
    fun decisionDiagnostics(
        sourceLines: List<String>, translatedLines: List<String> = emptyList(),
        maxRows: Int = 4,
    ): DecisionDiagnostics {
        val source = sourceLines.take(200).map(::prepare)
        val tokenKinds = LinkedHashMap<Int, MutableMap<TokenKind, Int>>()
        val rejectReasons = LinkedHashMap<Int, MutableMap<RejectReason, Int>>()
        val rejectTotals = LinkedHashMap<RejectReason, Int>()
        val candidates = extractObserved(sourceLines, translatedLines) { index, kind, reason ->
            tokenKinds.getOrPut(index) { LinkedHashMap() }.increment(kind)
            rejectReasons.getOrPut(index) { LinkedHashMap() }.increment(reason)
            rejectTotals.increment(reason)
        }
        /**
         * Detail rows are the first rows that had tokens, in row order, with maxRows clamped to
         * 0..4. Each one re-runs namedCarrierNumber's checks one at a time so the first failing
         * step can be named.
         */
        val details = tokenKinds.keys.take(maxRows.coerceIn(0, 4)).map { index ->
            val line = source[index]
            // This is the label before the first colon with whitespace removed, and it is empty
            // when the row has no colon.
            val before = line.substringBefore(':', "")
                .filterNot { it.isWhitespace() }
            val brandMatches = numericCarriers.filter { carrier ->
                carrier.logos.any(before::contains)
            }
            val exactCarrier = brandMatches.singleOrNull()?.let {
                before in it.labels
            } == true
            val logoLabels = brandMatches.singleOrNull()?.logos.orEmpty()
                .filter { before.startsWith(it) }
                .map { before.substring(it.length) }
            val shortTitle = logoLabels.any(shortCarrierTitle::matches)
            val shortTitles = logoLabels.filter(shortCarrierTitle::matches)
            val logoTitle = shortTitles.any(carrierTitleKeyword::containsMatchIn)
            val numberTail = line.substringAfter(':', "").trim()
                .takeIf { ':' in line && carrierNumberTail.matches(it) } != null
            TokenRowDiagnostic(
                index, tokenKinds.getValue(index).toMap(), rejectReasons.getValue(index).toMap(),
                ':' in line, brandMatches.size,
                exactCarrier, logoLabels.isNotEmpty(), shortTitle,
                logoTitle, numberTail,
                hasIndependentPageCues(source, index),
                when {
                    // The order mirrors namedCarrierNumber, so the reason names its first failing
                    // step. Reaching the last branch means the tail matched but normalization or
                    // the 12–18 digit check failed.
                    namedCarrierNumber(line) != null -> CarrierReason.ELIGIBLE
                    ':' !in line -> CarrierReason.NO_COLON
                    rejectedLabel.containsMatchIn(before) ||
                        nonCarrierField.containsMatchIn(before) -> CarrierReason.NON_CARRIER_FIELD
                    brandMatches.isEmpty() -> CarrierReason.UNKNOWN_BRAND
                    brandMatches.size != 1 -> CarrierReason.MIXED_BRANDS
                    !exactCarrier && logoLabels.isEmpty() -> CarrierReason.LOGO_NOT_ANCHORED
                    !exactCarrier && shortTitles.isEmpty() -> CarrierReason.INVALID_TITLE_SHAPE
                    !exactCarrier && !logoTitle -> CarrierReason.NO_DELIVERY_KEYWORD
                    !numberTail -> CarrierReason.BAD_NUMBER_TAIL
                    else -> CarrierReason.INVALID_NUMBER_OR_PHONE
                },
                maskedShape(line),
            )
        }
        /**
         * Maps each carrier family to the number of rows containing any of its logos and omits
         * families with no such rows.
         */
        val reportedBrands = numericCarriers.mapNotNull { carrier ->
            source.count { line -> carrier.logos.any(line::contains) }
                .takeIf { it > 0 }?.let { carrier.family to it }
        }.toMap()
        /**
         * tokenRows counts rows with at least one observed token match, including invalid ones.
         */
        return DecisionDiagnostics(source.count { it.isNotBlank() }, tokenKinds.size,
            source.count(logisticsPageHeader::containsMatchIn),
            source.count(deliveryPageCue::containsMatchIn), reportedBrands,
            source.count { namedCarrierNumber(it) != null }, candidates.size,
            rejectTotals.toMap(), details)
    }

    // Reduces a line to its character classes so it can be reported without its content.
    private fun maskedShape(line: String): String = line.take(80).map { char ->
        when {
            // Example: "SF单号: 12" masks to "LLHH: ##".
            char.isDigit() -> '#'
            // Han is tested before isLetter because Han characters are letters too.
            Character.UnicodeScript.of(char.code) == Character.UnicodeScript.HAN -> 'H'
            char.isLetter() -> 'L'
            char.isWhitespace() -> ' '
            char == ':' -> ':'
            else -> '_'
        }
    }.joinToString("")

    // Requires a logistics page header and a delivery status cue on two other rows.
    private fun hasIndependentPageCues(source: List<String>, candidateIndex: Int): Boolean =
        source.indices.any { header -> header != candidateIndex &&
            logisticsPageHeader.containsMatchIn(source[header]) &&
            source.indices.any { delivery -> delivery != candidateIndex &&
                delivery != header && deliveryPageCue.containsMatchIn(source[delivery]) } }

    enum class CarrierFamily {
        CHINA_POST, STO, ZTO, YTO, YUNDA, SF, JT, JD, DEPPON
    }
    /**
     * ACCEPTED lives in the same enum, so one value reports every outcome, accepted or not.
     */
    enum class RejectReason {
        ACCEPTED, INVALID_NUMBER_OR_PHONE, FRAGMENTED_IDENTIFIER, REJECTED_CONTEXT,
        PRICE_BOUNDARY, UNKNOWN_FORMAT, MISSING_STRONG_CONTEXT,
        CARRIER_ROW_REJECTED, AMBIGUOUS_CARRIER_ROWS, MISSING_PAGE_CUES
    }

    enum class TokenKind { INVALID, STRONG_COURIER, NUMERIC, OTHER }
    enum class CarrierReason {
        ELIGIBLE, NO_COLON, NON_CARRIER_FIELD, UNKNOWN_BRAND, MIXED_BRANDS,
        LOGO_NOT_ANCHORED, INVALID_TITLE_SHAPE,
        NO_DELIVERY_KEYWORD, BAD_NUMBER_TAIL, INVALID_NUMBER_OR_PHONE
    }

    /**
     * A missing key counts from zero.
     */
    private fun MutableMap<TokenKind, Int>.increment(kind: TokenKind) {
        put(kind, (get(kind) ?: 0) + 1)
    }

    private fun MutableMap<RejectReason, Int>.increment(reason: RejectReason) {
        put(reason, (get(reason) ?: 0) + 1)
    }

    /**
     * The whole trimmed value must equal one logo exactly; "顺 丰" gives SF. The singleOrNull call
     * returns null when no carrier lists the value.
     */
    fun standaloneCarrierFamily(value: String): CarrierFamily? =
        numericCarriers.singleOrNull { prepare(value).filterNot(Char::isWhitespace) in it.logos }
            ?.family

    /**
     * True when a standalone logo turns a row that is not a carrier row into one. For logo "中通"
     * and row "快递: 123456789012", the joined label "中通快递" is a ZTO label, so the result is true if
     * normalization yields a 12–18 digit value.
     */
    fun canAttachCarrierLogo(logo: String, row: String): Boolean =
        standaloneCarrierFamily(logo) != null && namedCarrierNumber(prepare(row)) == null &&
            namedCarrierNumber("${prepare(logo)} ${prepare(row)}") != null

    private data class NumericCarrier(
        val family: CarrierFamily, val logos: List<String>, val labels: Set<String>,
    )

    /**
     * Logos are searched as substrings of a label, while labels must equal the whole
     * whitespace-free label.
     */
    private val numericCarriers = listOf(
        NumericCarrier(CarrierFamily.CHINA_POST, listOf("中国邮政", "CHINAPOST", "邮政"),
            setOf("中国邮政", "邮政快递", "邮政快递包裹", "邮政快递包裏")),
        NumericCarrier(CarrierFamily.STO, listOf("申通"), setOf("申通快递")),
        NumericCarrier(CarrierFamily.ZTO, listOf("中通"), setOf("中通快递")),
        NumericCarrier(CarrierFamily.YTO, listOf("圆通"), setOf("圆通速递", "圆通快递")),
        NumericCarrier(CarrierFamily.YUNDA, listOf("韵达"), setOf("韵达快递")),
        NumericCarrier(CarrierFamily.SF, listOf("顺丰"), setOf("顺丰速运", "顺丰快递")),
        NumericCarrier(CarrierFamily.JT, listOf("极兔"), setOf("极兔速递")),
        NumericCarrier(CarrierFamily.JD, listOf("京东"), setOf("京东物流")),
        NumericCarrier(CarrierFamily.DEPPON, listOf("德邦"), setOf("德邦快递")),
    )

    /**
     * Uses extract without translations, so translated context never helps these candidates.
     */
    fun diagnosticSummary(sourceLines: List<String>): DiagnosticSummary {
        val source = sourceLines.take(200).map(::prepare).filter(String::isNotBlank)
        return DiagnosticSummary(
            rows = source.size,
            tokenRows = source.count(tokens::containsMatchIn),
            logisticsRows = source.count {
                logisticsLabel.containsMatchIn(it) || exactLabel.containsMatchIn(it)
            },
            rejectedRows = source.count(rejectedLabel::containsMatchIn),
            candidates = extract(sourceLines).size,
        )
    }

    /**
     * NFKC folds full-width colons and digits to ASCII, which the regexes and indexOf(':') rely
     * on. Upper-casing lets the token patterns use only [A-Z].
     */
    private fun prepare(value: String): String =
        Normalizer.normalize(value.take(1000), Normalizer.Form.NFKC)
            .replace('\n', ' ').replace('\r', ' ').uppercase(Locale.ROOT)

    /**
     * Labels that mark the next token as a tracking number. The lines are upper-cased, so
     * IGNORE_CASE lets the lowercase Latin alternatives match.
     */
    private val exactLabel = Regex(
        "运单(?:号码|号)|物流(?:单号|编号)|快递(?:单号|编号)|包裹单号|" +
            "tracking\\s*(?:number|no\\.?|id)|трек[ -]?(?:номер|код)|" +
            "номер\\s*(?:накладной|отправления)",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Broader logistics words that count as context only for strong courier tokens.
     */
    private val logisticsLabel = Regex(
        "物流|快递|运单|顺丰|圆通|中通|申通|极兔|logistics|courier|" +
            "доставк|логистик|посылк|отправлени|накладн",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Order, payment, phone and verification-code labels that reject a nearby token.
     */
    private val rejectedLabel = Regex(
        "订单(?:号|编号)?|交易(?:号|编号)|支付|手机号|手机号码|电话号码|联系电话|" +
            "order\\s*(?:number|no\\.?|id)|номер\\s*заказа|телефон|phone|mobile|" +
            "验证码|код\\s*подтверждения",
        RegexOption.IGNORE_CASE,
    )
    /**
     * Allows spaces inside and after the courier prefix, as in "S F 1234567890".
     */
    private val spacedCourier =
        "(?:S\\s*T\\s*O|Z\\s*T\\s*O|Y\\s*T\\s*O|J\\s*T|Y\\s*T|S\\s*F)\\s*[0-9]{10,18}"
    /**
     * The lookarounds stop a match inside a longer letter or digit run. Digit-only runs of 12–22
     * are tokens, but only 12–18 digit values can be accepted.
     */
    private val tokens = Regex(
        "(?<![A-Z0-9])(?:$spacedCourier|[A-Z]{1,8}[0-9]{6,30}[A-Z]{0,3}|[0-9]{12,22})" +
            "(?![A-Z0-9])",
    )
    private val strongCourier = Regex("(?:JT|YT|SF|STO|ZTO|YTO)[0-9]{10,18}")
    private val numericTracking = Regex("[0-9]{12,18}")
    private val logisticsPageHeader = Regex(
        "物流服务|物流详情|查看物流|配送详情|快递信息|运单详情|包裹详情",
    )
    private val deliveryPageCue = Regex(
        "已签收|运输中|派送中|已揽收|待揽收|已发货|运送中|派件中|快递员|" +
            "承运商|快递公司",
    )
    /**
     * Must match the whole trimmed text before the token: 2–8 Han characters, a colon and optional
     * spaces.
     */
    private val shortHanLabel = Regex("\\p{IsHan}{2,8}:\\s*")
    /**
     * Any of these words in a label disqualifies the row as a carrier row, even when it names a
     * carrier.
     */
    private val nonCarrierField = Regex(
        "商品|产品|型号|货号|编号|价格|售价|金额|日期|数量|购买|账户|账号|余额|" +
            "电话|手机|地址|姓名|收件|寄件|快递员|配送员|客服",
    )
    private val shortCarrierTitle = Regex("\\p{IsHan}{2,8}")
    private val carrierTitleKeyword = Regex("快递|速递|速运|物流|包[裹裏]")
    /**
     * Group 1 is the digit run. An optional trailing "复制" is allowed, but nothing else may follow
     * it.
     */
    private val carrierNumberTail = Regex("([0-9]{12,18})(?:\\s*复制)?")

    // Reads "<carrier label>: <number>" rows where the label names exactly one known carrier.
    private fun namedCarrierNumber(line: String): String? {
        // Only the first colon splits the label from the number.
        val separator = line.indexOf(':').takeIf { it >= 0 } ?: return null
        val label = line.substring(0, separator).filterNot(Char::isWhitespace)
        if (rejectedLabel.containsMatchIn(label) || nonCarrierField.containsMatchIn(label)) {
            return null
        }
        // The label must contain logos of exactly one carrier. Labels naming two carriers are
        // rejected.
        val carrier = numericCarriers.singleOrNull { carrier ->
            carrier.logos.any(label::contains)
        } ?: return null
        // This local Boolean shadows the regex property of the same name.
        val exactLabel = label in carrier.labels
        // Without an exact label, the text after a logo must be 2–8 Han characters containing a
        // delivery keyword. "韵达包裹" qualifies, while "顺丰快运" does not.
        val logoTitle = carrier.logos.any { logo ->
            label.startsWith(logo) && label.substring(logo.length).let { title ->
                title.matches(shortCarrierTitle) && carrierTitleKeyword.containsMatchIn(title)
            }
        }
        if (!exactLabel && !logoTitle) return null
        // "圆通速递: 123456789012 复制" yields "123456789012" before normalization, but digits broken by
        // spaces fail the whole-tail match.
        val value = line.substring(separator + 1).trim().let(carrierNumberTail::matchEntire)
            ?.groupValues?.get(1)
            ?.let(ParcelDraftRules::normalizeTrackingNumber) ?: return null
        // The normalized value must still be 12–18 digits only.
        return value.takeIf(numericTracking::matches)
    }
}
