/*
 * Validates and normalizes parcel drafts and moves them from DRAFT to PENDING_CONFIRMATION to
 * SENT. create and most other entry points pass the draft through validate, which returns a copy
 * with the tracking number normalized and the description trimmed. Each transition takes the
 * caller's history and an expected draft, requires the stored copy to match, and returns a copy
 * with preparationRevision raised by one, so a caller holding an older copy is refused.
 * destinationScope turns a site and login into the 64-hex value that validate accepts and the
 * duplicate checks compare.
 */
package kz.lormerel.sloi.tracking.parcels

import java.security.MessageDigest
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import kz.lormerel.sloi.tracking.TrackingSite

object ParcelDraftRules {
    const val MAX_DESCRIPTION_LENGTH = 1_000

    fun create(
        trackingNumber: String = "",
        description: String = "",
        sourcePackage: String = "",
        createdAt: Long = System.currentTimeMillis(),
    ): ParcelDraft =
        validate(
            ParcelDraft(
                id = UUID.randomUUID().toString(),
                trackingNumber = trackingNumber,
                description = description,
                sourcePackage = sourcePackage,
                createdAt = createdAt,
            ),
        )

    /**
     * Returns null when the value cannot be a tracking number. Example: "ab-12 3456 789cn" becomes
     * "AB123456789CN" (13 chars: 2 letters, 9 digits, 2 letters), which passes.
     */
    fun normalizeTrackingNumber(value: String): String? {
        if (value.length > 100) return null
        val normalized =
            Normalizer.normalize(value, Normalizer.Form.NFKC)
                .uppercase(Locale.ROOT)
                .filterNot { it.isWhitespace() || it == '-' }
        if (normalized.length !in 8..40 || !normalized.matches(Regex("[A-Z]{0,8}[0-9]{6,30}[A-Z]{0,3}"))) {
            return null
        }
        // Purely numeric tracking numbers must be 12..22 digits long.
        if (normalized.all(Char::isDigit) && normalized.length !in 12..22) return null
        // A value that passed the format checks is still rejected when it has the shape of a phone
        // number.
        return normalized.takeIf { !isPhoneNumber(it) }
    }

    /**
     * Examples: "8613912345678" has 13 digits, so it passes the digit-length check above and is
     * caught here. A plain "13912345678" has only 11 digits and is already refused by the 12..22
     * rule.
     */
    internal fun isPhoneNumber(value: String): Boolean =
        value.matches(Regex("(?:86)?1[3-9][0-9]{9}")) ||
            value.matches(Regex("[78][0-9]{10}"))

    fun validate(draft: ParcelDraft): ParcelDraft {
        // UUID.fromString can accept forms other than the canonical one. The round-trip comparison
        // rejects any id whose canonical string differs, such as one in uppercase.
        require(runCatching { UUID.fromString(draft.id).toString() == draft.id }.getOrDefault(false)) {
            "Неверный идентификатор черновика"
        }
        require(draft.createdAt >= 0) { "Неверная дата черновика" }
        require(draft.preparationRevision >= 0) { "Неверная версия черновика" }
        require(draft.description.length <= MAX_DESCRIPTION_LENGTH) { "Описание слишком длинное" }
        require(draft.sourcePackage.length <= 256 && draft.sourcePackage.all { !it.isISOControl() }) {
            "Неверный источник черновика"
        }
        require(draft.description.all { !it.isISOControl() || it == '\n' || it == '\t' }) {
            "Описание содержит неподдерживаемые символы"
        }
        require(draft.destinationScope == null || draft.destinationScope.matches(Regex("[a-f0-9]{64}"))) {
            "Неверный получатель черновика"
        }
        // A blank tracking number is stored as "" so a draft can be saved without one. A non-blank
        // value must normalize, or this throws.
        val normalizedTracking =
            if (draft.trackingNumber.isBlank()) {
                ""
            } else {
                requireNotNull(normalizeTrackingNumber(draft.trackingNumber)) {
                    "Проверьте трек-номер"
                }
            }
        // Only a draft that has left DRAFT must carry both a tracking number and a scope.
        require(draft.status == ParcelDraftStatus.DRAFT || (normalizedTracking.isNotBlank() && draft.destinationScope != null)) {
            "Для отправки нужны трек-номер и выбранный аккаунт"
        }
        return draft.copy(
            trackingNumber = normalizedTracking,
            description = draft.description.trim(),
        )
    }

