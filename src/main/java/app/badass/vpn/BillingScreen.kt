/*
 * Runs a payment and access screen: it loads plans and subscription status through the app-wide
 * billing client, lets the user pick a plan and receipt email, opens a payment page in a WebView
 * dialog, and saves or restores a password-protected access file. The first refresh runs on entry,
 * and another runs each time the payment dialog closes. When access is granted, the provisioned
 * config goes to onManagedConfig and the Connect button appears. The top-level refresh gets the
 * screen's MutableState objects and writes to them directly. The password dialog, driven by
 * accessPasswordAction, runs before the file picker for export but after it for restore.
 */
package app.badass.vpn

import android.annotation.SuppressLint
import android.net.Uri
import android.net.http.SslError
import android.util.Patterns
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import java.io.IOException
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * onAccess receives the granted flag after every successful status check, onManagedConfig receives
 * the provisioned config, onReady backs the Connect button, and canRestore gates both the restore
 * button and the restore branch.
 */
@Composable
fun BillingScreen(
    onManagedConfig: suspend (String) -> Unit = {},
    onAccess: (Boolean) -> Unit = {},
    canRestore: Boolean = true,
    onReady: () -> Unit = {},
) {
    val context = LocalContext.current
    // Requires the application object to be BadassApp; remember keeps one client across
    // recompositions.
    val client = remember { (context.applicationContext as BadassApp).billing }
    val scope = rememberCoroutineScope()
    // busy starts true so the plan and action buttons stay disabled until the first refresh
    // finishes; the states are held as objects because refresh needs them, not only their
    // delegated values.
    val busyState = remember { mutableStateOf(true) }; var busy by busyState; val availableState = remember { mutableStateOf(false) }; var available by availableState; val testState = remember { mutableStateOf(false) }; val test by testState
    val accessReadyState = remember { mutableStateOf(false) }; val accessReady by accessReadyState
    val messageState = remember { mutableStateOf("Проверка доступности оплаты…") }; var message by messageState; val subscriptionState = remember { mutableStateOf("Подписка не активна") }; val subscription by subscriptionState
    // Pre-fills from a pending order if one exists; with no pending order this gives "month" and
    // "", but a pending order missing plan_id gives "" because optString returns an empty string,
    // not null.
    var selectedId by remember { mutableStateOf(client.pending()?.optString("plan_id") ?: "month") }; var email by remember { mutableStateOf(client.pending()?.optString("email").orEmpty()) }
    // A non-null paymentToken shows the payment dialog; selectedBackup carries exported bytes from
    // password confirm to the save picker, openedBackup carries imported bytes from the open
    // picker to password confirm.
    var paymentToken by remember { mutableStateOf<String?>(null) }; var selectedBackup by remember { mutableStateOf<ByteArray?>(null) }; var openedBackup by remember { mutableStateOf<ByteArray?>(null) }
    // A null action hides the password dialog; "export" or "restore" picks its mode.
    var accessPassword by remember { mutableStateOf("") }; var accessPasswordRepeat by remember { mutableStateOf("") }; var accessPasswordAction by remember { mutableStateOf<String?>(null) }
    // Placeholder catalog of (id, title, price label) shown until the server's plan list replaces
    // it.
    val catalogState = remember { mutableStateOf(listOf(Triple("month", "1 месяц", "149 ₽"), Triple("quarter", "3 месяца", "399 ₽"), Triple("year", "1 год", "1 290 ₽"))) }; val catalog by catalogState

    suspend fun refresh() = refresh(client, onAccess, onManagedConfig, busyState, availableState, testState, messageState, catalogState, accessReadyState, subscriptionState)
    // The bytes are taken and selectedBackup cleared before writing, so a cancelled picker (null
    // target) simply drops them; a null output stream becomes an IOException to reach the failure
    // message.
    val exportPicker = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { target -> val bytes=selectedBackup; selectedBackup=null; if(target!=null&&bytes!=null) scope.launch { try{withContext(Dispatchers.IO){context.contentResolver.openOutputStream(target)?.use{it.write(bytes)} ?: throw IOException()}; message="Файл восстановления сохранён."}catch(error:Exception){message="Не удалось сохранить файл."} }; }
    // The whole file is read on the IO dispatcher; on success the password dialog opens in restore
    // mode with empty fields.
    val importPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { source ->
        if (source != null) scope.launch { try { val bytes=withContext(Dispatchers.IO){context.contentResolver.openInputStream(source)?.use{it.readBytes()}}; if(bytes==null){message="Файл доступа не выбран."}else{openedBackup=bytes; accessPassword=""; accessPasswordRepeat=""; accessPasswordAction="restore"} } catch (error: Exception) { message="Не удалось прочитать файл доступа." } }
    }

    // Keyed on Unit, so the initial check runs once per composition entry, not on recomposition.
    LaunchedEffect(Unit) { refresh() }
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("ТАРИФЫ", style = MaterialTheme.typography.titleLarge)
        Text(subscription)
        Text(message, style = MaterialTheme.typography.bodyMedium)
        // Shown only after refresh has provisioned and delivered a config.
        if (accessReady) Button(onClick = onReady, modifier = Modifier.fillMaxWidth()) { Text("Подключиться") }
        catalog.forEach { item -> val (id,title,price)=item; OutlinedButton(onClick={selectedId=id}, modifier=Modifier.fillMaxWidth(), enabled=!busy){ Text((if(selectedId==id)"●  " else "○  ") + title + " — " + price) } }
        val enabled = available&&!busy
        // Input is capped at 254 characters.
        OutlinedTextField(email, { email = it.take(254) }, singleLine = true, enabled = enabled, modifier = Modifier.fillMaxWidth(), label = { Text("Электронная почта для чека") }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email))
        // Paying needs payments available, no work in progress and a trimmed address matching
        // Android's email pattern; the untrimmed text is what gets sent with the order.
        val validEmail = enabled && Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()
        // Any failure sets available false, disabling email and pay until a later refresh
        // succeeds; BillingProblem messages are shown as is, other errors get a generic text. A
        // blank token keeps the dialog closed.
        Button(onClick = { scope.launch { busy = true; try { val order = withContext(Dispatchers.IO){client.order(selectedId,email)}; val token=order.optString("payment_token"); if(token.isBlank()){message="Оплата пока недоступна."}else{paymentToken=token; message="Откройте подтверждение ЮKassa в приложении."} } catch (error: Exception) { available=false; message=if(error is BillingProblem)error.message?:"Не удалось открыть оплату." else "Сервис оплаты временно недоступен." } finally { busy=false } } }, enabled = validEmail, modifier = Modifier.fillMaxWidth()) { Text(if(test)"Открыть тестовую оплату" else "Оплатить через ЮKassa") }
        OutlinedButton(onClick={scope.launch{refresh()}}, enabled=!busy, modifier=Modifier.fillMaxWidth()){Text("Проверить оплату")}
        // Export starts with the password prompt; the save picker opens only after the backup
        // bytes exist.
        OutlinedButton(onClick={accessPassword="";accessPasswordRepeat="";accessPasswordAction="export"}, enabled=!busy, modifier=Modifier.fillMaxWidth()){Text("Сохранить файл восстановления")}
        // Offers octet-stream files but also accepts any type.
        OutlinedButton(onClick={importPicker.launch(arrayOf("application/octet-stream","*/*"))}, enabled=!busy&&canRestore, modifier=Modifier.fillMaxWidth()){Text("Восстановить доступ из файла")}
        Text("Сохраните файл доступа и пароль: они восстановят покупку после переустановки. Не передавайте их другим людям.", style = MaterialTheme.typography.bodySmall)
        Text("Подписка для этого устройства. Разовая оплата, без автосписаний. Данные карты вводятся в форме ЮKassa.", style = MaterialTheme.typography.bodySmall)
    }
    // Every way of closing the dialog clears the token and refreshes, so a finished payment shows
    // up without a manual check.
    if (paymentToken!=null) PaymentDialog(paymentToken!!,{paymentToken=null;scope.launch{refresh()}})
    // Cancelling by either route clears both password fields and discards any opened file bytes.
    accessPasswordAction?.let{action->AlertDialog({accessPasswordAction=null;accessPassword="";accessPasswordRepeat="";openedBackup=null},confirmButton={TextButton({
        // The password is copied out and the fields cleared before the coroutine starts, so the
        // dialog closes at once.
        val password=accessPassword;accessPassword="";accessPasswordRepeat="";accessPasswordAction=null
        // busy covers both branches, and failures from either end up in message.
        scope.launch{busy=true;try{
            // The write itself happens later in the exportPicker callback, using the suggested
            // file name.
            if(action=="export"){selectedBackup=withContext(Dispatchers.IO){client.exportBackup(password)};exportPicker.launch("badass-access-recovery.bin")}
            else{val bytes=openedBackup;openedBackup=null;if(bytes!=null&&canRestore){withContext(Dispatchers.IO){client.restoreBackup(bytes,password)};refresh()}}
        }catch(error:Exception){message=if(error is BillingProblem)error.message?:"Не удалось восстановить доступ."else"Не удалось обработать файл доступа."}finally{busy=false}}
    },enabled=accessPassword.length>=12&&(action!="export"||accessPassword==accessPasswordRepeat)){Text(if(action=="export")"Сохранить" else "Восстановить")}},dismissButton={TextButton({accessPasswordAction=null;accessPassword="";accessPasswordRepeat="";openedBackup=null}){Text("Отмена")}},title={Text(if(action=="export")"Пароль файла доступа" else "Восстановление покупки")},text={Column(verticalArrangement=Arrangement.spacedBy(12.dp)){Text(if(action=="export")"Пароль минимум 12 символов. Храните его отдельно от файла." else "Введите пароль сохранённого файла. Локальный доступ будет заменён.");OutlinedTextField(accessPassword,{accessPassword=it.take(256)},singleLine=true,visualTransformation=PasswordVisualTransformation(),label={Text("Пароль")})
    // Only export asks for a repeat; confirm is enabled when the password has at least 12
    // characters and, for export, equals the repeat, so an 11-character password is refused while
    // a 12-character restore password needs no repeat.
    if(action=="export")OutlinedTextField(accessPasswordRepeat,{accessPasswordRepeat=it.take(256)},singleLine=true,visualTransformation=PasswordVisualTransformation(),label={Text("Повторите пароль")})}})};
}

