/*
 * Checks the update-catalog parser and the policy that decides whether an APK URL and a release
 * suit a device. catalogJson builds a valid catalog from fixed defaults, and each case overrides
 * one key so that exactly one rule is hit. failure returns the parser's exception message, so a
 * case can tell which rule refused the catalog.
 */
package kz.lormerel.sloi

import kz.lormerel.sloi.updates.ReleaseCatalogParser
import kz.lormerel.sloi.updates.ReleaseUpdatePolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** A catalog as the server sends it; a change to null leaves the key out. */
internal fun catalogJson(vararg changes: Pair<String, Any?>): String {
    // linkedMapOf keeps insertion order, so the keys come out in a fixed order and an override
    // replaces a value in its place.
    val fields = linkedMapOf<String, Any?>(
        "schemaVersion" to 1, "versionCode" to 24, "versionName" to "0.6.0", "minSdk" to 26,
        "abi" to "universal", "apkUrl" to "https://updates.example/releases/sloi-0.6.0.apk",
        "sizeBytes" to 18_350_080, "sha256" to "3f9a1c0e5b7d2f4a6c8e0b1d3f5a7c9e2b4d6f8a0c1e3b5d7f9a2c4e6b8d0f13",
        "notes" to listOf("Быстрее распознаётся текст на экране"),
    )
    changes.forEach { (key, value) -> fields[key] = value }
    // Strings are quoted without escaping, lists recurse, and anything else prints through
    // toString. Values must therefore contain no quotes or backslashes.
    fun json(value: Any): String = when (value) {
        is String -> "\"$value\""
        is List<*> -> value.joinToString(",", "[", "]") { json(it!!) }
        else -> value.toString()
    }
    // Null entries are filtered out so that the key is left out of the output.
    return fields.entries.filter { it.value != null }.joinToString(",", "{", "}") { "\"${it.key}\":${json(it.value!!)}" }
}

class ReleaseCatalogRulesTest {
    private fun failure(body: String): String? = runCatching { ReleaseCatalogParser.parse(body) }.exceptionOrNull()?.message

    @Test
    fun catalogHoldsExactlyTheKnownFields() {
        assertEquals(24L, ReleaseCatalogParser.parse(catalogJson()).versionCode)
        // An extra key is refused as unknown.
        assertEquals("Unknown or duplicate field", failure(catalogJson("channel" to "beta")))
        // A missing key gets a different message from an extra one.
        assertEquals("Unexpected catalog fields", failure(catalogJson("sha256" to null)))
        // Dropping the closing brace leaves truncated JSON.
        assertEquals("Unexpected JSON token", failure(catalogJson().dropLast(1)))
    }

    @Test
    fun schemaAbiAndChecksumFormAreChecked() {
        assertEquals("Unsupported schema", failure(catalogJson("schemaVersion" to 2)))
        assertEquals("Unsupported ABI", failure(catalogJson("abi" to "mips")))
        // 15 × 4 + 3 gives 63 hex digits, one short of the required 64.
        assertEquals("Invalid APK SHA-256", failure(catalogJson("sha256" to "3f9a".repeat(15) + "3f9")))
        // Right length, but g is not a hex digit.
        assertEquals("Invalid APK SHA-256", failure(catalogJson("sha256" to "g".repeat(64))))
        // A host that passes but a path outside the releases directory is refused.
        assertEquals("Untrusted APK URL", failure(catalogJson("apkUrl" to "https://updates.example/sloi.apk")))
    }

    @Test
    fun apkUrlMustBeAnApkUnderTheSitesReleasesPath() {
        assertTrue(ReleaseUpdatePolicy.isApprovedApkUrl("https://updates.example/releases/sloi-0.6.0.apk"))
        // Each URL breaks one rule against the approved one: the scheme, the host, the port, user
        // info, a dot segment, a nested directory, a query, or the extension.
        listOf(
            "http://updates.example/releases/sloi.apk",
            "https://updates.example.evil/releases/sloi.apk",
            "https://updates.example:8443/releases/sloi.apk",
            "https://user@updates.example/releases/sloi.apk",
            "https://updates.example/releases/../sloi.apk",
            "https://updates.example/releases/sub/sloi.apk",
            "https://updates.example/releases/sloi.apk?x=1",
            "https://updates.example/releases/sloi.zip",
        ).forEach { assertFalse(it, ReleaseUpdatePolicy.isApprovedApkUrl(it)) }
    }

    @Test
    fun compatibleNeedsTheSdkAndAnAbiOfTheDevice() {
        val arm = ReleaseCatalogParser.parse(catalogJson("abi" to "arm64-v8a", "minSdk" to 30))
        // It is enough for the device's ABI list to contain the release's ABI anywhere.
        assertTrue(ReleaseUpdatePolicy.isCompatible(arm, 35, listOf("x86_64", "arm64-v8a")))
        assertFalse(ReleaseUpdatePolicy.isCompatible(arm, 35, listOf("x86_64")))
        // SDK 29 is below minSdk 30.
        assertFalse(ReleaseUpdatePolicy.isCompatible(arm, 29, listOf("arm64-v8a")))
        // A universal build fits any ABI, and an SDK equal to minSdk 26 is enough.
        assertTrue(ReleaseUpdatePolicy.isCompatible(ReleaseCatalogParser.parse(catalogJson()), 26, listOf("x86")))
    }
}
