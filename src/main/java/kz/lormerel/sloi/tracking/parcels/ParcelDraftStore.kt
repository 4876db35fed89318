package kz.lormerel.sloi.tracking.parcels

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import kz.lormerel.sloi.tracking.writeAll
import org.json.JSONArray
import org.json.JSONObject

/**
 * Parcel drafts and their history, kept as one JSON file in app-private storage (the files domain
 * that data_extraction_rules keeps out of backups). Every change goes through ParcelDraftRules'
 * transitions against the stored history; a file that can't be read is a failure and is left as
 * it is.
 */
class ParcelDraftStore(context: Context) {
    private val file = AtomicFile(File(context.applicationContext.filesDir, "parcel_drafts.json"))

    /** Newest first. */
    @Synchronized
    fun readAll(): Result<List<ParcelDraft>> = runCatching { load().sortedByDescending { it.createdAt } }

    @Synchronized
    fun save(draft: ParcelDraft): Result<Unit> = runCatching {
        val history = load()
        store(history, ParcelDraftRules.editableSave(history, draft))
    }

    @Synchronized
    fun remove(id: String): Result<Unit> = runCatching {
        val history = load()
        if (history.any { it.id == id }) write(history.filterNot { it.id == id })
    }

    /** DRAFT to PENDING_CONFIRMATION for the website step; returns the stored copy. */
    @Synchronized
    fun reserveForWebsite(draft: ParcelDraft): Result<ParcelDraft> = runCatching {
        val history = load()
        ParcelDraftRules.reservePreparation(history, draft).also { store(history, it) }
    }

    /** PENDING_CONFIRMATION back to DRAFT; returns the stored copy. */
    @Synchronized
    fun returnToDraft(draft: ParcelDraft): Result<ParcelDraft> = runCatching {
        val history = load()
        ParcelDraftRules.restorePreparation(history, draft).also { store(history, it) }
    }

    /** The stored draft with that id; null when there is none or the file can't be read. */
    fun get(id: String): ParcelDraft? = readAll().getOrNull()?.firstOrNull { it.id == id }

    /**
     * The site has taken the parcel: SENT by confirmWebsiteResult, a DRAFT reserved first (the
     * rules' only way out of DRAFT). A refusal by the rules is thrown; false when it can't be stored.
     */
    @Synchronized
    fun markRegistered(draft: ParcelDraft): Boolean {
        val history = readAll().getOrElse { return false }
        val pending = if (draft.status == ParcelDraftStatus.DRAFT) ParcelDraftRules.reservePreparation(history, draft) else draft
        val sent = ParcelDraftRules.confirmWebsiteResult(history.filterNot { it.id == pending.id } + pending, pending)
        return runCatching { store(history, sent) }.isSuccess
    }

    /** When SENT is refused: reserved (PENDING_CONFIRMATION), so no second submission is offered. */
    fun markLocalSaveRequired(draft: ParcelDraft): Boolean = reserveForWebsite(draft).isSuccess

    /** The site's outcome is unconfirmed: true while the store holds the draft PENDING_CONFIRMATION. */
    fun markUnknown(draft: ParcelDraft): Boolean =
        draft.status == ParcelDraftStatus.PENDING_CONFIRMATION && get(draft.id) == draft

    private fun store(history: List<ParcelDraft>, draft: ParcelDraft) =
        write(history.filterNot { it.id == draft.id } + draft)

    private fun load(): List<ParcelDraft> {
        val bytes = try {
            file.readFully()
        } catch (_: FileNotFoundException) {
            return emptyList()
        }
        val array = JSONArray(String(bytes, Charsets.UTF_8))
        return List(array.length()) { index ->
            val item = array.getJSONObject(index)
            ParcelDraft(
                id = item.getString("id"),
                trackingNumber = item.getString("trackingNumber"),
                description = item.getString("description"),
                sourcePackage = item.getString("sourcePackage"),
                createdAt = item.getLong("createdAt"),
                status = ParcelDraftStatus.valueOf(item.getString("status")),
                destinationScope = if (item.isNull("destinationScope")) null else item.getString("destinationScope"),
                preparationRevision = item.getLong("preparationRevision"),
            )
        }
    }

    private fun write(drafts: List<ParcelDraft>) {
        val array = JSONArray()
        drafts.forEach { draft ->
            array.put(
                JSONObject()
                    .put("id", draft.id)
                    .put("trackingNumber", draft.trackingNumber)
                    .put("description", draft.description)
                    .put("sourcePackage", draft.sourcePackage)
                    .put("createdAt", draft.createdAt)
                    .put("status", draft.status.name)
                    .put("destinationScope", draft.destinationScope ?: JSONObject.NULL)
                    .put("preparationRevision", draft.preparationRevision),
            )
        }
        file.writeAll(array.toString().toByteArray(Charsets.UTF_8))
    }
}
