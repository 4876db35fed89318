/*
 * Tests ParcelDraftStore's file-backed history under Robolectric: saving, reserving a draft for
 * the tracking website, returning it to draft, removing it and refusing to touch an unreadable
 * file. It also tests how ParcelDraftRules finds duplicate submissions and sent parcels within one
 * destination scope. Drafts come from ParcelDraftRules.create with one fixed scope, and new
 * ParcelDraftStore instances re-read the file to show that changes were written.
 */
package kz.lormerel.sloi.tracking.parcels

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ParcelDraftStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val scope = ParcelDraftRules.destinationScope("https://tracking-site.kz", "buyer@mail.kz")

    private fun draft(track: String = "RB123456789CN", description: String = "Чехол") =
        ParcelDraftRules.create(track, description, "com.taobao.taobao").copy(destinationScope = scope)

    /**
     * Gives the message of a failed Result, or null on success, so that the expected user-facing
     * texts can be compared directly.
     */
    private fun <T> Result<T>.message() = exceptionOrNull()?.message

    @Test
    fun transitionsGoThroughTheStoredRecord() {
        val store = ParcelDraftStore(context)
        val draft = draft()
        store.save(draft).getOrThrow()

        // Reserving needs the stored copy exactly, a scope and a description.
        assertEquals("Черновик изменился. Подтвердите его заново.", store.reserveForWebsite(draft.copy(description = "Другое")).message())
        assertEquals("Сначала подтвердите выбранный аккаунт", store.reserveForWebsite(draft.copy(destinationScope = null)).message())
        // Reserving moves the draft to PENDING_CONFIRMATION and raises preparationRevision to 1.
        val pending = store.reserveForWebsite(draft).getOrThrow()
        assertEquals(ParcelDraftStatus.PENDING_CONFIRMATION, pending.status)
        assertEquals(1, pending.preparationRevision)

        // A pending parcel is neither edited nor reserved again; an older copy can't bring it back.
        assertEquals("Состояние посылки изменилось. Сначала проверьте её на сайте.", store.save(draft).message())
        assertTrue(store.reserveForWebsite(pending).isFailure)
        assertEquals("Состояние посылки изменилось. Обновите историю.", store.returnToDraft(draft).message())

        // Only the current pending copy can return the parcel to DRAFT, and doing so raises the
        // revision again, to 2.
        val restored = store.returnToDraft(pending).getOrThrow()
        assertEquals(ParcelDraftStatus.DRAFT, restored.status)
        assertEquals(2, restored.preparationRevision)
        store.save(restored.copy(description = "Чехол, чёрный")).getOrThrow()
        // A new store instance reads the file, which shows that the edited description was
        // written.
        assertEquals(listOf("Чехол, чёрный"), ParcelDraftStore(context).readAll().getOrThrow().map { it.description })

        store.remove(draft.id).getOrThrow()
        assertTrue(ParcelDraftStore(context).readAll().getOrThrow().isEmpty())

        // An unreadable history is a failure, and it is left as it was.
        val file = File(context.filesDir, "parcel_drafts.json")
        // Overwrites the store's file with truncated JSON.
        file.writeText("[{")
        assertTrue(store.readAll().isFailure)
        // Saving over an unreadable history fails rather than replacing it, so the broken file's
        // contents stay exactly as they were.
        assertTrue(store.save(draft()).isFailure)
        assertEquals("[{", file.readText())
    }

    @Test
    fun duplicatesCountOnlyParcelsPastDraftInTheSameScope() {
        val store = ParcelDraftStore(context)
        // Spaces, the dash and lower case are normalized away, so both drafts end up holding
        // RB123456789CN.
        val first = draft("rb 1234-56789cn")
        val second = draft("RB123456789CN")
        store.save(first).getOrThrow()
        store.save(second).getOrThrow()
        val history = store.readAll().getOrThrow()
        // Stored drafts are normalized, and DRAFT entries never count.
        assertTrue(history.all { it.trackingNumber == "RB123456789CN" })
        // Two DRAFT entries with the same number do not count as a duplicate.
        assertNull(ParcelDraftRules.duplicateSubmission(history, "RB123456789CN", scope))

        val pending = store.reserveForWebsite(history.first { it.id == first.id }).getOrThrow()
        assertEquals(
            "Этот трек уже готовился к добавлению. Сначала проверьте сайт.",
            store.reserveForWebsite(history.first { it.id == second.id }).message(),
        )
        val now = store.readAll().getOrThrow()
        // The lookup normalizes its input as well. excludingId skips the pending record itself,
        // and a scope for another account finds nothing.
        assertEquals(pending, ParcelDraftRules.duplicateSubmission(now, "rb-123456789-cn", scope))
        assertNull(ParcelDraftRules.duplicateSubmission(now, "RB123456789CN", scope, excludingId = first.id))
        assertNull(ParcelDraftRules.duplicateSubmission(now, "RB123456789CN", ParcelDraftRules.destinationScope("https://tracking-site.kz", "other")))
        // Only SENT parcels count as sent.
        assertNull(ParcelDraftRules.duplicateSent(now, "RB123456789CN", scope))
        // The test swaps the confirmed record into the list itself before looking for sent
        // duplicates.
        val sent = ParcelDraftRules.confirmWebsiteResult(now, pending)
        assertEquals(sent, ParcelDraftRules.duplicateSent(now.map { if (it.id == sent.id) sent else it }, "RB123456789CN", scope))
    }
}
