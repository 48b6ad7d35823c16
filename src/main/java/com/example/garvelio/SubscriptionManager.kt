/*
 * Looks up a client's subscription link on a remote panel and keeps the settings that lookup
 * needs. The panel address, API token and optional subscription domain, port and path are copied
 * from the Firebase Realtime Database node app_config into a private preference file, and the
 * getters read them back from there. fetchSubscriptionUrl refreshes that config with a bounded
 * wait and asks the panel's settings endpoint for any missing domain, port or path. It then lists
 * the clients and builds an https link from the matching client's subId. apiGet and apiPost send
 * the same headers: the stored token, plus device identifiers only when the user setting allows
 * them.
 */
package com.example.garvelio

import android.content.Context
import android.provider.Settings
import android.util.Log
import com.google.firebase.database.FirebaseDatabase
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONObject

/**
 * Holds no state of its own; all state lives in SharedPreferences, so each result depends on what
 * earlier syncs and lookups wrote.
 */
object SubscriptionManager {
    private const val TAG = "SubscriptionManager"
    /**
     * Remote settings go to this file, while the device id and client remark go to PREFS_NAME; the
     * request helpers read the HWID switch from a third file, slk_settings.
     */
    private const val CONFIG_PREFS_NAME = "slk_config_prefs"
    private const val PREFS_NAME = "slk_prefs"
    private const val DEFAULT_PANEL_URL = ""
    private const val DEFAULT_API_TOKEN = ""

