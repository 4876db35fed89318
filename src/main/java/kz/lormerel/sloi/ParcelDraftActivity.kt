/*
 * Keeps the parcel form in a ParcelEditorModel view model, so the tracking number, description,
 * draft and dirty flag survive a recreated screen. Short-lived UI state (busy, message, the error
 * flag and the dialog targets) lives in remembered Compose state and starts fresh with each
 * composition. onCreate seeds the form once from the intent, and each resume reloads the history.
 * Buttons launch suspend helpers in the composition's coroutine scope; these raise busy, do the
 * work and post a message. The draft's status picks the controls: DRAFT can be edited, saved and
 * sent for confirmation. Other statuses are read-only with a button to open the site, and only
 * PENDING_CONFIRMATION offers the way back to editing.
 */
package kz.lormerel.sloi

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kz.lormerel.sloi.ComposableSingletonsParcelDraftActivityKt as Labels
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.parcels.ParcelDraft
import kz.lormerel.sloi.tracking.parcels.ParcelDraftRules
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStatus
import kz.lormerel.sloi.tracking.parcels.ParcelDraftStore
import kz.lormerel.sloi.ui.SloiTheme

/**
 * Parcel drafts kept on the phone: a new draft by hand or from screen text (extras
 * tracking_number, description, source_package), edit, save, history, delete, confirm and add on
 * the tracking site, open the site to check, and return a checked parcel to editing.
 */
