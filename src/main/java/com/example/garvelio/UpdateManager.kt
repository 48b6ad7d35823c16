package com.example.garvelio

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Checks the app's GitHub releases for a newer version. A silent check (at launch) says nothing
 * unless an update exists; a check the user asked for also reports "no update" and errors.
 */
class UpdateManager(private val context: Context) {
    private val releasesUrl = "https://api.github.com/repos/example-dev/slk-vpn/releases"

    fun checkForUpdates(isSilent: Boolean, isManual: Boolean) {
        val tellUser = isManual && !isSilent
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val connection = URL(releasesUrl).openConnection() as HttpURLConnection
                connection.setRequestProperty("Accept", "application/vnd.github+json")
                connection.setRequestProperty("User-Agent", "SLK-VPN/${currentVersion()}")
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                if (connection.responseCode != 200) throw Exception("Код ответа: ${connection.responseCode}")
                val json = connection.inputStream.bufferedReader().use { it.readText() }
                val releases: List<GitHubRelease> = Gson().fromJson(json, object : TypeToken<List<GitHubRelease>>() {}.type)

                // Pre-releases count only for beta testers
                val betaEnabled = context.getSharedPreferences("slk_settings", Context.MODE_PRIVATE)
                    .getBoolean("beta_test_enabled", false)
                val newest = releases
                    .filter { (betaEnabled || !it.prerelease) && compareVersions(it.tagName, currentVersion()) > 0 }
                    .maxWithOrNull { a, b -> compareVersions(a.tagName, b.tagName) }

                withContext(Dispatchers.Main) {
                    if (newest != null) {
                        showUpdateDialog(newest)
                    } else if (tellUser) {
                        Toast.makeText(context, "У вас последняя версия", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    if (tellUser) Toast.makeText(context, "Не удалось проверить обновления", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    private fun currentVersion(): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "0"

    private fun showUpdateDialog(release: GitHubRelease) {
        val apk = release.assets.firstOrNull { it.name.endsWith(".apk") }
        AlertDialog.Builder(context)
            .setTitle("Доступно обновление: ${release.name}")
            .setMessage(release.body)
            .setPositiveButton("Скачать") { _, _ ->
                apk?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it.browserDownloadUrl))) }
            }
            .setNegativeButton("Позже", null)
            .show()
    }

    /** Compares versions number by number: "v14.1.10" > "14.1.1"; a leading "v" and suffixes are ignored. */
    private fun compareVersions(a: String, b: String): Int {
        val left = a.removePrefix("v").split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        val right = b.removePrefix("v").split(".").map { it.takeWhile(Char::isDigit).toIntOrNull() ?: 0 }
        for (i in 0 until maxOf(left.size, right.size)) {
            val diff = left.getOrElse(i) { 0 }.compareTo(right.getOrElse(i) { 0 })
            if (diff != 0) return diff
        }
        return 0
    }
}
