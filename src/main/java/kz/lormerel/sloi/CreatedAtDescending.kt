package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.parcels.ParcelDraft

/**
 * Показывает новые локальные записи первыми.
 */
private class CreatedAtDescending : Comparator<ParcelDraft> {
    /**
     * Arguments are swapped, so a later createdAt sorts first.
     */
    override fun compare(left: ParcelDraft, right: ParcelDraft): Int =
        compareValues(right.createdAt, left.createdAt)
}
