package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.parcels.ParcelDraft

/**
 * Newest first: right is compared to left, reversing createdAt's natural order.
 */
internal class SaveDraftCreatedAtComparator : Comparator<ParcelDraft> {
    override fun compare(left: ParcelDraft, right: ParcelDraft): Int = compareValues(right.createdAt, left.createdAt)
}