class ParcelDraftActivity : ComponentActivity() {
    /**
     * The model is kept across configuration changes, which is why the form fields and initialized
     * live there and not in remember.
     */
    private val editor: ParcelEditorModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extras fill a new draft once; a recreated screen keeps the model's form.
        if (!editor.initialized) {
            // The flag is set before the extras are read, so a later onCreate on the same model
            // never writes the intent's text over the user's edits.
            editor.initialized = true
            val tracking = intent.getStringExtra("tracking_number").orEmpty()
            val description = intent.getStringExtra("description").orEmpty()
            // Only sourcePackage goes into the draft now. Tracking and description live in
            // separate form fields and join the draft in formDraft.
            editor.draft = editor.draft.copy(sourcePackage = intent.getStringExtra("source_package").orEmpty())
            editor.tracking = tracking
            editor.description = description
            // Only extras with real text count as unsaved. For example, tracking "" and
            // description "  " give a clean form, and leaving it asks nothing.
            editor.dirty = tracking.isNotBlank() || description.isNotBlank()
        }
        // Both stores are built with the application context, not the activity, and are shared by
        // every helper below.
        val store = ParcelDraftStore(applicationContext)
        val accountStore = TrackingAccountStore(applicationContext)
        setContent {
            SloiTheme {
                // Coroutines from this scope are cancelled when the composition leaves, for
                // example when the activity is destroyed.
                val scope = rememberCoroutineScope()
                val pageScroll = rememberScrollState()
                // These remembered values start over on every new composition, so after recreation
                // the message, busy flag and open dialogs are reset.
                val busy = remember { mutableStateOf(false) }
                val unreadable = remember { mutableStateOf(false) }
                val message = remember { mutableStateOf("") }
                val failed = remember { mutableStateOf(false) }
                // Each nullable holder drives one dialog: a non-null value shows it, and setting
                // null dismisses it.
                val confirmation = remember { mutableStateOf<ParcelSiteConfirmation?>(null) }
                val deleteTarget = remember { mutableStateOf<ParcelDraft?>(null) }
                val refillTarget = remember { mutableStateOf<ParcelDraft?>(null) }
                // Holds the action that is waiting for the user to discard the unsaved changes.
                val unsavedAction = remember { mutableStateOf<(() -> Unit)?>(null) }
                // Actions that replace the form wait for the unsaved-changes dialog while it is
                // dirty.
                val guarded: (() -> Unit) -> Unit = { action ->
                    if (editor.dirty) unsavedAction.value = action else action()
                }
                // When this activity is the task root, the whole task is finished and removed from
                // recents, not just this screen.
                val leave = { if (isTaskRoot) finishAndRemoveTask() else finish() }

                // Returning from the site may have moved the open parcel on: the history is read
                // again on every resume.
                LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
                    // Reloading gets the busy, unreadable, message and failed holders, so the
                    // result of the load shows on the same screen state.
                    scope.launch { loadHistoryIntoEditor(busy, store, editor, unreadable, message, failed) }
                }
                // With a clean form the system back press keeps its default behaviour, and only a
                // dirty form routes through the guard.
                BackHandler(enabled = editor.dirty) { guarded(leave) }

                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .windowInsetsPadding(WindowInsets.safeDrawing)
                            .verticalScroll(pageScroll)
                            .padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // The top button always goes through the guard; with a clean form, leave
                        // runs at once.
                        TextButton(onClick = { guarded(leave) }, content = Labels.backLabel)
                        Text("Мои посылки", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                        val draft = editor.draft
                        // PENDING_CONFIRMATION and SENT lock both fields and replace the save and
                        // add buttons with the site controls.
                        val editable = draft.status == ParcelDraftStatus.DRAFT
                        if (!editable) Text(statusText(draft.status), style = MaterialTheme.typography.titleMedium)
                        // Any change marks the form dirty, even one typed back to the original
                        // text.
                        OutlinedTextField(
                            value = editor.tracking,
                            onValueChange = { editor.tracking = it; editor.dirty = true },
                            label = Labels.trackingFieldLabel,
                            supportingText = Labels.trackingFieldHint,
                            enabled = editable && !busy.value,
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        OutlinedTextField(
                            value = editor.description,
                            onValueChange = { editor.description = it; editor.dirty = true },
                            label = Labels.descriptionFieldLabel,
                            enabled = editable && !busy.value,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
                        if (message.value.isNotEmpty()) {
                            Text(
                                message.value,
                                color = if (failed.value) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                            )
                        }
                        if (editable) {
                            Button(
                                onClick = { scope.launch { saveDraft(store, busy, message, failed) } },
                                enabled = !busy.value && !unreadable.value,
                                modifier = Modifier.fillMaxWidth(),
                                content = Labels.saveDraftLabel,
                            )
                            OutlinedButton(
                                onClick = {
                                    scope.launch { prepareConfirmation(accountStore, confirmation, busy, message, failed) }
                                },
                                enabled = !busy.value && !unreadable.value,
                                modifier = Modifier.fillMaxWidth(),
                                content = Labels.addToSiteLabel,
                            )
                        } else {
                            OutlinedButton(
                                onClick = {
                                    setBusy(busy, true)
                                    scope.launch {
                                        openParcelInBrowser(draft, this@ParcelDraftActivity, accountStore, busy, message, failed)
                                    }
                                },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth(),
                                content = Labels.openSiteLabel,
                            )
                            // Only a parcel still waiting for the site check can go back to
                            // editing; a SENT parcel has no such button.
                            if (draft.status == ParcelDraftStatus.PENDING_CONFIRMATION) {
                                OutlinedButton(
                                    onClick = { refillTarget.value = draft },
                                    enabled = !busy.value,
                                    modifier = Modifier.fillMaxWidth(),
                                    content = Labels.notOnSiteLabel,
                                )
                            }
                        }
                        TextButton(
                            onClick = { guarded { startNewDraft(editor, scope, message, failed, pageScroll) } },
                            enabled = !busy.value,
                            content = Labels.newDraftLabel,
                        )
                        TextButton(
                            onClick = { startActivity(Intent(this@ParcelDraftActivity, TrackingSettingsActivity::class.java)) },
                            content = Labels.siteSettingsLabel,
                        )

                        Text("История на телефоне", style = MaterialTheme.typography.titleLarge)
                        if (editor.history.isEmpty()) Text("Сохранённых посылок пока нет.")
                        // Choosing a card loads that parcel into the form, which is why the
                        // selection is guarded and the page then scrolls back up to the form.
                        editor.history.forEach { item ->
                            Card(
                                onClick = {
                                    guarded {
                                        editor.select(item)
                                        scope.launch { scrollToTop(pageScroll) }
                                    }
                                },
                                enabled = !busy.value,
                                modifier = Modifier.fillMaxWidth(),
                            ) {
                                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                                    Text(
                                        item.trackingNumber.ifBlank { "Без трек-номера" },
                                        style = MaterialTheme.typography.titleMedium,
                                    )
                                    if (item.description.isNotBlank()) Text(item.description, maxLines = 2)
                                    Text(
                                        "${statusText(item.status)} · " +
                                            DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(item.createdAt)),
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    TextButton(
                                        onClick = { deleteTarget.value = item },
                                        enabled = !busy.value,
                                        content = Labels.deleteLabel,
                                    )
                                }
                            }
                        }
                    }
                }

                // The dialog shows pending.draft, the checked copy taken when the dialog opened,
                // not the live form fields.
                confirmation.value?.let { pending ->
                    AlertDialog(
                        onDismissRequest = { confirmation.value = null },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    setBusy(busy, true)
                                    scope.launch {
                                        confirmParcelSubmit(
                                            pending, editor, this@ParcelDraftActivity, accountStore,
                                            confirmation, message, failed, busy, store,
                                        )
                                    }
                                },
                                enabled = !busy.value,
                                content = Labels.confirmAddLabel,
                            )
                        },
                        dismissButton = { TextButton(onClick = { confirmation.value = null }, content = Labels.correctLabel) },
                        title = Labels.confirmTitle,
                        text = {
                            Text(
                                "Трек-номер: ${pending.draft.trackingNumber}\n" +
                                    "Описание: ${pending.draft.description}\n" +
                                    "Сайт: ${pending.site}\n" +
                                    "Аккаунт: ${pending.maskedLogin}",
                            )
                        },
                    )
                }
                deleteTarget.value?.let { target ->
                    AlertDialog(
                        onDismissRequest = { deleteTarget.value = null },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    deleteTarget.value = null
                                    setBusy(busy, true)
                                    scope.launch { deleteDraft(editor, target, store, scope, message, failed, pageScroll, busy) }
                                },
                                content = Labels.deleteFromPhoneLabel,
                            )
                        },
                        dismissButton = { TextButton(onClick = { deleteTarget.value = null }, content = Labels.cancelDeleteLabel) },
                        title = Labels.deleteTitle,
                        text = Labels.deleteText,
                    )
                }
                refillTarget.value?.let { target ->
                    AlertDialog(
                        onDismissRequest = { refillTarget.value = null },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    refillTarget.value = null
                                    setBusy(busy, true)
                                    scope.launch { restoreDraft(accountStore, store, target, editor, message, failed, busy) }
                                },
                                content = Labels.allowRefillLabel,
                            )
                        },
                        dismissButton = { TextButton(onClick = { refillTarget.value = null }, content = Labels.checkSiteFirstLabel) },
                        title = Labels.refillTitle,
                    )
                }
                unsavedAction.value?.let { action ->
                    AlertDialog(
                        onDismissRequest = { unsavedAction.value = null },
                        confirmButton = {
                            TextButton(
                                onClick = {
                                    unsavedAction.value = null
                                    action()
                                },
                                content = Labels.discardChangesLabel,
                            )
                        },
                        dismissButton = { TextButton(onClick = { unsavedAction.value = null }, content = Labels.keepEditingLabel) },
                        title = Labels.unsavedTitle,
                        text = Labels.unsavedText,
                    )
                }
            }
        }
    }

    /** Saves the form as a DRAFT; the rules' message tells what to correct. */
    private suspend fun saveDraft(
        store: ParcelDraftStore,
        busy: MutableState<Boolean>,
        message: MutableState<String>,
        failed: MutableState<Boolean>,
    ) {
        // Validation runs before busy is raised, so a rejected form never leaves the progress bar
        // on. A rule error without a message falls back to a generic prompt.
        val checked = runCatching { ParcelDraftRules.validate(formDraft()) }.getOrElse {
            reportMessage(message, failed, it.message ?: "Проверьте черновик.", true)
            return
        }
        setBusy(busy, true)
        // The store write runs on the IO dispatcher. Its Result is handled back on the caller's
        // context, where the Compose state can be written.
        withContext(Dispatchers.IO) { saveDraftResult(store, checked) }.onSuccess {
            editor.select(checked)
            // Any entry with the same id is dropped before adding, so saving again replaces the
            // old entry. For example, [A(id1), B(id2)] with id1 saved becomes [B, A'] and is then
            // re-sorted, newest createdAt first.
            editor.history = (editor.history.filterNot { it.id == checked.id } + checked).sortedWith(CreatedAtDescendingComparator())
            reportMessage(message, failed, "Черновик сохранён на телефоне.")
        }.onFailure {
            // Only an IllegalArgumentException's own message is shown to the user; any other
            // failure gets the generic retry text.
            reportMessage(message, failed, (it as? IllegalArgumentException)?.message ?: "Не удалось сохранить черновик. Попробуйте снова.", true)
        }
        // busy is cleared on both the success and the failure path.
        setBusy(busy, false)
    }

    /**
     * 'Добавить на сайт': the form must hold a valid track and a description and a site account
     * must be saved; then the confirmation dialog shows what will be added and where.
     */
    private suspend fun prepareConfirmation(
        accountStore: TrackingAccountStore,
        confirmation: MutableState<ParcelSiteConfirmation?>,
        busy: MutableState<Boolean>,
        message: MutableState<String>,
        failed: MutableState<Boolean>,
    ) {
        val checked = runCatching { ParcelDraftRules.validate(formDraft()) }.getOrElse {
            reportMessage(message, failed, it.message ?: "Проверьте черновик.", true)
            return
        }
        // Validation alone accepts blank fields, but adding to the site needs both. For example, a
        // valid track with description "  " stops here with no dialog.
        if (checked.trackingNumber.isBlank() || checked.description.isBlank()) {
            reportMessage(message, failed, "Для добавления на сайт нужны трек-номер и описание.", true)
            return
        }
        // busy covers only the account read, and it is cleared before any message is chosen.
        setBusy(busy, true)
        val account = readAccount(accountStore).getOrNull()
        setBusy(busy, false)
        // A failed account read and a destinationScope that throws both become null, so both end
        // in the same settings message.
        val scope = account?.let { runCatching { ParcelDraftRules.destinationScope(it.site, it.login) }.getOrNull() }
        if (account == null || scope == null) {
            reportMessage(message, failed, "Сначала сохраните сайт и вход в настройках сайта отслеживания.", true)
            return
        }
        // The old message is cleared as the dialog opens.
        reportMessage(message, failed, "")
        // The dialog gets the checked draft together with the account's site, a masked login and
        // the scope worked out from that account.
        confirmation.value = ParcelSiteConfirmation(checked, account.site, maskLogin(account.login), scope)
    }

    /**
     * The form's two text fields go over the model's draft; its other fields, such as id, status
     * and sourcePackage, are kept.
     */
    private fun formDraft(): ParcelDraft =
        editor.draft.copy(trackingNumber = editor.tracking, description = editor.description)

    companion object {
        // error defaults to false, so plain notices use the normal text colour. An empty text
        // hides the message row entirely.
        fun reportMessage(message: MutableState<String>, failed: MutableState<Boolean>, text: String, error: Boolean = false) {
            message.value = text
            failed.value = error
        }

        fun setBusy(busy: MutableState<Boolean>, value: Boolean) {
            busy.value = value
        }
    }
}

