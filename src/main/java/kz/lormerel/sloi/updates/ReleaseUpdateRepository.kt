/*
 * Downloads the release catalog over HTTPS and passes its text to ReleaseCatalogParser. One
 * deadline, TIMEOUT_MILLIS from the start, caps the whole request. Each timeout is set to the time
 * still left just before a blocking step, so slow steps shorten later ones. The body is read in
 * chunks capped at MAX_CATALOG_BYTES and decoded as strict UTF-8. The connection is closed on both
 * success and failure.
 */
package kz.lormerel.sloi.updates

import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import javax.net.ssl.HttpsURLConnection

object ReleaseUpdateRepository {
    fun fetch(): ReleaseDescriptor {
        val connection = URL(ReleaseUpdatePolicy.CATALOG_URL).openConnection() as HttpsURLConnection
        val deadline = System.nanoTime() + ReleaseUpdatePolicy.TIMEOUT_MILLIS * 1_000_000L
        try {
            // Milliseconds left until the overall request deadline.
            fun remaining(): Int {
                val millis = (deadline - System.nanoTime()) / 1_000_000L
                require(millis > 0) { "Catalog request timed out" }
                // For example, 3000 ms after the start this returns 5000, and once the deadline
                // has passed it throws.
                return millis.coerceAtMost(ReleaseUpdatePolicy.TIMEOUT_MILLIS.toLong()).toInt()
            }
            connection.connectTimeout = remaining()
            connection.readTimeout = remaining()
            // A redirect status such as 302 then fails the HTTP_OK check below.
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.requestMethod = "GET"
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", "SLOI-Android")
            connection.connect()
            connection.readTimeout = remaining()
            require(connection.responseCode == HttpURLConnection.HTTP_OK) { "Catalog unavailable" }
            // An unknown length is -1 and passes this check, so the read loop enforces the cap
            // itself.
            require(connection.contentLengthLong <= ReleaseUpdatePolicy.MAX_CATALOG_BYTES) { "Catalog too large" }
            val bytes = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    // Resetting the timeout before each read keeps the total within the deadline.
                    connection.readTimeout = remaining()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Throws as soon as the cumulative size would exceed the cap, before storing
                    // the chunk.
                    require(output.size() + read <= ReleaseUpdatePolicy.MAX_CATALOG_BYTES) { "Catalog too large" }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
            // REPORT makes malformed bytes throw CharacterCodingException instead of being
            // replaced.
            val text = Charsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString()
            return ReleaseCatalogParser.parse(text)
        } finally {
            connection.disconnect()
        }
    }
}
