/*
 * Keeps the latest screen's trimmed lines, the candidates extracted from them and a list of text
 * pairs, and wipes everything once ttlMs has passed since the last recordSource. Every public call
 * except clear runs expire first, so stale state is never read or extended. Candidates are
 * re-extracted, and the pairs dropped, only when the source package or lines change.
 */
package kz.lormerel.sloi.tracking.parcels

internal class ScreenDraftMemoryPolicy<T>(
    private val ttlMs: Long,
    private val extractCandidates: (List<String>) -> List<T>
) {
    private var hasSource = false
    private var updatedAt = 0L
    private var sourcePackage = ""
    private var sourceLines: List<String> = emptyList()
    private var candidates: List<T> = emptyList()
    private var text: List<Pair<String, String>> = emptyList()

    fun recordSource(lines: List<String>, source: String, nowMs: Long): List<T> {
        expire(nowMs)
        // At most 250 lines are kept, and a screen whose lines are all blank after trimming
        // becomes an empty list.
        val newLines = lines.take(250).map(String::trim).takeIf { it.any(String::isNotEmpty) }
            ?: emptyList()
        if (!hasSource || sourcePackage != source || sourceLines != newLines) {
            candidates = extractCandidates(newLines).toList()
            text = emptyList()
        }
        sourceLines = newLines
        sourcePackage = source
        hasSource = true
        updatedAt = nowMs
        return candidates.toList()
    }

    fun recordTranslation(value: List<Pair<String, String>>, nowMs: Long) {
        expire(nowMs)
        // Pairs offered before any source is recorded, or after expiry, are ignored.
        if (hasSource) text = value.take(150).toList()
    }

    fun clearTranslation(nowMs: Long) {
        expire(nowMs)
        text = emptyList()
    }

    fun snapshot(nowMs: Long): Snapshot<T> {
        expire(nowMs)
        return Snapshot(candidates.toList(), text.toList(), sourcePackage)
    }

    fun clear() {
        hasSource = false
        updatedAt = 0L
        sourcePackage = ""
        sourceLines = emptyList()
        candidates = emptyList()
        text = emptyList()
    }

    fun expire(nowMs: Long) {
        // For example, with ttlMs 5000, a source recorded at 1000 is cleared at any nowMs from
        // 6000 on.
        if (hasSource && nowMs - updatedAt >= ttlMs) clear()
    }

    data class Snapshot<T>(
        val candidates: List<T>,
        val text: List<Pair<String, String>>,
        val sourcePackage: String
    )
}
