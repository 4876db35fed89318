package kz.lormerel.sloi.tracking

/** Tracking-site account whose address and credentials are kept out of logs. */
data class TrackingAccount(
    val site: String,
    val login: String,
    val password: String,
) {
    override fun toString(): String = "TrackingAccount([redacted])"
}
