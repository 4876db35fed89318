/*
 * Turns a release catalog, written as a restricted JSON object, into a ReleaseDescriptor. parse
 * bounds the size and lets the private Reader walk the text once through a single offset cursor.
 * It then requires exactly the nine expected fields, converts them with typed casts and returns
 * whatever ReleaseUpdatePolicy.validate gives back. Reader accepts only strings, string arrays and
 * non-negative integers, and it rejects unknown or repeated keys while it reads. Both parse and
 * Reader report every failure by throwing.
 */
package kz.lormerel.sloi.updates

object ReleaseCatalogParser {
    private val keys = setOf(
        "schemaVersion", "versionCode", "versionName", "minSdk",
        "abi", "apkUrl", "sizeBytes", "sha256", "notes",
    )

    fun parse(body: String): ReleaseDescriptor {
        // The length is measured in UTF-16 chars before any scanning, so an oversized body fails
        // at once.
        require(body.length <= 65536) { "Catalog too large" }
        val map = Reader(body).readObject()
        // Set equality means all nine fields must appear, and the reader has already rejected
        // extra or repeated ones, so a missing field is what fails here.
        require(map.keys == keys) { "Unexpected catalog fields" }

        val minSdk = map.number("minSdk")
        // The range check also means the later toInt cannot lose digits.
        require(minSdk in 21..100) { "Invalid Android version" }

        val notes = map["notes"] as? List<*> ?: error("Expected notes array")

        val descriptor = ReleaseDescriptor(
            schemaVersion = map.number("schemaVersion"),
            versionCode = map.number("versionCode"),
            versionName = map.string("versionName"),
            minSdk = minSdk.toInt(),
            abi = map.string("abi"),
            apkUrl = map.string("apkUrl"),
            sizeBytes = map.number("sizeBytes"),
            sha256 = map.string("sha256"),
            notes = notes.map { it as? String ?: error("Expected note string") },
        )
        return ReleaseUpdatePolicy.validate(descriptor)
    }

    /**
     * Integer values arrive from readInteger as Long, so a string or an array under a numeric key
     * fails this cast.
     */
    private fun Map<String, Any>.number(key: String): Long = this[key] as? Long ?: error("Expected integer")
    private fun Map<String, Any>.string(key: String): String = this[key] as? String ?: error("Expected string")

    private class Reader(private val text: String) {
        private var offset = 0

        fun readObject(): Map<String, Any> {
            val result = LinkedHashMap<String, Any>()
            expect('{')
            whitespace()
            if (peek() != '}') while (true) {
                val key = readString()
                // Keys are checked before their values are read, so an unknown field stops parsing
                // at its name.
                require(key in keys && key !in result) { "Unknown or duplicate field" }
                expect(':')
                whitespace()
                // A minus sign, true, null or a nested object falls to the error branch.
                result[key] = when (peek()) {
                    '"' -> readString()
                    '[' -> readArray()
                    in '0'..'9' -> readInteger()
                    else -> error("Unexpected value")
                }
                whitespace()
                if (peek() == '}') break
                expect(',')
            }
            expect('}')
            whitespace()
            // After the closing brace and any whitespace, the offset must equal the text length,
            // so text after the object is rejected.
            require(offset == text.length) { "Trailing content" }
            return result
        }

        private fun readArray(): List<String> {
            expect('[')
            whitespace()
            val values = mutableListOf<String>()
            if (peek() == ']') {
                expect(']')
                return values
            }
            while (true) {
                // The check runs before each item, so twelve notes are accepted and a thirteenth
                // fails.
                require(values.size < 12) { "Too many notes" }
                values += readString()
                whitespace()
                if (peek() == ']') {
                    expect(']')
                    return values
                }
                expect(',')
            }
        }

        private fun readInteger(): Long {
            whitespace()
            val start = offset
            require(peek() in '0'..'9') { "Expected integer" }
            // A zero is consumed alone. For "07" the offset stops after '0', the next peek sees
            // '7', and the leading-zero check throws.
            if (peek() == '0') offset += 1 else while (peek() in '0'..'9') offset += 1
            require(peek() !in '0'..'9') { "Leading zero" }
            // Digits beyond the Long range, such as twenty nines, make toLongOrNull return null.
            return text.substring(start, offset).toLongOrNull() ?: error("Integer overflow")
        }

        private fun readString(): String {
            expect('"')
            val output = StringBuilder()
            while (offset < text.length) {
                val character = text[offset++]
                if (character == '"') return output.toString()
                if (character == '\\') {
                    require(offset < text.length) { "Incomplete escape" }
                    output.append(
                        when (val escaped = text[offset++]) {
                            '"', '\\', '/' -> escaped
                            'b' -> '\b'
                            'f' -> '\u000c'
                            'n' -> '\n'
                            'r' -> '\r'
                            't' -> '\t'
                            'u' -> {
                                require(offset + 4 <= text.length) { "Incomplete Unicode escape" }
                                val code = text.substring(offset, offset + 4)
                                require(code.all { it in '0'..'9' || it in 'a'..'f' || it in 'A'..'F' }) { "Invalid Unicode escape" }
                                offset += 4
                                code.toInt(16).toChar()
                            }
                            else -> error("Invalid escape")
                        },
                    )
                } else {
                    check(character >= ' ') { "Control character in string" }
                    output.append(character)
                }
                // The limit counts decoded characters, so a whole escape sequence counts as one.
                require(output.length <= 2048) { "String too long" }
            }
            error("Unterminated string")
        }

        private fun expect(character: Char) {
            whitespace()
            require(peek() == character) { "Unexpected JSON token" }
            offset += 1
        }

        private fun whitespace() {
            while (offset < text.length && text[offset] in " \t\r\n") offset += 1
        }

        // Past the end this returns the NUL char, which matches no expected token, so truncated
        // input fails through require rather than with an index exception.
        private fun peek(): Char = text.getOrElse(offset) { '\u0000' }
    }
}
