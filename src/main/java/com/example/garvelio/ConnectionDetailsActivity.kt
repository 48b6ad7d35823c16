/*
 * Shows a screen describing the current connection. The activity builds its whole view tree in
 * code and fills three cards with label–value rows. The protocol, SNI and fingerprint rows are
 * computed at once from the "config" intent extra. It then looks up the public IPv4 address and
 * its location on an IO coroutine, sending both requests through an HTTP proxy on the loopback
 * address, and writes the results into the row TextViews on the main thread. The row builders
 * return the value TextView so onCreate can hand those views to fetchIpDetails, and any failure
 * replaces every handed-over value with a dash.
 */
package com.example.garvelio

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONObject

class ConnectionDetailsActivity : AppCompatActivity() {

    /**
     * contentContainer and progressBar are assigned in onCreate before any helper runs;
     * fetchIpDetails reads progressBar, so it must not be called before onCreate sets it.
     */
    private lateinit var contentContainer: LinearLayout
    private lateinit var progressBar: ProgressBar
    // The IP lookup, cancelled when the screen is destroyed.
    private var lookup: Job? = null

    override fun onDestroy() {
        lookup?.cancel()
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Converts density-independent pixels to pixels, truncating; at density 2.75, dp(16) gives
        // 44.
        fun dp(dp: Int) = (dp * resources.displayMetrics.density).toInt()

        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(Color.parseColor("#0F0F14"))
            fitsSystemWindows = true
        }

        val header = LinearLayout(this).apply {
            setPadding(dp(20), dp(16), dp(20), dp(16))
            setBackgroundColor(Color.parseColor("#141418"))
            gravity = Gravity.CENTER_VERTICAL
        }

        val backButton = TextView(this).apply {
            text = "←"
            setTextColor(Color.WHITE)
            textSize = 22f
            setPadding(0, 0, dp(16), 0)
            setOnClickListener { finish() }
        }

        val title = TextView(this).apply {
            text = "Информация о соединении"
            setTextColor(Color.WHITE)
            textSize = 17f
            setTypeface(null, Typeface.BOLD)
        }

        header.addView(backButton)
        header.addView(title)
        root.addView(header)

        val scrollView = ScrollView(this).apply {
            layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        }

