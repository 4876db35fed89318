/*
 * Checks every ReleaseDescriptor field against fixed formats and limits, throwing
 * IllegalArgumentException at the first rule that fails. It also decides whether a release is
 * newer than the installed version and runs on the device. The APK URL check returns false instead
 * of throwing, and accepts only HTTPS URLs to one host under /releases. The limits here also bound
 * the catalog download.
 */
package kz.lormerel.sloi.updates

import java.net.URI

object ReleaseUpdatePolicy {
    const val CATALOG_URL = "https://updates.example/releases/latest.json"
    const val WEBSITE = "https://updates.example/"
    const val MAX_CATALOG_BYTES = 64 * 1024
    /**
     * The Long literal keeps the product, 2147483648, from overflowing Int.
     */
    const val MAX_APK_BYTES = 2L * 1024 * 1024 * 1024
    const val TIMEOUT_MILLIS = 8_000

    private const val HOST = "updates.example"
    private val versionNamePattern = Regex("[0-9]+(?:\\.[0-9]+){1,3}(?:-[A-Za-z0-9.-]+)?")
    private val sha256Pattern = Regex("[0-9a-fA-F]{64}")
    private val supportedAbis = setOf("arm64-v8a", "armeabi-v7a", "x86_64", "universal")

    fun validate(release: ReleaseDescriptor): ReleaseDescriptor {
        require(release.schemaVersion == 1L) { "Unsupported schema" }
        require(release.versionCode > 0) { "Invalid version code" }
        require(release.versionName.length <= 40 && versionNamePattern.matches(release.versionName)) { "Invalid version name" }
        require(release.minSdk in 21..100) { "Invalid Android requirement" }
        require(release.abi in supportedAbis) { "Unsupported ABI" }
        require(isApprovedApkUrl(release.apkUrl)) { "Untrusted APK URL" }
        require(release.sizeBytes in 1..MAX_APK_BYTES) { "Invalid APK size" }
        require(sha256Pattern.matches(release.sha256)) { "Invalid APK SHA-256" }
        // At most 12 notes, each 1 to 280 characters, with no control characters, so line breaks
        // are rejected.
        require(release.notes.size <= 12 && release.notes.all { it.length in 1..280 && it.none(Char::isISOControl) }) { "Invalid release notes" }
        return release
    }

    fun isNewer(release: ReleaseDescriptor, installedVersionCode: Long): Boolean = release.versionCode > installedVersionCode

    fun isCompatible(release: ReleaseDescriptor, sdk: Int, abis: Collection<String>): Boolean =
        sdk >= release.minSdk && (release.abi == "universal" || release.abi in abis)

    fun isApprovedApkUrl(value: String): Boolean = runCatching {
        // Everything runs inside runCatching, so a failed require or a URISyntaxException gives
        // false.
        require(value.length in 1..2048 && '\\' !in value && value.none { it.isWhitespace() || it.isISOControl() })
        val uri = URI(value)
        uri.scheme == "https" &&
            uri.host == HOST &&
            uri.port in setOf(-1, 443) &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.rawPath.matches(Regex("/releases/[A-Za-z0-9][A-Za-z0-9._-]{0,100}\\.apk")) &&
            ".." !in uri.rawPath
    }.getOrDefault(false)
}
