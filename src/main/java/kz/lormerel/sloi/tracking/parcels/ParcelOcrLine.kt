package kz.lormerel.sloi.tracking.parcels

data class ParcelOcrLine(
    val text: String,
    val left: Int,
    val top: Int,
    val right: Int,
    val bottom: Int,
)
