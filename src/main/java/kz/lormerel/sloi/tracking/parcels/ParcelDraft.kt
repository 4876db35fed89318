package kz.lormerel.sloi.tracking.parcels

/** Parcel draft whose tracking details are kept out of logs. */
data class ParcelDraft(
    val id: String,
    val trackingNumber: String = "",
    val description: String = "",
    val sourcePackage: String = "",
    val createdAt: Long,
    val status: ParcelDraftStatus = ParcelDraftStatus.DRAFT,
    val destinationScope: String? = null,
    val preparationRevision: Long = 0,
) {
    /**
     * Replaces the generated toString, which would print trackingNumber, description and every
     * other field.
     */
    override fun toString(): String = "ParcelDraft(id=$id, status=$status, [redacted])"
}
