/*
 * An Android screen where the user enters a parcel tracking site address, a login and a password,
 * and can save them, save and open the site, or delete them. The window is marked secure, and the
 * form state lives in remembered MutableState holders. Those holders are passed as objects to
 * loadSavedSettings, saveTrackingAccount and removeSettings, so those functions can write results
 * back into the form. Loading starts once per composition. Saving and deleting run as coroutines
 * in a scope tied to the composition, and each sets isLoading before it starts so the controls
 * lock at once.
 */
package kz.lormerel.sloi

import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import kz.lormerel.sloi.tracking.TrackingAccount
import kz.lormerel.sloi.tracking.TrackingAccountStore
import kz.lormerel.sloi.tracking.TrackingSite
import kz.lormerel.sloi.ui.SloiTheme

class TrackingSettingsActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // FLAG_SECURE keeps this window out of screenshots, screen recordings and non-secure
        // displays. This matters because the password can be shown in plain text once it is
        // revealed.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        setContent {
            SloiTheme {
                // The store is remembered, so it is built once for this composition rather than on
                // every recomposition. It takes the application context rather than the activity.
                val store = remember { TrackingAccountStore(applicationContext) }
                // Coroutines launched here for save and delete are cancelled when the composition
                // leaves, for example when finish() tears down the screen.
                val scope = rememberCoroutineScope()
                // The states that loadSavedSettings, saveTrackingAccount and removeSettings set.
                val siteState = remember { mutableStateOf(TrackingSite.DEFAULT_URL) }
                val loginState = remember { mutableStateOf("") }
                val passwordState = remember { mutableStateOf("") }
                val revealState = remember { mutableStateOf(false) }
                // Loading starts as true, so every field and button that checks isLoading is
                // disabled until loadSavedSettings writes loadingState back.
                val loadingState = remember { mutableStateOf(true) }
                val messageState = remember { mutableStateOf("") }
                val errorState = remember { mutableStateOf(false) }
                val savedState = remember { mutableStateOf<TrackingAccount?>(null) }
                val unreadableState = remember { mutableStateOf(false) }
                // These delegated variables read and write the same holders that are handed to the
                // helper functions, so a write from either side recomposes the form.
                var siteUrl by siteState
                var login by loginState
                var password by passwordState
                var isPasswordVisible by revealState
                var isLoading by loadingState
                var message by messageState
                var error by errorState
                var isSaving by remember { mutableStateOf(false) }
                var showDeleteConfirm by remember { mutableStateOf(false) }

                // The Unit key makes this run once when the content enters composition, not on
                // each recomposition. The remembered state is not saved if the activity is
                // recreated, so the load runs again then.
                LaunchedEffect(Unit) {
                    loadSavedSettings(store, savedState, siteState, loginState, passwordState, unreadableState, errorState, messageState, loadingState)
                }

                // TrackingSite.account can throw on invalid input. runCatching turns any throw
                // into a red message, using the exception text or the fixed fallback when that
                // text is null. openSite is false for the plain save button and true for the
                // outlined one.
                fun save(openSite: Boolean) {
                    runCatching { TrackingSite.account(siteUrl, login, password) }
                        .onSuccess { account ->
                            isLoading = true
                            scope.launch {
                                saveTrackingAccount(account, openSite, this@TrackingSettingsActivity, savedState, loadingState, errorState, messageState, store, siteState, revealState)
                            }
                        }
                        .onFailure { error = true; message = it.message ?: "Проверьте настройки сайта" }
                }

                Surface(Modifier.fillMaxSize()) {
                    Column(
                        modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).imePadding().verticalScroll(rememberScrollState()).padding(20.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        TextButton(
                            onClick = { finish() },
                            content = { Text("Назад") }
                        )
                        Text("Сайт отслеживания", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                        Text("Ваш личный кабинет для посылок. У каждого клиента — собственные настройки.", style = MaterialTheme.typography.bodyMedium)
                        OutlinedTextField(
                            value = siteUrl,
                            onValueChange = { siteUrl = it; message = "" },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !isLoading && !isSaving,
                            singleLine = true,
                            label = { Text("Адрес сайта (https://)") },
                            supportingText = { Text("Семья может различать клиентов по адресу.") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri)
                        )
                        OutlinedTextField(login, { login = it; message = "" }, Modifier.fillMaxWidth(), singleLine = true, enabled = !isLoading && !isSaving, label = { Text("Логин или email") }, supportingText = { Text("Тот же логин, что на странице входа.") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text))
                        // The reveal toggle only switches the visual transformation; the stored
                        // password string is unchanged. The toggle is enabled whenever the screen
                        // is not loading.
                        OutlinedTextField(password, { password = it; message = "" }, Modifier.fillMaxWidth(), singleLine = true, enabled = !isLoading && !isSaving, label = { Text("Пароль") }, visualTransformation = if (isPasswordVisible) VisualTransformation.None else PasswordVisualTransformation(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), trailingIcon = { TextButton(enabled = !isLoading, onClick = { isPasswordVisible = !isPasswordVisible }) { Text(if (isPasswordVisible) "Скрыть" else "Показать") } })
                        Text(
                            "Логин и пароль можно не сохранять и вводить прямо на сайте. Сохранённые данные зашифрованы ключом Android Keystore и не попадают в резервную копию.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        Text("При изменении адреса, логина или пароля предыдущий вход на сайт в SLOI сбрасывается.", style = MaterialTheme.typography.bodySmall)
                        // The same message line serves both outcomes. The error flag picks the
                        // error color, and otherwise the primary color is used.
                        if (message.isNotEmpty()) Text(message, color = if (error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary)
                        if (isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
                        Button(
                            enabled = !isLoading && !isSaving,
                            onClick = { save(false) },
                            modifier = Modifier.fillMaxWidth(),
                            content = { Text("Сохранить") }
                        )
                        OutlinedButton(
                            enabled = !isLoading && !isSaving,
                            onClick = { save(true) },
                            modifier = Modifier.fillMaxWidth(),
                            content = { Text(if (TrackingSite.origin(siteUrl) == TrackingSite.DEFAULT_URL && login.isNotBlank() && password.isNotEmpty()) "Сохранить и войти" else "Сохранить и открыть сайт") }
                        )
                        Card { Text("Настройки хранятся только на этом устройстве.", Modifier.padding(16.dp)) }
                        // This button only opens the confirmation dialog. Nothing is deleted until
                        // the dialog's confirm button is pressed.
                        TextButton(enabled = !isLoading, onClick = { showDeleteConfirm = true }, modifier = Modifier.fillMaxWidth(), content = { Text("Удалить настройки и выйти на этом устройстве") })
                    }
                }
                // The fields are reset to their defaults only after the site login and the store are
                // cleared. If that fails, they keep their values and the error is shown.
                if (showDeleteConfirm) AlertDialog(
                    onDismissRequest = { showDeleteConfirm = false },
                    title = { Text("Удалить настройки?") },
                    text = { Text("Логин, пароль и адрес сайта будут удалены с этого устройства. История посылок на сайте сохранится.") },
                    confirmButton = { TextButton(onClick = { showDeleteConfirm = false; isLoading = true; scope.launch { removeSettings(this@TrackingSettingsActivity, store, loadingState, errorState, siteState, loginState, passwordState, revealState, unreadableState, savedState, messageState) } }) { Text("Удалить") } },
                    dismissButton = { TextButton(onClick = { showDeleteConfirm = false }) { Text("Отмена") } }
                )
            }
        }
    }
}
