/*
 * Lifecycle states of a parcel draft, in the order ParcelDraftRules advances them.
 */
package kz.lormerel.sloi.tracking.parcels

enum class ParcelDraftStatus {
    DRAFT,
    PENDING_CONFIRMATION,
    SENT,
}
