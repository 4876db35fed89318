/*
 * Plain data holder for one catalog package entry; LanguagePackagePolicy.validateMetadata checks
 * each field's format and range before canInstall compares versions and RAM.
 */
package kz.lormerel.sloi.language

data class LanguagePackageDescriptor(
    val schemaVersion: Int,
    val id: String,
    val displayName: String,
    val packageVersion: Long,
    val sourceLanguage: String,
    val targetLanguage: String,
    val runtime: String,
    val downloadUrl: String,
    val sha256: String,
    val sizeBytes: Long,
    val minimumAppVersion: Long,
    val minimumRamBytes: Long,
    val licenseUrl: String,
)