    /**
     * Callback form that reads app_config once and calls onComplete when the read succeeds, when
     * it is cancelled, or when getting the database throws synchronously. Callers that need the
     * new values must wait for onComplete, because the preferences are written only inside the
     * callback.
     */
    fun syncConfigFromFirebase(context: Context, onComplete: (() -> Unit)? = null) {
        try {
            val database = FirebaseDatabase.getInstance()
            val configRef = database.getReference("app_config")
            configRef.addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
                override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                    val prefs = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    // A key is written only when the snapshot holds a non-empty value, so a
                    // missing or blank key keeps what was stored before. Non-string values pass
                    // through toString; for example, a numeric sub_port of 8443 is stored as
                    // "8443".
                    snapshot.child("panel_url").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("panel_url", it) }
                    snapshot.child("api_token").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("api_token", it) }
                    snapshot.child("sub_domain").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("sub_domain", it) }
                    snapshot.child("sub_port").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("sub_port", it) }
                    snapshot.child("sub_path").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("sub_path", it) }
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // code that runs after onComplete already sees the new values.
                    prefs.apply()
                    onComplete?.invoke()
                }
                override fun onCancelled(error: com.google.firebase.database.DatabaseError) {
                    onComplete?.invoke()
                }
            })
        } catch (e: Exception) {
            onComplete?.invoke()
        }
    }
    
    /**
     * Suspending form used by fetchSubscriptionUrl: it makes the same writes, but bridges the
     * listener to a CompletableDeferred so the caller can wait for it.
     */
    private suspend fun syncConfigFromFirebaseAsync(context: Context) = withContext(Dispatchers.IO) {
        val deferred = CompletableDeferred<Unit>()
        try {
            val database = FirebaseDatabase.getInstance()
            val configRef = database.getReference("app_config")
            configRef.addListenerForSingleValueEvent(object : com.google.firebase.database.ValueEventListener {
                override fun onDataChange(snapshot: com.google.firebase.database.DataSnapshot) {
                    val prefs = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE).edit()
                    snapshot.child("panel_url").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("panel_url", it) }
                    snapshot.child("api_token").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("api_token", it) }
                    snapshot.child("sub_domain").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("sub_domain", it) }
                    snapshot.child("sub_port").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("sub_port", it) }
                    snapshot.child("sub_path").value?.toString()?.takeIf { it.isNotEmpty() }?.let { prefs.putString("sub_path", it) }
                    prefs.apply()
                    // Completing the deferred releases the bounded await. onCancelled does the
                    // same, so a denied read does not hold the caller for the whole timeout. After
                    // a timeout the listener is still registered, and a late snapshot can still
                    // update the preferences for later calls.
                    deferred.complete(Unit)
                }
                override fun onCancelled(error: com.google.firebase.database.DatabaseError) {
                    deferred.complete(Unit)
                }
            })
            // Wait at most 4 seconds for the config, then continue with what is stored
            withTimeoutOrNull(4000) { deferred.await() }
        } catch (e: Exception) {
            deferred.complete(Unit)
        }
    }

    /**
     * Returns the synced token, or the default when none is stored. The request helpers send it
     * both as a bearer token and as the session cookie.
     */
    fun getApiToken(context: Context): String {
        return context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE).getString("api_token", DEFAULT_API_TOKEN) ?: DEFAULT_API_TOKEN
    }

    private fun getPanelUrl(context: Context): String {
        val url = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE).getString("panel_url", DEFAULT_PANEL_URL) ?: DEFAULT_PANEL_URL
        return if (url.endsWith("/")) url else "$url/"
    }

    /**
     * Returns the id cached under device_uuid. The first call derives it and stores it, so later
     * calls return the same value until the app data is cleared.
     */
    fun getPersistentDeviceId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        var id = prefs.getString("device_uuid", null)
        if (id.isNullOrEmpty()) {
            var ssaid: String? = null
            try {
                // A failed lookup is swallowed and treated like a missing id, which leads to the
                // random UUID below.
                ssaid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            } catch (e: Exception) {}

            // Use a random UUID when ANDROID_ID is missing or the known invalid value
            id = if (ssaid.isNullOrEmpty() || ssaid == "9774d56d682e549c") {
                UUID.randomUUID().toString()
            } else {
                ssaid
            }
            prefs.edit().putString("device_uuid", id).apply()
        }
        return id
    }

    /**
     * Returns the https subscription link for the client whose email matches, or null when no
     * client matches or any step throws. With showToast, a toast reports which of these happened.
     * The work runs on IO and switches to Main only for toasts.
     */
    suspend fun fetchSubscriptionUrl(context: Context, email: String, showToast: Boolean = true): String? = withContext(Dispatchers.IO) {
        try {
            // Waits up to four seconds for fresh config, so the panel URL and token read below
            // reflect the latest remote values when they arrive in time.
            syncConfigFromFirebaseAsync(context)
            val prefs = context.getSharedPreferences(CONFIG_PREFS_NAME, Context.MODE_PRIVATE)
            val panelUrl = getPanelUrl(context)

            val settingsUrl = if (panelUrl.endsWith("/")) "${panelUrl}panel/api/setting/all" else "$panelUrl/panel/api/setting/all"
            // A null settings response is tolerated; the stored domain, port and path are then
            // used as they are.
            val settingsResp = apiPost(settingsUrl, "{}", context)
            var domain = prefs.getString("sub_domain", "") ?: ""
            var port = prefs.getString("sub_port", "") ?: ""
            var path = prefs.getString("sub_path", "") ?: ""

            // Stored values take priority, and panel settings only fill fields that are still
            // empty. For example, a stored sub_port of "443" with an empty domain takes only
            // subDomain from the panel. A malformed body throws JSONException, which the outer
            // catch reports as a network error.
            if ((domain.isEmpty() || port.isEmpty() || path.isEmpty()) && settingsResp != null) {
                val settingsListObj = JSONObject(settingsResp).optJSONArray("obj")
                if (settingsListObj != null) {
                    for (i in 0 until settingsListObj.length()) {
                        val item = settingsListObj.getJSONObject(i)
                        when (item.optString("key")) {
                            "subDomain" -> if (domain.isEmpty()) domain = item.optString("value")
                            "subPort" -> if (port.isEmpty()) port = item.optString("value")
                            "subPath" -> if (path.isEmpty()) path = item.optString("value")
                        }
                    }
                }
            }

            val listUrl = if (panelUrl.endsWith("/")) "${panelUrl}panel/api/clients/list" else "$panelUrl/panel/api/clients/list"
            val listResp = apiGet(listUrl, context)

            var subId: String? = null
            if (listResp != null) {
                var clientsArray = JSONObject(listResp).optJSONArray("obj")
                // Accepts the client array under either obj or clients.
                if (clientsArray == null) clientsArray = JSONObject(listResp).optJSONArray("clients")
                if (clientsArray != null) {
                    for (i in 0 until clientsArray.length()) {
                        val c = clientsArray.getJSONObject(i)
                        // Matching ignores case and stops at the first hit, so duplicate emails
                        // resolve to the earliest entry.
                        if (c.optString("email").equals(email, ignoreCase = true)) {
                            // optString yields an empty string when subId is missing, which leads
                            // to the not-found toast and a null result.
                            subId = c.optString("subId")
                            // The remark falls back through remark, comment, desc, note and notes.
                            // The result is stored even when empty, which replaces any earlier
                            // client_remark.
                            var remark = c.optString("remark")
                            if (remark.isEmpty()) remark = c.optString("comment")
                            if (remark.isEmpty()) remark = c.optString("desc")
                            if (remark.isEmpty()) remark = c.optString("note")
                            if (remark.isEmpty()) remark = c.optString("notes")
                            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString("client_remark", remark).apply()
                            if (remark.isNotEmpty() && showToast) {
                                // Toasts must be shown on the main thread, hence the dispatcher
                                // switch; this welcome toast includes the remark.
                                withContext(Dispatchers.Main) {
                                    android.widget.Toast.makeText(context, "Добро Пожаловать: $remark", android.widget.Toast.LENGTH_SHORT).show()
                                }
                            }
                            break
                        }
                    }
                }
            } else throw java.io.IOException("clients list failed") // a network error, not a missing client

            if (!subId.isNullOrEmpty()) {
                val baseSubUrl = path.let { if (!it.endsWith("/")) "$it/" else it } + subId
                return@withContext "https://$domain:$port$baseSubUrl"
            }
            
            if (showToast) {
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(context, "Клиент не найден", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            return@withContext null
        } catch (e: Exception) {
            // Every exception ends here, including the IOException thrown for a failed client list
            // and any JSON errors, and each is reported with the same network-error toast.
            Log.e(TAG, "Error fetching sub URL", e)
            if (showToast) {
                withContext(Dispatchers.Main) {
                    android.widget.Toast.makeText(context, "Ошибка сети (API)", android.widget.Toast.LENGTH_SHORT).show()
                }
            }
            return@withContext null
        }
    }

    /**
     * Sends an authenticated GET and returns the body only on HTTP 200. Any other status or any
     * exception yields null, so callers cannot tell a rejected request from a network failure.
     */
    private fun apiGet(urlStr: String, context: Context): String? {
        return try {
            val prefs = context.getSharedPreferences("slk_settings", Context.MODE_PRIVATE)
            // Device identifiers are sent by default. Turning off send_hwid_enabled leaves out the
            // id and model headers and switches the User-Agent to its reduced form.
            val sendHwid = prefs.getBoolean("send_hwid_enabled", true)
            
            val deviceId = if (sendHwid) getPersistentDeviceId(context) else ""
            val deviceModel = if (sendHwid) DeviceUtils.getReadableDeviceModel(context) else ""
            val token = getApiToken(context)
            
            val osVersion = android.os.Build.VERSION.RELEASE
            // Falls back to the fixed ABI name when the platform reports none.
            val arch = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
            // Example: Android 14, model "Foo" and ABI arm64-v8a give the app tag followed by
            // "(Android 14; Foo; arm64-v8a)". An empty model also selects the reduced form.
            val userAgent = if (sendHwid && deviceModel.isNotEmpty()) "SLK-VPN/14.1.1 (Android $osVersion; $deviceModel; $arch)" else "SLK-VPN/14.1.1 (Android $osVersion; SecureMode)"

            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.setRequestProperty("User-Agent", userAgent)
            if (sendHwid && deviceModel.isNotEmpty()) connection.setRequestProperty("X-Device-Model", deviceModel)
            connection.setRequestProperty("Authorization", "Bearer $token")
            // The same token goes out twice, once as the Authorization header and once as the
            // session cookie.
            connection.setRequestProperty("Cookie", "session=$token")
            if (sendHwid && deviceId.isNotEmpty()) {
                connection.setRequestProperty("X-HWID", deviceId)
                connection.setRequestProperty("HWID", deviceId)
                connection.setRequestProperty("X-Device-ID", deviceId)
            }
            connection.setRequestProperty("X-App-Name", "SLK")
            connection.setRequestProperty("X-App-Version", "14.1.1")
            // Connect and read each time out after 15 s; a timeout throws and the method returns
            // null.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            // Reading responseCode is what sends the request and waits for the status.
            if (connection.responseCode == 200) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else null
        } catch (e: Exception) {
            null
        }
    }

    /**
     * POST counterpart of apiGet, with the same headers plus a JSON content type and the same
     * null-on-failure contract.
     */
    private fun apiPost(urlStr: String, jsonBody: String, context: Context): String? {
        return try {
            val prefs = context.getSharedPreferences("slk_settings", Context.MODE_PRIVATE)
            val sendHwid = prefs.getBoolean("send_hwid_enabled", true)
            
            val deviceId = if (sendHwid) getPersistentDeviceId(context) else ""
            val deviceModel = if (sendHwid) DeviceUtils.getReadableDeviceModel(context) else ""
            val token = getApiToken(context)
            
            val osVersion = android.os.Build.VERSION.RELEASE
            val arch = android.os.Build.SUPPORTED_ABIS.firstOrNull() ?: "arm64-v8a"
            val userAgent = if (sendHwid && deviceModel.isNotEmpty()) "SLK-VPN/14.1.1 (Android $osVersion; $deviceModel; $arch)" else "SLK-VPN/14.1.1 (Android $osVersion; SecureMode)"

            val url = URL(urlStr)
            val connection = url.openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("User-Agent", userAgent)
            if (sendHwid && deviceModel.isNotEmpty()) connection.setRequestProperty("X-Device-Model", deviceModel)
            connection.setRequestProperty("Authorization", "Bearer $token")
            connection.setRequestProperty("Cookie", "session=$token")
            connection.setRequestProperty("Content-Type", "application/json")
            if (sendHwid && deviceId.isNotEmpty()) {
                connection.setRequestProperty("X-HWID", deviceId)
                connection.setRequestProperty("HWID", deviceId)
                connection.setRequestProperty("X-Device-ID", deviceId)
            }
            connection.setRequestProperty("X-App-Name", "SLK")
            connection.setRequestProperty("X-App-Version", "14.1.1")
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            
            // The body must be written before responseCode is read, because reading the status
            // completes the request. Kotlin's toByteArray encodes it as UTF-8.
            connection.outputStream.use { it.write(jsonBody.toByteArray()) }
            if (connection.responseCode == 200) {
                connection.inputStream.bufferedReader().use { it.readText() }
            } else null
        } catch (e: Exception) {
            null
        }
    }
}
