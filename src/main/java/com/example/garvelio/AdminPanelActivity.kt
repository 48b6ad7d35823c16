/*
 * Runs an admin screen with three panes: a notification composer, a user list and an embedded web
 * page, switched by tab buttons and dialogs. User rows are built from two database nodes. A live
 * listener on the binding node triggers a one-time read of the info node, and the two are merged
 * into userList, which the inner adapter renders. Checkboxes in the adapter fill selectedEmails,
 * and that set decides both the send button's label and whether a send goes to a topic or to each
 * chosen device token. Each send runs on a background thread: it gets an OAuth2 token from a
 * bundled service-account file, posts one FCM HTTP v1 message per request, and then reports back
 * on the UI thread.
 */
package com.example.garvelio

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.content.res.ColorStateList
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.HttpAuthHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.auth.oauth2.GoogleCredentials
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.messaging.FirebaseMessaging

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class AdminPanelActivity : AppCompatActivity() {
    /**
     * Children are keyed by email and hold a device id as the value. loadUsers observes this node
     * live, and the unbind button deletes from it.
     */
    private val bindingRef = FirebaseDatabase.getInstance().getReference("users_binding")
    /**
     * Holds per-user fields (model, isOnline, lastSeen, version, isBanned, fcmToken) under the
     * same key as the binding node. It is read once per binding change, not observed.
     */
    private val infoRef = FirebaseDatabase.getInstance().getReference("users_info")
    private lateinit var etTitle: EditText
    private lateinit var etMessage: EditText
    private lateinit var btnSend: Button
    private lateinit var tvStatus: TextView
    private lateinit var rvUsers: RecyclerView
    private lateinit var adapter: UserAdapter
    /**
     * This same list object is passed to the adapter. It is cleared and refilled in place, so the
     * adapter only shows new data after notifyDataSetChanged.
     */
    private val userList = mutableListOf<UserData>()

    /**
     * Selection survives list reloads because it is keyed by email rather than position. A set
     * means checking the same row twice never counts it twice in the button label.
     */
    private val selectedEmails = mutableSetOf<String>()

    private lateinit var layoutNotify: View
    private lateinit var layoutUsers: View
    private lateinit var layoutGateway: View

    private lateinit var btnTabNotify: Button
    private lateinit var btnTabUsers: Button
    private lateinit var btnTabGateway: Button
    private lateinit var btnTabGod: Button

    private lateinit var webViewGateway: WebView

    /**
     * Kept so the exact listener instance can be removed before a new one is added in loadUsers,
     * and again in onDestroy. It stays null until the first loadUsers call.
     */
    private var bindingListener: com.google.firebase.database.ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_admin_panel)

        FirebaseSecurityManager.init(this)
        // Subscribing to this topic makes the device receive any FCM message sent to the admin
        // topic.
        FirebaseMessaging.getInstance().subscribeToTopic("admin")

        etTitle = findViewById(R.id.etTitle)
        etMessage = findViewById(R.id.etMessage)
        btnSend = findViewById(R.id.btnSend)
        tvStatus = findViewById(R.id.tvStatus)
        rvUsers = findViewById(R.id.rvUsers)

        layoutNotify = findViewById(R.id.layoutNotify)
        layoutUsers = findViewById(R.id.layoutUsers)
        layoutGateway = findViewById(R.id.layoutGateway)

        btnTabNotify = findViewById(R.id.btnTabNotify)
        btnTabUsers = findViewById(R.id.btnTabUsers)
        btnTabGateway = findViewById(R.id.btnTabGateway)
        btnTabGod = findViewById(R.id.btnTabGod)

        webViewGateway = findViewById(R.id.webViewGateway)
        webViewGateway.settings.javaScriptEnabled = true
        webViewGateway.settings.domStorageEnabled = true

        // Only the HTTP auth callback is overridden. Ordinary navigation keeps WebViewClient's
        // default handling, so pages load inside this view instead of an external browser.
        webViewGateway.webViewClient = object : WebViewClient() {
            override fun onReceivedHttpAuthRequest(view: WebView, handler: HttpAuthHandler, host: String, realm: String) {
                showAuthDialog(handler, host)
            }
        }
        // The page is loaded once here and loaded again every time the gateway tab is tapped,
        // which reloads it each time.
        webViewGateway.loadUrl("https://panel.gateway.example")

        // The adapter gets the userList reference itself, not a copy, so the clear and refill in
        // loadUsers reach it directly.
        adapter = UserAdapter(userList)
        rvUsers.layoutManager = LinearLayoutManager(this)
        rvUsers.adapter = adapter

        // This tab only opens the dialog. The pane switch and the highlight happen only after the
        // dialog accepts a non-empty IP and port.
        btnTabGod.setOnClickListener {
            showGodDialog()
        }

        // Each tab handler makes exactly one of the three layouts visible and hides the other two,
        // so adding a pane means updating every handler.
        btnTabGateway.setOnClickListener {
            layoutNotify.visibility = View.GONE
            layoutUsers.visibility = View.GONE
            layoutGateway.visibility = View.VISIBLE
            webViewGateway.loadUrl("https://panel.gateway.example")
            updateTabHighlights(btnTabGateway)
        }

        // The label is refreshed here because checkboxes may have changed the selection while the
        // users pane was showing.
        btnTabNotify.setOnClickListener {
            layoutNotify.visibility = View.VISIBLE
            layoutUsers.visibility = View.GONE
            layoutGateway.visibility = View.GONE
            updateTabHighlights(btnTabNotify)
            updateSendButtonText()
        }

        // Reloading replaces the listener, and the new listener delivers a fresh snapshot at once,
        // so the list is re-read every time the tab opens.
        btnTabUsers.setOnClickListener {
            layoutNotify.visibility = View.GONE
            layoutUsers.visibility = View.VISIBLE
            layoutGateway.visibility = View.GONE
            updateTabHighlights(btnTabUsers)
            loadUsers()
        }

        // Starts the live listener at creation so the list already has data before the users tab
        // is first opened.
        loadUsers()

        // Both fields are trimmed, so input made only of spaces counts as empty and gets the
        // toast. With any row checked the message goes per token; with none checked it goes to the
        // all topic.
        btnSend.setOnClickListener {
            val title = etTitle.text.toString().trim()
            val body = etMessage.text.toString().trim()
            if (title.isNotEmpty() && body.isNotEmpty()) {
                if (selectedEmails.isNotEmpty()) {
                    sendNotificationToSelected(title, body)
                } else {
                    sendNotificationToAll(title, body)
                }
            } else {
                Toast.makeText(this, "Заполните заголовок и текст сообщения", Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching here stops database callbacks from writing to this activity's views after it
        // is destroyed.
        bindingListener?.let { bindingRef.removeEventListener(it) }
    }

    /**
     * The label shows the current selection count; for example, three checked rows put (3) into
     * the selected-send label.
     */
    private fun updateSendButtonText() {
        if (selectedEmails.isNotEmpty()) {
            btnSend.text = "ОТПРАВИТЬ ВЫБРАННЫМ (${selectedEmails.size})"
        } else {
            btnSend.text = "ОТПРАВИТЬ ВСЕМ"
        }
    }

    /**
     * Rebuilds userList whenever the binding node changes. The old listener is removed first so
     * repeat tab visits don't stack listeners that would each trigger a reload.
     */
    private fun loadUsers() {
        bindingListener?.let { bindingRef.removeEventListener(it) }

        bindingListener = object : com.google.firebase.database.ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Only binding changes fire this callback. A change limited to the info node, such
                // as isOnline flipping, appears only after the next binding change, a tab visit or
                // a ban toggle, which call loadUsers.
                infoRef.get().addOnSuccessListener { infoSnapshot ->
                    userList.clear()
                    for (child in snapshot.children) {
                        // The binding key is used directly as the lookup key into the info
                        // snapshot. A binding entry with no info child still produces a row,
                        // filled with the defaults below.
                        val email = child.key ?: continue
                        val deviceId = child.value?.toString() ?: ""
                        val info = infoSnapshot.child(email)
                        val model = info.child("model").value?.toString() ?: "Unknown"
                        // The safe cast turns any non-Boolean stored value, such as the string
                        // "true" or a number, into false.
                        val isOnline = info.child("isOnline").value as? Boolean ?: false
                        val lastSeen = info.child("lastSeen").value?.toString() ?: "—"
                        val version = info.child("version").value?.toString() ?: "—"
                        val isBanned = info.child("isBanned").value as? Boolean ?: false
                        val fcmToken = info.child("fcmToken").value?.toString() ?: ""

                        userList.add(UserData(email, model, deviceId, isOnline, lastSeen, version, isBanned, fcmToken))
                    }
                    // Online users first
                    if (userList.size > 1) {
                        // true sorts above false when descending, so online users come first. The
                        // sort is stable, so each group keeps the snapshot's key order.
                        userList.sortByDescending { it.isOnline }
                    }
                    // The whole list is redrawn, because rows may have been added, removed or
                    // reordered.
                    adapter.notifyDataSetChanged()
                }.addOnFailureListener { tvStatus.text = "❌ Ошибка базы данных: ${it.message}" }
            }
            override fun onCancelled(error: DatabaseError) { tvStatus.text = "❌ Ошибка базы данных: ${error.message}" }
        }
        // The listener was assigned just above, so it is non-null here. addValueEventListener
        // delivers the current value immediately and then again on every change.
        bindingRef.addValueEventListener(bindingListener!!)
    }

    /**
     * Loads credentials from the bundled asset on every call and may hit the network when
     * refreshing, so it must run off the main thread. Every caller invokes it inside a Thread. Any
     * exception yields an empty string, which callers treat as failure.
     */
    private fun getAccessToken(): String {
        return try {
            val serviceAccStream = this.assets.open("service-account.json")
            // use closes the asset stream once the credentials are parsed, even if parsing throws.
            val googleCredentials = serviceAccStream.use { GoogleCredentials.fromStream(it) }
                .createScoped(listOf("https://www.googleapis.com/auth/firebase.messaging"))
            // Freshly loaded credentials hold no token yet, so this call fetches one before
            // accessToken is read.
            googleCredentials.refreshIfExpired()
            // If no token is present, the !! throws, and the catch below turns that into the
            // empty-string result.
            googleCredentials.accessToken.tokenValue!!
        } catch (e: Exception) {
            Log.e("AdminPanel", "Token error: ${e.message}")
            ""
        }
    }

    /**
     * The button is disabled before the thread starts so a second tap can't send twice. Both the
     * success and failure paths re-enable it and restore the label.
     */
    private fun sendNotificationToAll(title: String, body: String) {
        btnSend.isEnabled = false
        btnSend.text = "ОТПРАВКА..."

        // Network I/O on the main thread throws on Android, so the token fetch and the request run
        // on a plain thread. Results go back through runOnUiThread.
        Thread {
            try {
                val accessToken = getAccessToken()
                if (accessToken.isEmpty()) {
                    throw Exception("Не удалось получить OAuth2 токен")
                }

                val url = URL("https://fcm.googleapis.com/v1/projects/your-project-id/messages:send")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $accessToken")
                conn.setRequestProperty("Content-Type", "application/json; utf-8")
                conn.doOutput = true

                val payload = JSONObject()
                val messageObj = JSONObject()
                // Targeting the all topic reaches every device subscribed to it, with a single
                // request no matter how many users there are.
                messageObj.put("topic", "all")
                
                val notificationObj = JSONObject()
                notificationObj.put("title", title)
                notificationObj.put("body", body)
                messageObj.put("notification", notificationObj)

                // The title and body are repeated under data keys (title, notify_text) so
                // receiving app code can read them from the data payload as well as from the
                // notification.
                val dataObj = JSONObject()
                dataObj.put("title", title)
                dataObj.put("notify_text", body)
                messageObj.put("data", dataObj)

                payload.put("message", messageObj)

                // Encoding explicitly as UTF-8 keeps Cyrillic text intact, matching the charset
                // declared in the Content-Type header.
                val input = payload.toString().toByteArray(Charsets.UTF_8)
                conn.outputStream.use { os -> os.write(input) }
                // Reading responseCode sends the request and blocks until the status arrives. Only
                // 200 counts as success.
                val code = conn.responseCode
                conn.disconnect()

                if (code == 200) {
                    runOnUiThread {
                        btnSend.isEnabled = true
                        updateSendButtonText()
                        etTitle.text.clear()
                        etMessage.text.clear()
                        tvStatus.text = "✅ Успешно отправлено всем!"
                        tvStatus.setTextColor(Color.parseColor("#00E676"))
                        
                        AlertDialog.Builder(this)
                            .setTitle("Массовая рассылка")
                            .setMessage("Сообщение успешно отправлено всем клиентам (на топик 'all').")
                            .setPositiveButton("OK", null)
                            .show()
                    }
                } else {
                    // Any other status is thrown so it reaches the same catch block that resets
                    // the button and shows the error.
                    throw Exception("Код ответа: $code")
                }
            } catch (e: Exception) {
                runOnUiThread {
                    btnSend.isEnabled = true
                    updateSendButtonText()
                    tvStatus.text = "❌ Ошибка: ${e.message}"
                    tvStatus.setTextColor(Color.parseColor("#FF5252"))
                }
            }
        }.start()
    }

    /**
     * Sends one request per selected user and collects the successes into a single report.
     * Selected emails not in the current userList, or whose token is empty, are dropped before
     * sending.
     */
    private fun sendNotificationToSelected(title: String, body: String) {
        val selectedUsers = userList.filter { selectedEmails.contains(it.email) && it.fcmToken.isNotEmpty() }
        // For example, if three rows are checked and none has a token, nothing is sent and the
        // button is never disabled.
        if (selectedUsers.isEmpty()) {
            Toast.makeText(this, "У выбранных пользователей нет FCM токенов", Toast.LENGTH_SHORT).show()
            return
        }

        // The label shows the count after filtering. For example, with three rows checked and one
        // lacking a token, it shows 2.
        btnSend.isEnabled = false
        btnSend.text = "ОТПРАВКА (${selectedUsers.size})..."

        Thread {
            val successfulEmails = mutableListOf<String>()
            // One token is reused for every recipient. If it comes back empty the loop is skipped,
            // so successfulEmails stays empty and the report says nobody was reached.
            val accessToken = getAccessToken()
            if (accessToken.isNotEmpty()) {
                for (user in selectedUsers) {
                    // The try block is per user, so an exception for one recipient is logged and
                    // the loop moves on to the next.
                    try {
                        val url = URL("https://fcm.googleapis.com/v1/projects/your-project-id/messages:send")
                        val conn = url.openConnection() as HttpURLConnection
                        conn.requestMethod = "POST"
                        conn.setRequestProperty("Authorization", "Bearer $accessToken")
                        conn.setRequestProperty("Content-Type", "application/json; utf-8")
                        conn.doOutput = true

                        val payload = JSONObject()
                        val messageObj = JSONObject()
                        messageObj.put("token", user.fcmToken)
                        
                        val notificationObj = JSONObject()
                        notificationObj.put("title", title)
                        notificationObj.put("body", body)
                        messageObj.put("notification", notificationObj)

                        val dataObj = JSONObject()
                        dataObj.put("title", title)
                        dataObj.put("notify_text", body)
                        messageObj.put("data", dataObj)

                        payload.put("message", messageObj)

                        val input = payload.toString().toByteArray(Charsets.UTF_8)
                        conn.outputStream.use { os -> os.write(input) }

                        // Only a 200 status adds the email to the report. Other statuses are
                        // neither logged nor thrown here.
                        if (conn.responseCode == 200) {
                            successfulEmails.add(user.email)
                        }
                        conn.disconnect()
                    } catch (e: Exception) {
                        Log.e("AdminPanel", "Failed to send to ${user.email}: ${e.message}")
                    }
                }
            }

            // The report is posted once, after every request has finished, so the UI changes only
            // at the end.
            runOnUiThread {
                btnSend.isEnabled = true
                updateSendButtonText()
                // The fields are cleared only when at least one send worked, so after a total
                // failure the same text can be sent again.
                if (successfulEmails.isNotEmpty()) {
                    etTitle.text.clear()
                    etMessage.text.clear()
                }
                
                // For example, if 2 of 3 filtered users succeed, the header shows 2 out of 3 and
                // the two emails follow as bullet lines.
                val resultText = if (successfulEmails.isNotEmpty()) {
                    "Успешно доставлено (${successfulEmails.size} из ${selectedUsers.size}):\n\n• " + successfulEmails.joinToString("\n• ")
                } else {
                    "Не удалось доставить сообщение ни одному выбранному пользователю."
                }
                
                // The mark, colour and counts all come from the same successfulEmails list, so the
                // status line and the dialog always agree.
                tvStatus.text = "${if (successfulEmails.isNotEmpty()) "✅" else "❌"} Рассылка завершена: ${successfulEmails.size}/${selectedUsers.size}"
                tvStatus.setTextColor(Color.parseColor(if (successfulEmails.isNotEmpty()) "#00E676" else "#FF5252"))
                
                AlertDialog.Builder(this)
                    .setTitle("Отчет о доставке")
                    .setMessage(resultText)
                    .setPositiveButton("OK", null)
                    .show()
            }
        }.start()
    }

    /**
     * Sends a single message to one device token. It does not touch the send button or the status
     * line; the only feedback is a toast on success or failure.
     */
    private fun sendPersonalNotification(title: String, body: String, targetToken: String) {
        Thread {
            try {
                val accessToken = getAccessToken()
                if (accessToken.isEmpty()) throw Exception("Не удалось получить OAuth2 токен")

                val url = URL("https://fcm.googleapis.com/v1/projects/your-project-id/messages:send")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod = "POST"
                conn.setRequestProperty("Authorization", "Bearer $accessToken")
                conn.setRequestProperty("Content-Type", "application/json; utf-8")
                conn.doOutput = true

                val payload = JSONObject()
                val messageObj = JSONObject()
                messageObj.put("token", targetToken)
                
                val notificationObj = JSONObject()
                notificationObj.put("title", title)
                notificationObj.put("body", body)
                messageObj.put("notification", notificationObj)

                val dataObj = JSONObject()
                dataObj.put("title", title)
                dataObj.put("notify_text", body)
                messageObj.put("data", dataObj)

                payload.put("message", messageObj)

                val input = payload.toString().toByteArray(Charsets.UTF_8)
                conn.outputStream.use { os -> os.write(input) }
                val code = conn.responseCode
                conn.disconnect()
                // A non-200 status is thrown after disconnecting, so it ends in the same logged
                // error toast as a network failure.
                if (code != 200) throw Exception("Код ответа: $code")
                runOnUiThread { Toast.makeText(this, "Сообщение отправлено", Toast.LENGTH_SHORT).show() }
            } catch (e: Exception) {
                Log.e("AdminPanel", "Personal msg error: ${e.message}")
                runOnUiThread { Toast.makeText(this, "❌ Ошибка: ${e.message}", Toast.LENGTH_SHORT).show() }
            }
        }.start()
    }

    /**
     * The tapped button gets the accent tint and the other three get the neutral tint, so exactly
     * one of the four tab buttons looks active.
     */
    private fun updateTabHighlights(activeBtn: Button) {
        val allBtns = listOf(btnTabNotify, btnTabUsers, btnTabGateway, btnTabGod)
        for (b in allBtns) {
            b.backgroundTintList = ColorStateList.valueOf(
                Color.parseColor(if (b == activeBtn) "#007AFF" else "#333333")
            )
        }
    }

    private fun showGodDialog() {
        val prefs = getSharedPreferences("slk_god_prefs", Context.MODE_PRIVATE)
        val savedIp = prefs.getString("saved_ip", "") ?: ""
        val savedPort = prefs.getString("saved_port", "") ?: ""

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(12))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#141418"))
                cornerRadius = dp(24).toFloat()
                setStroke(2, Color.parseColor("#007AFF"))
            }
        }

        val title = TextView(this).apply {
            text = "⚡ Подключение БОГ"
            setTextColor(Color.WHITE)
            textSize = 18f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(16))
        }

        val inputIp = EditText(this).apply {
            hint = "Введите IP (например, 192.168.1.1)"
            setText(savedIp)
            // Puts the cursor after the pre-filled text so typing appends to it.
            setSelection(text.length)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6E6E78"))
            textSize = 14f
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1F1F26"))
                cornerRadius = dp(14).toFloat()
                setStroke(1, Color.parseColor("#33FFFFFF"))
            }
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(12)) }
        }

        val inputPort = EditText(this).apply {
            hint = "Введите порт (например, 8080)"
            setText(savedPort)
            setSelection(text.length)
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6E6E78"))
            textSize = 14f
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1F1F26"))
                cornerRadius = dp(14).toFloat()
                setStroke(1, Color.parseColor("#33FFFFFF"))
            }
            // Limits the keyboard to digits. The port is still passed on as a string, without any
            // range check.
            inputType = InputType.TYPE_CLASS_NUMBER
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(16)) }
        }

        layout.addView(title)
        layout.addView(inputIp)
        layout.addView(inputPort)

        // The positive button is given a null listener here and a real one in the show listener. A
        // button set through the builder would dismiss the dialog even when the input is rejected.
        val dialog = AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setView(layout)
            .setPositiveButton("ПОДКЛЮЧИТЬСЯ", null)
            .setNegativeButton("ОТМЕНА") { dialogInterface, _ -> dialogInterface.dismiss() }
            .create()

        dialog.setOnShowListener {
            // getButton returns the buttons only once the dialog is shown, which is why they are
            // wired inside the show listener.
            val btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            btnPos.setTextColor(Color.parseColor("#007AFF"))
            btnPos.setTypeface(null, Typeface.BOLD)
            btnPos.setOnClickListener {
                val ip = inputIp.text.toString().trim()
                val port = inputPort.text.toString().trim()
                if (ip.isNotEmpty() && port.isNotEmpty()) {
                    // Values are saved only when both are non-empty. apply writes in the
                    // background, so the saved values may land on disk after the page starts
                    // loading.
                    prefs.edit().putString("saved_ip", ip).putString("saved_port", port).apply()
                    dialog.dismiss()

                    // Only blankness is checked. Whatever was typed is joined verbatim into a
                    // plain-HTTP URL.
                    val targetUrl = "http://$ip:$port"
                    layoutNotify.visibility = View.GONE
                    layoutUsers.visibility = View.GONE
                    layoutGateway.visibility = View.VISIBLE
                    webViewGateway.loadUrl(targetUrl)
                    // The God tab is highlighted even though the gateway layout is the one made
                    // visible, so the highlight follows the source of the URL rather than the
                    // pane.
                    updateTabHighlights(btnTabGod)
                    Toast.makeText(this, "Подключение к $targetUrl", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Введите IP и порт", Toast.LENGTH_SHORT).show()
                }
            }
            btnNeg.setTextColor(Color.parseColor("#9E9EAF"))
        }
        dialog.show()
    }

    /**
     * Opens when the web page answers with an HTTP auth challenge. The negative button cancels the
     * challenge and the positive button proceeds with the typed credentials.
     */
    private fun showAuthDialog(handler: HttpAuthHandler, host: String) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(12))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#141418"))
                cornerRadius = dp(24).toFloat()
                setStroke(2, Color.parseColor("#007AFF"))
            }
        }

        val title = TextView(this).apply {
            text = "🔐 Требуется авторизация\n($host)"
            setTextColor(Color.WHITE)
            textSize = 16f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.CENTER
            setPadding(0, 0, 0, dp(16))
        }

        val inputLogin = EditText(this).apply {
            hint = "Логин"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6E6E78"))
            textSize = 14f
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1F1F26"))
                cornerRadius = dp(14).toFloat()
                setStroke(1, Color.parseColor("#33FFFFFF"))
            }
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(12)) }
        }

        val inputPass = EditText(this).apply {
            hint = "Пароль"
            setTextColor(Color.WHITE)
            setHintTextColor(Color.parseColor("#6E6E78"))
            textSize = 14f
            setPadding(dp(16), dp(14), dp(16), dp(14))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#1F1F26"))
                cornerRadius = dp(14).toFloat()
                setStroke(1, Color.parseColor("#33FFFFFF"))
            }
            // The password variation masks the characters as they are typed.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins(0, 0, 0, dp(16)) }
        }

        layout.addView(title)
        layout.addView(inputLogin)
        layout.addView(inputPass)

        val dialog = AlertDialog.Builder(this, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
            .setView(layout)
            .setPositiveButton("ВОЙТИ", null)
            .setNegativeButton("ОТМЕНА") { dialogInterface, _ -> handler.cancel(); dialogInterface.dismiss() }
            .create()

        dialog.setOnShowListener {
            val btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            val btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
            btnPos.setTextColor(Color.parseColor("#007AFF"))
            btnPos.setTypeface(null, Typeface.BOLD)
            // Empty credentials are not rejected; they are passed to proceed as typed, after
            // trimming.
            btnPos.setOnClickListener {
                val user = inputLogin.text.toString().trim()
                val pass = inputPass.text.toString().trim()
                dialog.dismiss()
                handler.proceed(user, pass)
            }
            btnNeg.setTextColor(Color.parseColor("#9E9EAF"))
        }
        dialog.show()
    }

    /**
     * One merged row. String fields fall back to Unknown, a dash or an empty string in loadUsers,
     * and the flags fall back to false when the info node lacks them.
     */
    data class UserData(val email: String, val model: String, val deviceId: String, val isOnline: Boolean, val lastSeen: String, val version: String, val isBanned: Boolean, val fcmToken: String)
    /**
     * Converts density-independent units to pixels and truncates. For example, at density 2.75,
     * dp(14) gives 38.5, which becomes 38.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    /**
     * Renders userList with layouts built entirely in code. The view holder finds child views by
     * string tags, so the tags set in onCreateViewHolder must match the ones looked up here.
     */
    inner class UserAdapter(private val users: List<UserData>) : RecyclerView.Adapter<UserAdapter.UserViewHolder>() {
        /**
         * Tag lookups run once per holder, not per bind. A tag that isn't found gives null, which
         * is why every use in onBindViewHolder goes through the safe-call operator.
         */
        inner class UserViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
            val tvInfo = view.findViewWithTag<TextView>("tv_info")
            val tvDetails = view.findViewWithTag<TextView>("tv_details")
            val btnUnbind = view.findViewWithTag<Button>("btn_unbind")
            val btnBan = view.findViewWithTag<Button>("btn_ban")
            val btnMsg = view.findViewWithTag<Button>("btn_msg")
            val ivStatus = view.findViewWithTag<View>("iv_status")
            val container = view.findViewWithTag<LinearLayout>("card_container")
            val tvVersion = view.findViewWithTag<TextView>("tv_version")
            val cbSelect = view.findViewWithTag<CheckBox>("cb_select")
        }

        /**
         * Builds the hierarchy: padded root, rounded card, header row (checkbox, status dot,
         * email, version chip), divider, details text and a row of three buttons. Each holder gets
         * its own drawables, so recolouring one row never affects another.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
            val root = FrameLayout(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                setPadding(dp(14), dp(6), dp(14), dp(6))
            }

            val card = LinearLayout(parent.context).apply {
                tag = "card_container"
                orientation = LinearLayout.VERTICAL
                setPadding(dp(16), dp(16), dp(16), dp(16))
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#141418"))
                    cornerRadius = dp(24).toFloat()
                    setStroke(2, Color.parseColor("#1FFFFFFF"))
                }
                layoutParams = FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }

            val headerRow = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
            }

            val cbSelect = CheckBox(parent.context).apply {
                tag = "cb_select"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, 0, dp(8), 0) }
            }

            // This dot's own GradientDrawable is recoloured in place during bind, so the
            // background must stay a GradientDrawable for the safe cast there to work.
            val ivStatus = View(parent.context).apply {
                tag = "iv_status"
                layoutParams = LinearLayout.LayoutParams(dp(12), dp(12)).apply { setMargins(0, 0, dp(10), 0) }
                background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(Color.GRAY)
                }
            }

            val tvInfo = TextView(parent.context).apply {
                setTag("tv_info")
                setTextColor(Color.WHITE)
                textSize = 14f
                setTypeface(null, Typeface.BOLD)
                // Zero width with weight 1 lets the email take the leftover space and pushes the
                // version chip to the row's end.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
            }

            val tvVersionWrap = LinearLayout(parent.context).apply {
                setPadding(dp(8), dp(4), dp(8), dp(4))
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#1A007AFF"))
                    cornerRadius = dp(8).toFloat()
                }
            }

            val tvVersion = TextView(parent.context).apply {
                setTag("tv_version")
                setTextColor(Color.parseColor("#4DA6FF"))
                textSize = 10f
                typeface = Typeface.MONOSPACE
                setTypeface(typeface, Typeface.BOLD)
            }

            tvVersionWrap.addView(tvVersion)
            headerRow.addView(cbSelect)
            headerRow.addView(ivStatus)
            headerRow.addView(tvInfo)
            headerRow.addView(tvVersionWrap)

            val separator = View(parent.context).apply {
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    dp(1)
                ).apply { setMargins(0, dp(12), 0, dp(10)) }
                setBackgroundColor(Color.parseColor("#0DFFFFFF"))
            }

            val tvDetails = TextView(parent.context).apply {
                setTag("tv_details")
                setTextColor(Color.parseColor("#B0B0B8"))
                textSize = 12f
                setLineSpacing(0f, 1.3f)
            }

            val btnRow = LinearLayout(parent.context).apply {
                orientation = LinearLayout.HORIZONTAL
                // The weight sum of 3 matches three buttons of weight 1 each, so each button gets
                // a third of the row.
                weightSum = 3f
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { setMargins(0, dp(12), 0, 0) }
            }

            // Builds one flat action button. Zero elevation and a null state-list animator remove
            // the default raised shadow. The tag is how the view holder finds the button
            // afterwards.
            fun createAdminBtn(text: String, bgColor: String, tagStr: String): Button {
                return Button(parent.context).apply {
                    tag = tagStr
                    this.text = text
                    setTextColor(Color.WHITE)
                    textSize = 11f
                    isAllCaps = true
                    elevation = 0f
                    stateListAnimator = null
                    background = GradientDrawable().apply {
                        setColor(Color.parseColor(bgColor))
                        cornerRadius = dp(12).toFloat()
                    }
                    layoutParams = LinearLayout.LayoutParams(0, dp(40), 1f).apply {
                        setMargins(dp(4), 0, dp(4), 0)
                    }
                }
            }

            btnRow.apply {
                addView(createAdminBtn("✉️ Написать", "#0062FF", "btn_msg"))
                addView(createAdminBtn("🔓 Сброс", "#2C2C35", "btn_unbind"))
                addView(createAdminBtn("🚫 Бан", "#B00020", "btn_ban"))
            }

            card.apply {
                addView(headerRow)
                addView(separator)
                addView(tvDetails)
                addView(btnRow)
            }

            root.addView(card)
            return UserViewHolder(root)
        }

        /**
         * Fills a recycled holder from the user at this position. Every listener is replaced on
         * each bind so it captures this row's user rather than the user the holder last showed.
         */
        override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
            val user = users[position]

            holder.tvInfo?.text = user.email.lowercase()

            val color = if (user.isOnline) "#00E676" else "#4E4E58"
            (holder.ivStatus?.background as? GradientDrawable)?.setColor(Color.parseColor(color))

            holder.tvVersion?.text = "v${user.version}"

            holder.tvDetails?.text = "📱 Устройство: ${user.model}\n" +
                                   "🕒 Активность: ${user.lastSeen}"

            // A new background is made on each bind so the banned tint and the online border
            // always match the current user, not the row this holder showed before.
            holder.container?.background = GradientDrawable().apply {
                setColor(Color.parseColor(if (user.isBanned) "#2B1214" else "#141418"))
                cornerRadius = 24f
                setStroke(2, Color.parseColor(if (user.isOnline) "#40007AFF" else "#1FFFFFFF"))
            }

            // The old listener is detached first. Otherwise setting isChecked on a recycled holder
            // would fire the previous row's listener and add or remove the wrong email.
            holder.cbSelect?.setOnCheckedChangeListener(null)
            holder.cbSelect?.isChecked = selectedEmails.contains(user.email)
            holder.cbSelect?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    selectedEmails.add(user.email)
                } else {
                    selectedEmails.remove(user.email)
                }
                // Each toggle relabels the send button at once, so the count always matches the
                // set.
                updateSendButtonText()
            }
            holder.btnBan?.text = if (user.isBanned) "Разбан" else "Бан" 
            // Writes the negation of the isBanned value captured at bind time. On success,
            // loadUsers rebinds the row with the new state. Two taps before that reload write the
            // same value twice.
            holder.btnBan?.setOnClickListener { 
                FirebaseDatabase.getInstance().getReference("users_info")
                    .child(user.email).child("isBanned").setValue(!user.isBanned)
                    .addOnSuccessListener { loadUsers() }
            }
            
            holder.btnUnbind?.setOnClickListener { 
                // Characters not allowed in database keys are replaced with '_'
                val encodedEmail = user.email.replace(".", "_").replace("@", "_").replace("#", "_").replace("$", "_")
                // Removing the binding child fires the live listener in loadUsers, so the row
                // disappears from the list without an explicit reload.
                FirebaseDatabase.getInstance().getReference("users_binding").child(user.email).removeValue()
                FirebaseDatabase.getInstance().getReference("users_info").child(encodedEmail).child("forceLogout").setValue(System.currentTimeMillis())
                Toast.makeText(this@AdminPanelActivity, "Сброс выполнен для ${user.email}", Toast.LENGTH_SHORT).show()
            }
            
            // The dialog receives the user captured at this bind, including that user's token at
            // that moment.
            holder.btnMsg?.setOnClickListener { 
                showPersonalMsgDialog(user)
            }
        }

        /**
         * The count follows the shared list, so it changes only when loadUsers refills userList
         * and notifies the adapter.
         */
        override fun getItemCount() = users.size

        /**
         * Collects a message body for one user and sends it with a fixed title. Like the other
         * dialogs, the send button is wired after showing so an empty body keeps the dialog open.
         */
        private fun showPersonalMsgDialog(user: UserData) {
            val context = this@AdminPanelActivity
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(20), dp(20), dp(20), dp(10))
                setBackgroundColor(Color.parseColor("#141418"))
            }

            val title = TextView(context).apply {
                text = "💬 Личное сообщение"
                setTextColor(Color.WHITE)
                textSize = 16f
                setTypeface(null, Typeface.BOLD)
                setPadding(0, 0, 0, dp(4))
            }

            val emailText = TextView(context).apply {
                text = user.email
                setTextColor(Color.parseColor("#4DA6FF"))
                textSize = 12f
                typeface = Typeface.MONOSPACE
                setPadding(0, 0, 0, dp(16))
            }

            val input = EditText(context).apply {
                hint = "Введите текст сообщения..."
                setTextColor(Color.WHITE)
                setHintTextColor(Color.parseColor("#6E6E78"))
                textSize = 14f
                setPadding(dp(16), dp(16), dp(16), dp(16))
                background = GradientDrawable().apply {
                    setColor(Color.parseColor("#1F1F26"))
                    cornerRadius = dp(16).toFloat()
                    setStroke(1, Color.parseColor("#33FFFFFF"))
                }
                gravity = Gravity.TOP or Gravity.START
                minLines = 4
                maxLines = 6
                inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            }

            layout.addView(title)
            layout.addView(emailText)
            layout.addView(input)

            val dialog = AlertDialog.Builder(context, androidx.appcompat.R.style.Theme_AppCompat_Dialog_Alert)
                .setView(layout)
                .setPositiveButton("ОТПРАВИТЬ", null)
                .setNegativeButton("ОТМЕНА") { dialog, _ -> dialog.cancel() }
                .create()

            dialog.setOnShowListener {
                val btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                val btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                btnPos.setTextColor(Color.parseColor("#0062FF"))
                btnPos.setTypeface(null, Typeface.BOLD)
                btnPos.setOnClickListener {
                    val body = input.text.toString().trim()
                    if (body.isNotEmpty()) {
                        // The dialog closes right after the background send starts. The success or
                        // failure toast comes later from sendPersonalNotification.
                        sendPersonalNotification("Личное сообщение", body, user.fcmToken)
                        dialog.dismiss()
                    } else {
                        Toast.makeText(context, "Введите текст сообщения", Toast.LENGTH_SHORT).show()
                    }
                }
                btnNeg.setTextColor(Color.parseColor("#9E9EAF"))
            }
            dialog.show()
        }
    }
}