/**
 * BillingScreen's refresh: reloads the plans and the subscription and, when access is granted,
 * provisions the managed profile. The helper files call it with the same states.
 */
internal suspend fun refresh(
    client: BillingClient,
    onAccess: (Boolean) -> Unit,
    onManagedConfig: suspend (String) -> Unit,
    busyState: MutableState<Boolean>,
    availableState: MutableState<Boolean>,
    testState: MutableState<Boolean>,
    messageState: MutableState<String>,
    catalogState: MutableState<List<Triple<String, String, String>>>,
    accessReadyState: MutableState<Boolean>,
    subscriptionState: MutableState<String>,
) {
    // Delegated locals so each assignment writes through to the caller's state.
    var busy by busyState; var available by availableState; var test by testState; var message by messageState
    var catalog by catalogState; var accessReady by accessReadyState; var subscription by subscriptionState
    busy = true
    // Any exception marks payments unavailable, clearing the way only for the next successful
    // refresh.
    try {
        // Payments count as available only when the server says so and the client's storage is
        // ready.
        val plans = withContext(Dispatchers.IO){client.plans()}; available = plans.optBoolean("payments_available") && client.storageReady; test = plans.optString("mode") == "test"
        message = plans.optString("message", "Оплата пока недоступна.")
        // The catalog is replaced only when a plans array is present; "149.00" becomes "149 ₽"
        // while "149.50" stays "149.50 ₽". A plan missing a field makes getString throw into the
        // catch.
        plans.optJSONArray("plans")?.let{a->catalog=(0 until a.length()).map{i->val plan=a.getJSONObject(i); Triple(plan.getString("id"), plan.getString("title"), plan.getString("amount").removeSuffix(".00")+" ₽")}}
        // An active test subscription without vpn_available is not granted; accessReady is reset
        // first so Connect stays hidden until provisioning completes.
        val status = withContext(Dispatchers.IO){client.refresh()}; val granted = status.optBoolean("active") && (status.optBoolean("vpn_available") || !status.optBoolean("test")); accessReady = false; onAccess(granted)
        // expires_at is in seconds, multiplied by 1000 for Date, and shown in the device's default
        // date format.
        subscription = if (status.optBoolean("active")) (if (status.optBoolean("test")) "Тестовая подписка до " else "Подписка до ") + DateFormat.getDateInstance().format(Date(status.getLong("expires_at")*1000)) else "Подписка не активна"
        // accessReady is set only after onManagedConfig returns; if provision fails, the catch
        // leaves it false.
        if (granted) { val config = withContext(Dispatchers.IO){client.provision()}; onManagedConfig(config); accessReady = true; message="Доступ готов. Можно подключаться." }
    } catch (error: Exception) { available = false; message = if(error is BillingProblem) error.message ?: "Не удалось проверить платёж." else "Сервис оплаты временно недоступен." }
    finally { busy = false }
}

