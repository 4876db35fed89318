package kz.lormerel.sloi.language

import java.net.URI

object LanguagePackagePolicy {
    const val CATALOG_URL = "https://catalog-host.example/language-packs/catalog.json"
    const val MAX_CATALOG_BYTES = 256 * 1024
    const val MAX_PACKAGES = 16
    const val MAX_PACKAGE_BYTES = 4L * 1024 * 1024 * 1024
    val supportedRuntimes = emptySet<String>()

    fun validateMetadata(catalogUrl: String, descriptor: LanguagePackageDescriptor): LanguagePackageDescriptor {
        val catalogOrigin = checkedHttpsOrigin(catalogUrl)
        require(descriptor.schemaVersion == 1) { "Unsupported catalog schema" }
        require(descriptor.id.matches(Regex("[a-z][a-z0-9-]{2,63}"))) { "Invalid package id" }
        require(descriptor.displayName.length in 1..100 && descriptor.displayName.none { it.isISOControl() }) { "Invalid display name" }
        require(descriptor.packageVersion > 0 && descriptor.minimumAppVersion > 0) { "Invalid version" }
        // Set equality accepts either direction, zh to ru or ru to zh, but rejects same-language
        // pairs such as zh/zh.
        require(setOf(descriptor.sourceLanguage, descriptor.targetLanguage) == setOf("zh", "ru")) { "Only Chinese/Russian packages are allowed" }
        require(descriptor.runtime.matches(Regex("[a-z][a-z0-9-]{2,63}"))) { "Invalid runtime id" }
        require(checkedHttpsOrigin(descriptor.downloadUrl) == catalogOrigin) { "Package must stay on catalog origin" }
        require(descriptor.sha256.matches(Regex("[0-9a-f]{64}"))) { "Invalid SHA-256" }
        require((1..MAX_PACKAGE_BYTES).contains(descriptor.sizeBytes)) { "Invalid package size" }
        require((1..(32L * 1024 * 1024 * 1024)).contains(descriptor.minimumRamBytes)) { "Invalid RAM requirement" }
        // The result is discarded; the call only checks the license URL's form.
        checkedHttpsOrigin(descriptor.licenseUrl)
        return descriptor
    }

    /**
     * Never throws: bad metadata, malformed URLs and unmet requirements all yield false.
     */
    fun canInstall(catalogUrl: String, descriptor: LanguagePackageDescriptor, appVersion: Long, deviceRamBytes: Long) =
        runCatching {
            validateMetadata(catalogUrl, descriptor)
            descriptor.runtime in supportedRuntimes &&
                descriptor.minimumAppVersion <= appVersion &&
                descriptor.minimumRamBytes <= deviceRamBytes
        }.getOrDefault(false)

    private fun checkedHttpsOrigin(value: String): String {
        require(value.length in 1..2048 && '\\' !in value && value.none { it.isWhitespace() || it.isISOControl() }) { "Invalid URL" }
        val uri = URI(value)
        val host = uri.host?.lowercase()
        // Port -1 means no port was given; a host without a dot fails, so single-label names are
        // rejected.
        require(uri.scheme.equals("https", true) && host != null && '.' in host && uri.rawUserInfo == null && uri.rawQuery == null && uri.rawFragment == null && uri.port in setOf(-1, 443)) { "Only plain HTTPS URLs are allowed" }
        // Rejects hosts with a trailing dot and digit-and-dot hosts such as 192.168.0.1.
        require(!host.endsWith('.') && host != "localhost" && !host.matches(Regex("[0-9.]+"))) { "Public domain required" }
        val path = uri.rawPath.orEmpty()
        // Banning '%' stops encoded segments such as %2e%2e from getting past the '.' and '..'
        // segment check.
        require(path.isNotEmpty() && path.startsWith('/') && '%' !in path && path.split('/').none { it == "." || it == ".." }) { "Invalid resource path" }
        return "https://$host"
    }
}
