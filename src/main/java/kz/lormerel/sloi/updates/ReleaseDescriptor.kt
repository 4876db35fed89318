/*
 * Describes one release: version, minimum SDK, ABI, APK URL, byte size, SHA-256 hash and notes.
 */
package kz.lormerel.sloi.updates

data class ReleaseDescriptor(
    val schemaVersion: Long,
    val versionCode: Long,
    val versionName: String,
    val minSdk: Int,
    val abi: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val notes: List<String>,
)