/**
 * Shorthand for an error message, called on the message holder itself.
 */
internal fun MutableState<String>.reportFailure(failed: MutableState<Boolean>, text: String) =
    ParcelDraftActivity.reportMessage(this, failed, text, true)

/** A fresh empty draft in the form, the message cleared and the page back at the top. */
internal fun startNewDraft(
    editor: ParcelEditorModel,
    scope: CoroutineScope,
    message: MutableState<String>,
    failed: MutableState<Boolean>,
    pageScroll: ScrollState,
) {
    // The new draft comes from ParcelDraftRules.create and goes in through select, the same path a
    // history card uses.
    editor.select(ParcelDraftRules.create())
    ParcelDraftActivity.reportMessage(message, failed, "")
    scope.launch { scrollToTop(pageScroll) }
}

/**
 * The when covers the enum with no else branch, so adding a status will not compile until it is
 * given a label here.
 */
private fun statusText(status: ParcelDraftStatus): String = when (status) {
    ParcelDraftStatus.DRAFT -> "Черновик"
    ParcelDraftStatus.PENDING_CONFIRMATION -> "Ожидает проверки на сайте"
    ParcelDraftStatus.SENT -> "Добавлена на сайт"
}

/** Only the first two characters of the login are shown. */
private fun maskLogin(login: String): String = login.take(2) + "•••"
