/*
 * Turns a proxy configuration, given as JSON or as a URI share link, into a display name and a
 * protocol label. Both public methods try parseJson on the trimmed text first and use URI handling
 * only when it returns null. Neither method throws: bad input ends in fixed default strings.
 */
package com.example.garvelio

import android.net.Uri

import org.json.JSONArray
import org.json.JSONObject

object ConfigHelper {
    /**
     * Only text starting with '[' or '{' is parsed. For an array, only the first element is used.
     * An empty array, a first element that is not an object, or a parse error all give null.
     */
    private fun parseJson(trimmed: String): JSONObject? {
        try {
            if (trimmed.startsWith("[")) return JSONArray(trimmed).optJSONObject(0)
            if (trimmed.startsWith("{")) return JSONObject(trimmed)
        } catch (e: Exception) {}
        return null
    }

    fun extractName(config: String): String {
        val trimmed = config.trim()
        val json = parseJson(trimmed)
        
        if (json != null) {
            // The keys are tried in the order remarks, remark, tag. A key that is present with an
            // empty value yields "", which the next line replaces with the default.
            val name = json.optString("remarks", json.optString("remark", json.optString("tag", "JSON Node")))
            return name.ifEmpty { "JSON Node" }
        }
        
        try {
            val parts = config.split("#")
            return if (parts.size > 1) Uri.decode(parts.last()) else "Node"
        } catch (e: Exception) { 
            return "Node" 
        }
    }

    fun detectProtocol(config: String): String {
        try {
            val trimmed = config.trim()
            val json = parseJson(trimmed)
            
            if (json != null) {
                var scheme = json.optString("protocol", json.optString("type", "JSON")).uppercase()
                var target: JSONObject = json
                // The first outbound replaces both the label and the object read later for obfs
                // and streamSettings.
                if (json.has("outbounds")) {
                    json.optJSONArray("outbounds")?.optJSONObject(0)?.let { out ->
                        scheme = out.optString("protocol", out.optString("type", "JSON")).uppercase()
                        target = out
                    }
                }

                if (scheme == "HYSTERIA2" || scheme == "HY2" || scheme == "HYSTERIA") {
                    val proto = if (scheme == "HY2") "HYSTERIA2" else scheme
                    // obfs may be an object with a type field or a plain string, so
                    // {"type":"hy2","obfs":{"type":"salamander"}} gives "HYSTERIA2 / QUIC /
                    // SALAMANDER / JSON".
                    val obfs = target.optJSONObject("obfs")?.optString("type")?.uppercase() ?: target.optString("obfs").uppercase()
                    return if (obfs.isNotEmpty() && obfs != "NONE") "$proto / QUIC / $obfs / JSON" else "$proto / QUIC / JSON"
                }

                val stream = target.optJSONObject("streamSettings")
                val security = stream?.optString("security")?.lowercase() ?: ""
                val network = stream?.optString("network", "tcp")?.uppercase() ?: "TCP"
                val sec = when {
                    security == "reality" -> "REALITY"
                    security == "tls" -> "TLS"
                    security.isNotEmpty() -> security.uppercase()
                    else -> ""
                }
                return if (sec.isNotEmpty()) "$scheme / $network / $sec / JSON" else "$scheme / $network / JSON"
            }
            
            if (trimmed.contains("://")) {
                val uri = Uri.parse(trimmed)
                val scheme = uri.scheme?.uppercase() ?: "VPN"
                if (scheme == "HYSTERIA2" || scheme == "HY2" || scheme == "HYSTERIA") {
                    val proto = if (scheme == "HY2") "HYSTERIA2" else scheme
                    val obfs = uri.getQueryParameter("obfs")?.uppercase()
                    return if (!obfs.isNullOrEmpty()) "$proto / QUIC / $obfs" else "$proto / QUIC"
                }
                val security = uri.getQueryParameter("security")?.lowercase() ?: ""
                val type = uri.getQueryParameter("type")?.uppercase() ?: "TCP"
                val sec = when {
                    security == "reality" -> "REALITY"
                    security == "tls" -> "TLS"
                    security.isNotEmpty() -> security.uppercase()
                    else -> ""
                }
                return if (sec.isNotEmpty()) "$scheme / $type / $sec" else "$scheme / $type"
            }
            // Text that is neither JSON nor contains "://" gets this label, and so does any
            // exception above.
            return "VLESS / TCP"
        } catch (e: Exception) { 
            return "VLESS / TCP" 
        }
    }
}