        // The FrameLayout stacks the progress bar over the content column, since a ScrollView
        // holds only one direct child.
        val fullContainer = FrameLayout(this).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        contentContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(12), dp(16), dp(24))
        }

        progressBar = ProgressBar(this).apply {
            // Centred horizontally and pushed 100 dp down so the spinner sits over the upper part
            // of the cards.
            layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER).apply { topMargin = dp(100) }
            indeterminateTintList = android.content.res.ColorStateList.valueOf(Color.parseColor("#0062FF"))
        }

        // contentContainer is added before progressBar, so the spinner is drawn on top of it.
        fullContainer.addView(contentContainer)
        fullContainer.addView(progressBar)
        scrollView.addView(fullContainer)
        root.addView(scrollView)
        setContentView(root)

        // The first card has no caption. Its IP and geo rows start as placeholders and are filled
        // later, while protocol, SNI and fingerprint are computed synchronously from the config.
        val networkCard = createCard(contentContainer)
        val ipValue = createRow(networkCard, "IP-адрес", "Проверка...")
        // A missing extra becomes an empty string, which parseProtocolInfo turns into VLESS / TCP
        // and both extractors turn into a dash.
        val configStr = intent.getStringExtra("config") ?: ""
        val protoValue = createRow(networkCard, "Протокол", parseProtocolInfo(configStr))
        val sniValue = createRow(networkCard, "SNI", extractSni(configStr))
        val fingerprintValue = createRow(networkCard, "TLS Fingerprint", extractFingerprint(configStr))
        val geoValue = createRow(networkCard, "Геопозиция", "...")

        // Each later card is preceded by its caption, so captions and cards alternate inside
        // contentContainer.
        createSectionTitle(contentContainer, "СЕТЬ И ПРОВАЙДЕР")
        val ispCard = createCard(contentContainer)
        val ispValue = createRow(ispCard, "Провайдер (ISP)", "...")
        val typeValue = createRow(ispCard, "Тип сети", "...")
        val asnBlockValue = createRow(ispCard, "ASN", "...")

        createSectionTitle(contentContainer, "РАСПОЛОЖЕНИЕ")
        val geoCard = createCard(contentContainer)
        val countryValue = createRow(geoCard, "Страна", "...")
        val regionValue = createRow(geoCard, "Регион", "...")
        val cityValue = createRow(geoCard, "Город", "...")
        val timezoneValue = createRow(geoCard, "Часовой пояс", "...")
        val localTimeValue = createRow(geoCard, "Местное время", "...")
        val postalValue = createRow(geoCard, "Индекс", "...")

        // Запускаем в параллель
        fetchIpDetails(configStr, ipValue, protoValue, geoValue, ispValue, typeValue, asnBlockValue, countryValue, regionValue, cityValue, timezoneValue, localTimeValue, postalValue)
    }

    /**
     * Adds a small blue caption with an 8 dp left inset and 16 dp above, placed before the next
     * card.
     */
    private fun createSectionTitle(parent: ViewGroup, text: String) {
        val context = parent.context
        fun dp(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()
        val titleView = TextView(context).apply {
            this.text = text
            setTextColor(Color.parseColor("#4DA6FF"))
            textSize = 11f
            typeface = Typeface.MONOSPACE
            setTypeface(typeface, Typeface.BOLD)
            setPadding(dp(8), dp(16), 0, dp(8))
        }
        parent.addView(titleView)
    }

    /**
     * Returns the card so callers can append rows to it; the 8 dp bottom margin spaces consecutive
     * cards, and the stroke width of 2 is in raw pixels, not dp.
     */
    private fun createCard(parent: ViewGroup): LinearLayout {
        val context = parent.context
        fun dp(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()
        val card = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(8))
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#141418"))
                cornerRadius = dp(20).toFloat()
                setStroke(2, Color.parseColor("#1FFFFFFF"))
            }
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { setMargins(0, 0, 0, dp(8)) }
        }
        parent.addView(card)
        return card
    }

    /**
     * The label takes all spare width (weight 1 on zero width) and the value hugs the right edge;
     * the value TextView is returned so its text can be replaced later.
     */
    private fun createRow(parent: ViewGroup, label: String, value: String): TextView {
        val context = parent.context
        fun dp(dp: Int) = (dp * context.resources.displayMetrics.density).toInt()
        val row = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding(0, dp(10), 0, dp(10))
            gravity = Gravity.CENTER_VERTICAL
        }
        row.addView(TextView(context).apply {
            text = label
            setTextColor(Color.parseColor("#8E8E93"))
            textSize = 13f
            layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f)
        })
        val valueView = TextView(context).apply {
            text = value
            setTextColor(Color.WHITE)
            textSize = 13f
            setTypeface(null, Typeface.BOLD)
            gravity = Gravity.END
        }
        row.addView(valueView)
        parent.addView(row)
        return valueView
    }

    /**
     * Runs two chained HTTP lookups on an IO coroutine: first the public IPv4 from ipify, then
     * that address's details from ipwho.is. The second request needs the first one's result, so
     * they run in sequence. The progress bar stays visible until either the main-thread update or
     * the failure handler hides it.
     */
    private fun fetchIpDetails(
        config: String,
        ipTv: TextView,
        protoTv: TextView,
        geoTv: TextView,
        ispTv: TextView,
        typeTv: TextView,
        asnTv: TextView,
        countryTv: TextView,
        regionTv: TextView,
        cityTv: TextView,
        timezoneTv: TextView,
        localTimeTv: TextView,
        postalTv: TextView
    ) {
        progressBar.visibility = View.VISIBLE

        lookup = CoroutineScope(Dispatchers.IO).launch {
            try {
                delay(400)

                val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 10809))

                val ipConnection = URL("https://api4.ipify.org?format=json")
                    .openConnection(proxy) as HttpURLConnection

                // Connecting and each read are bounded, at 8000 ms.
                ipConnection.connectTimeout = 8000
                ipConnection.readTimeout = 8000
                val ipResponse = ipConnection.inputStream.bufferedReader().use { it.readText() }
                // A reply without an "ip" key throws here and lands in the catch block.
                val ipFound = JSONObject(ipResponse).getString("ip")

                // The lang=ru query asks ipwho.is for place names in Russian.
                val ipWhoConnection = URL("https://ipwho.is/$ipFound?lang=ru")
                    .openConnection(proxy) as HttpURLConnection
                ipWhoConnection.connectTimeout = 8000
                ipWhoConnection.readTimeout = 8000
                val ipWhoResponse = ipWhoConnection.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(ipWhoResponse)

                // All view changes happen inside this Main-dispatcher block, because TextViews
                // must be touched on the UI thread.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    // A reply without a success flag counts as success; only an explicit false
                    // dashes every field.
                    if (json.optBoolean("success", true)) {
                        // --- СОЕДИНЕНИЕ ---
                        val countryCode = json.optString("country_code", "")
                        val flagEmoji = countryCodeToFlag(countryCode)
                        ipTv.text =
                            if (flagEmoji.isNotEmpty()) "$flagEmoji  $ipFound" else ipFound

                        protoTv.text = parseProtocolInfo(config)
                        // The Геопозиция row shows only the raw country code, such as RU.
                        geoTv.text = countryCode

                        // --- ПРОВАЙДЕР И ASN (Универсальный парсинг connection) ---
                        val connectionInfo = json.optJSONObject("connection")

                        // Prefers a non-empty connection.isp, then the top-level isp, then a
                        // hyphen.
                        val ispName = connectionInfo?.optString("isp")?.takeIf { it.isNotEmpty() }
                            ?: json.optString("isp", "-")
                        ispTv.text = ispName

                        val orgName = connectionInfo?.optString("org") ?: json.optString("org", "")
                        val asnNumber = connectionInfo?.optString("asn") ?: json.optString("asn", "")

                        // With asn 12345 and org Example this gives "AS12345 (Example)". With no
                        // org it gives "AS12345 " with a trailing space, and with no asn it shows
                        // the org alone or a hyphen.
                        val asnDisplay = if (asnNumber.isNotEmpty()) {
                            "AS$asnNumber ${if (orgName.isNotEmpty()) "($orgName)" else ""}"
                        } else {
                            orgName.ifEmpty { "-" }
                        }
                        asnTv.text = asnDisplay

                        var connectionType = connectionInfo?.optString("type")
                            ?: json.optString("type", "")
                        // Matching ignores case. DataCenter maps to Hosting / VPN, an unlisted
                        // value such as business is shown as Business, and an empty type is
                        // labelled Hosting / Server.
                        connectionType = when (connectionType.lowercase()) {
                            "residential", "isp" -> "Residential / Home 🏠"
                            "datacenter", "datacentre", "hosting", "server" -> "Hosting / VPN 🏢"
                            "mobile", "cellular" -> "Mobile / Cellular 📱"
                            else -> connectionType.replaceFirstChar { it.uppercase() }
                                .ifEmpty { "Hosting / Server 🏢" }
                        }
                        typeTv.text = connectionType

                        // --- РАСПОЛОЖЕНИЕ ---
                        countryTv.text = json.optString("country", "-")
                        regionTv.text = json.optString("region", "-")
                        cityTv.text = json.optString("city", "-")

                        val timezoneInfo = json.optJSONObject("timezone")

                        // Поиск сдвига GMT в ответе ipwho.is
                        val gmtOffset = timezoneInfo?.optString("utc")
                            ?: timezoneInfo?.optString("gmt")
                            ?: json.optString("timezone_gmt")
                            ?: timezoneInfo?.optString("offset")

                        // An offset such as +03:00 is shown as "GMT +03:00"; a null or empty
                        // offset shows a hyphen.
                        timezoneTv.text =
                            if (!gmtOffset.isNullOrEmpty()) "GMT $gmtOffset" else "-"

                        // The zone id from the reply, such as Europe/Moscow, drives the local
                        // clock. The time is formatted once here and not refreshed afterwards.
                        val timeZoneId = timezoneInfo?.optString("id")
                        if (!timeZoneId.isNullOrEmpty()) {
                            try {
                                val sdf = java.text.SimpleDateFormat(
                                    "HH:mm:ss",
                                    java.util.Locale.getDefault()
                                )
                                // TimeZone.getTimeZone falls back to GMT for an id it does not
                                // recognise, so an unknown id shows GMT time instead of throwing.
                                sdf.timeZone = java.util.TimeZone.getTimeZone(timeZoneId)
                                localTimeTv.text = sdf.format(java.util.Date())
                            } catch (e: Exception) {
                                localTimeTv.text = "-"
                            }
                        } else {
                            localTimeTv.text = "-"
                        }

                        // Only a missing postal key yields a hyphen; a present but empty value
                        // stays empty.
                        postalTv.text = json.optString("postal", "-")
                    } else {
                        resetUiToDashes(
                            ipTv, protoTv, geoTv, ispTv, typeTv, asnTv,
                            countryTv, regionTv, cityTv, timezoneTv, localTimeTv, postalTv
                        )
                    }
                }
            } catch (e: Exception) {
                // Network errors, HTTP error responses and JSON parse errors all end here. The
                // spinner is hidden and all twelve handed-over rows are dashed, including
                // protocol, which was already filled; SNI and fingerprint are not passed in and
                // keep their values.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    resetUiToDashes(
                        ipTv, protoTv, geoTv, ispTv, typeTv, asnTv,
                        countryTv, regionTv, cityTv, timezoneTv, localTimeTv, postalTv
                    )
                    android.util.Log.e("VPN_IP_CHECK", "Failed to fetch IPv4 details", e)
                }
            }
        }
    }

    /**
     * Maps each letter to its Unicode regional indicator by shifting from 'A' (0x41) to 0x1F1E6.
     * For "ru", R (0x52) gives 0x1F1F7 and U (0x55) gives 0x1F1FA, a pair that renders as a flag.
     * Only the first two characters are used.
     */
    private fun countryCodeToFlag(countryCode: String): String {
        return try {
            if (countryCode.length < 2) return ""
            val firstChar = countryCode[0].uppercaseChar().code - 0x41 + 0x1F1E6
            val secondChar = countryCode[1].uppercaseChar().code - 0x41 + 0x1F1E6
            String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * Writes an em dash, unlike the hyphen used for missing fields when the lookup succeeds.
     */
    private fun resetUiToDashes(vararg views: TextView) {
        views.forEach { it.text = "—" }
    }

    private fun parseProtocolInfo(config: String): String {
        if (config.isEmpty()) return "VLESS / TCP"
        return try {
            if (config.trim().startsWith("{")) {
                ConfigHelper.detectProtocol(config)
            } else {
                val parsedUri = android.net.Uri.parse(config)
                val protocolName =
                    parsedUri.scheme?.uppercase() ?: "VLESS"
                val networkType =
                    parsedUri.getQueryParameter("type")?.uppercase() ?: "TCP"
                "$protocolName / $networkType"
            }
        } catch (_: Exception) {
            "VLESS / TCP"
        }
    }

    /**
     * Reads SNI from a JSON config or from a share URI. For JSON, an array contributes its first
     * element, and when that root has outbounds the first outbound is used. Every miss or parse
     * error gives a dash.
     */
    private fun extractSni(config: String): String {
        return try {
            val trimmed = config.trim()
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val rootJson = if (trimmed.startsWith("[")) {
                    org.json.JSONArray(trimmed).optJSONObject(0)
                } else {
                    org.json.JSONObject(trimmed)
                }
                val outboundJson = if (rootJson?.has("outbounds") == true) {
                    rootJson.getJSONArray("outbounds").optJSONObject(0)
                } else {
                    rootJson
                }

                val streamSettings = outboundJson?.optJSONObject("streamSettings")
                val realitySettings = streamSettings?.optJSONObject("realitySettings")
                val tlsSettings = streamSettings?.optJSONObject("tlsSettings")
                // Lookup order is the reality serverName, then the tls serverName, then the first
                // server's address under settings.servers; empty strings are skipped only for the
                // first two.
                realitySettings?.optString("serverName")?.takeIf { it.isNotEmpty() }
                    ?: tlsSettings?.optString("serverName")?.takeIf { it.isNotEmpty() }
                    ?: outboundJson?.optJSONObject("settings")?.optJSONArray("servers")
                        ?.optJSONObject(0)?.optString("address")
                    ?: "—"
            } else if (trimmed.contains("://")) {
                val parsedUri = android.net.Uri.parse(trimmed)
                parsedUri.getQueryParameter("sni") ?: parsedUri.getQueryParameter("peer") ?: parsedUri.host ?: "—"
            } else {
                "—"
            }
        } catch (_: Exception) {
            "—"
        }
    }

    /**
     * Follows the same JSON navigation as extractSni but reads fingerprint, with no server-address
     * fallback.
     */
    private fun extractFingerprint(config: String): String {
        return try {
            val trimmed = config.trim()
            if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
                val rootJson = if (trimmed.startsWith("[")) {
                    org.json.JSONArray(trimmed).optJSONObject(0)
                } else {
                    org.json.JSONObject(trimmed)
                }
                val outboundJson = if (rootJson?.has("outbounds") == true) {
                    rootJson.getJSONArray("outbounds").optJSONObject(0)
                } else {
                    rootJson
                }

                val streamSettings = outboundJson?.optJSONObject("streamSettings")
                val realitySettings = streamSettings?.optJSONObject("realitySettings")
                val tlsSettings = streamSettings?.optJSONObject("tlsSettings")
                realitySettings?.optString("fingerprint")?.takeIf { it.isNotEmpty() }
                    ?: tlsSettings?.optString("fingerprint")?.takeIf { it.isNotEmpty() } ?: "—"
            } else if (trimmed.contains("://")) {
                val parsedUri = android.net.Uri.parse(trimmed)
                // URIs are checked for fp first, then fingerprint; if neither is present the
                // result is a dash.
                parsedUri.getQueryParameter("fp") ?: parsedUri.getQueryParameter("fingerprint") ?: "—"
            } else {
                "—"
            }
        } catch (_: Exception) {
            "—"
        }
    }
}