    /**
     * The result is 64 lowercase hex characters, the form the scope check in validate expects. The
     * login is trimmed first, so surrounding spaces do not change the scope.
     */
    fun destinationScope(site: String, login: String): String {
        val origin = requireNotNull(TrackingSite.origin(site)) { "Проверьте адрес сайта" }
        val normalizedLogin = login.trim()
        require(normalizedLogin.isNotEmpty() && normalizedLogin.length <= 256) { "Укажите логин аккаунта" }
        val digest = MessageDigest.getInstance("SHA-256").digest(
            "$origin\n$normalizedLogin".toByteArray(Charsets.UTF_8),
        )
        // The mask turns negative bytes into 0..255, so each byte formats as exactly two hex
        // digits.
        return digest.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    fun duplicateSent(
        drafts: List<ParcelDraft>,
        trackingNumber: String,
        scope: String,
    ): ParcelDraft? =
        duplicateSubmission(
            drafts = drafts.filter { it.status == ParcelDraftStatus.SENT },
            trackingNumber = trackingNumber,
            scope = scope,
        )

    fun duplicateSubmission(
        drafts: List<ParcelDraft>,
        trackingNumber: String,
        scope: String,
        excludingId: String? = null,
    ): ParcelDraft? {
        // Input that does not normalize finds no duplicate. Stored numbers are normalized too, so
        // "ab-123456789" and "AB123456789" match. excludingId keeps a draft from matching itself.
        val normalized = normalizeTrackingNumber(trackingNumber) ?: return null
        return drafts.firstOrNull { draft ->
            draft.id != excludingId &&
                draft.status != ParcelDraftStatus.DRAFT &&
                draft.destinationScope == scope &&
                normalizeTrackingNumber(draft.trackingNumber) == normalized
        }
    }

    /**
     * Status is left out of the hash. The NUL separator keeps adjacent fields from running
     * together in the hashed string.
     */
    fun confirmationFingerprint(draft: ParcelDraft): String {
        val checked = validate(draft)
        val value =
            listOf(
                checked.id,
                checked.trackingNumber,
                checked.description,
                checked.sourcePackage,
                checked.createdAt.toString(),
                checked.destinationScope.orEmpty(),
                checked.preparationRevision.toString(),
            ).joinToString("\u0000")
        return MessageDigest.getInstance("SHA-256")
            .digest(value.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    /**
     * A save is allowed only for a new id, or when the stored copy is still DRAFT at the same
     * revision. A draft that was reserved or sent therefore cannot be overwritten.
     */
    internal fun editableSave(history: List<ParcelDraft>, draft: ParcelDraft): ParcelDraft {
        val checked = validate(draft)
        require(checked.status == ParcelDraftStatus.DRAFT) { "Для изменения состояния нужна отдельная проверка" }
        val current = history.firstOrNull { it.id == checked.id }
        require(
            current == null ||
                current.status == ParcelDraftStatus.DRAFT &&
                current.preparationRevision == checked.preparationRevision,
        ) { "Состояние посылки изменилось. Сначала проверьте её на сайте." }
        return checked
    }

    internal fun reservePreparation(history: List<ParcelDraft>, expected: ParcelDraft): ParcelDraft {
        val checked = validate(expected)
        val scope = checked.destinationScope ?: throw IllegalArgumentException("Сначала подтвердите выбранный аккаунт")
        require(
            checked.status == ParcelDraftStatus.DRAFT &&
                checked.trackingNumber.isNotBlank() &&
                checked.description.isNotBlank(),
        ) { "Для подготовки нужны трек-номер и описание" }
        // The stored copy must equal the expected draft in every field, so any edit made since the
        // user confirmed it blocks the reservation.
        require(history.firstOrNull { it.id == checked.id } == checked) { "Черновик изменился. Подтвердите его заново." }
        require(duplicateSubmission(history, checked.trackingNumber, scope, checked.id) == null) {
            "Этот трек уже готовился к добавлению. Сначала проверьте сайт."
        }
        // addExact throws on overflow rather than wrapping to a negative revision, which validate
        // would then reject.
        return checked.copy(
            status = ParcelDraftStatus.PENDING_CONFIRMATION,
            preparationRevision = Math.addExact(checked.preparationRevision, 1),
        )
    }

    /**
     * Returns a pending draft to DRAFT. The revision still increases, so any copy taken before the
     * rollback no longer matches history.
     */
    internal fun restorePreparation(history: List<ParcelDraft>, expected: ParcelDraft): ParcelDraft {
        require(
            expected.status == ParcelDraftStatus.PENDING_CONFIRMATION &&
                history.firstOrNull { it.id == expected.id } == expected,
        ) { "Состояние посылки изменилось. Обновите историю." }
        return expected.copy(
            status = ParcelDraftStatus.DRAFT,
            preparationRevision = Math.addExact(expected.preparationRevision, 1),
        )
    }

    /**
     * Same guard as restorePreparation, but it ends in SENT, where duplicateSent will find the
     * draft.
     */
    internal fun confirmWebsiteResult(history: List<ParcelDraft>, expected: ParcelDraft): ParcelDraft {
        require(
            expected.status == ParcelDraftStatus.PENDING_CONFIRMATION &&
                history.firstOrNull { it.id == expected.id } == expected,
        ) { "Состояние посылки изменилось. Обновите историю." }
        return expected.copy(
            status = ParcelDraftStatus.SENT,
            preparationRevision = Math.addExact(expected.preparationRevision, 1),
        )
    }
}