/**
 * Hosts the payment widget page in a full-screen dialog and reports closing through onDismiss.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable private fun PaymentDialog(token: String, onDismiss: () -> Unit) {
    val context=LocalContext.current
    // Keyed on token, so a new token builds a new WebView.
    val web=remember(token){WebView(context).apply{
        // Script and DOM storage are on; file and content access, mixed content and popup windows
        // are off.
        settings.javaScriptEnabled=true; settings.domStorageEnabled=true; settings.allowFileAccess=false; settings.allowContentAccess=false; settings.mixedContentMode=WebSettings.MIXED_CONTENT_NEVER_ALLOW; settings.setSupportMultipleWindows(false)
        // The return page closes the dialog; any non-https navigation is blocked.
        webViewClient=object:WebViewClient(){override fun onReceivedSslError(view:WebView?,handler:SslErrorHandler?,error:SslError?){handler?.cancel()};override fun shouldOverrideUrlLoading(view:WebView?,request:WebResourceRequest?):Boolean{val uri=request?.url
            // SSL errors cancel the load. Returning true stops the WebView from loading: the
            // return page triggers onDismiss instead, a null or non-https request is refused, and
            // other https links load normally.
            if(uri!=null&&uri.scheme=="https"&&uri.host=="payments.example"&&uri.path=="/badass/payment-return.html"){onDismiss();return true};return uri?.scheme!="https"}}
        // The token is encoded into the fragment, which is not sent to the server in the HTTP
        // request.
        loadUrl("https://payments.example/badass/widget.html#token="+Uri.encode(token)) }}
    // Destroys the WebView when the dialog leaves composition.
    DisposableEffect(web){onDispose{web.clearHistory();web.removeAllViews();web.destroy()}}
    // Turning off the platform width lets the surface span the screen at 95% of its height.
    Dialog(onDismissRequest = onDismiss, properties=DialogProperties(usePlatformDefaultWidth=false)) {
        Surface(Modifier.fillMaxWidth().fillMaxHeight(0.95f)) {
            Column {
                TextButton(onClick = onDismiss) { Text("Закрыть") }
                // The factory returns the remembered WebView, weighted to fill the space under the
                // Close button.
                AndroidView(factory={web},modifier=Modifier.fillMaxWidth().weight(1f))
            }
        }
    }
}
