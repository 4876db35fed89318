/*
 * Groups a draft with the site, masked login and destination scope it concerns.
 */
package kz.lormerel.sloi

import kz.lormerel.sloi.tracking.parcels.ParcelDraft

internal data class ParcelSiteConfirmation(
    val draft: ParcelDraft,
    val site: String,
    val maskedLogin: String,
    val destinationScope: String
)
