/*
 * Robolectric tests that build the app's screens and read back what they display.
 * ConnectionDetailsActivity is started with a config in its intent and read row by row: once with
 * the core running, so its lookups go through the local proxy, and once with nothing listening or
 * with a stalled listener. SettingsActivity is checked for persisted switches, the core version,
 * its bot link and the extra section shown for the admin e-mail. LogViewerActivity is checked for
 * per-type colours, sharing and clearing. setUp starts the local server and tearDown stops the
 * VPN, because the library keeps its connection state per process.
 */
package com.example.garvelio

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.Switch
import android.widget.TextView
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.net.ServerSocket

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * REALITY share link with sni and fp, used where the details screen must take SNI and
     * fingerprint from the link itself.
     */
    private val vless = "vless://3f1c2a4e-9b7d-4c11-8e2f-5a6b7c8d9e0f@localhost:443?type=tcp&security=reality&sni=www.example.com&fp=chrome#DE"

    @Before
    fun setUp() = startStandIns()

    @After
    fun tearDown() = resetVpn()

    /**
     * Starts the details screen with the config under the "config" extra and runs it to the
     * resumed state.
     */
    private fun details(config: String): ConnectionDetailsActivity = Robolectric.buildActivity(
        ConnectionDetailsActivity::class.java, Intent(app(), ConnectionDetailsActivity::class.java).putExtra("config", config)
    ).setup().get()

    /** Label and value of each row, as the screen shows them. */
    private fun rows(activity: ConnectionDetailsActivity): Map<String, String> =
        screenTexts(activity.window.decorView).zipWithNext().toMap()

    @Test
    fun connectionDetailsComeFromTheConfigAndThroughTheCore() {
        // REALITY settings carry their own serverName and fingerprint here, so the SNI and
        // fingerprint rows must come from realitySettings.
        val json = """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"localhost","port":443}]},
            "streamSettings":{"network":"grpc","security":"reality","realitySettings":{"serverName":"json.example.com","fingerprint":"firefox"}}}]}"""
        // startV2ray only records a service start; deliverVpnServiceIntent runs the VPN service,
        // so the core is relaying before the screen starts its lookups.
        V2rayController.startV2ray(app(), "J", json, "", "", null)
        deliverVpnServiceIntent()
        val activity = details(json)
        // The lookups finish on other threads, so the test waits for the postal code row before
        // reading all rows at once.
        waitUntil { rows(activity)["Индекс"] == "60313" }
        val shown = rows(activity)
        // The IP row shows a country flag, two spaces and the address seen through the proxy.
        assertEquals("🇩🇪  127.0.0.1", shown["IP-адрес"])
        assertEquals(listOf("VLESS / GRPC / REALITY / JSON", "json.example.com", "firefox"),
            listOf(shown["Протокол"], shown["SNI"], shown["TLS Fingerprint"]))
        assertEquals("Hetzner Online", shown["Провайдер (ISP)"])
        assertEquals("AS24940 (Hetzner Online GmbH)", shown["ASN"])
        assertEquals("Hosting / VPN 🏢", shown["Тип сети"])
        assertEquals(listOf("Германия", "Гессен", "Франкфурт-на-Майне", "GMT +01:00"),
            listOf(shown["Страна"], shown["Регион"], shown["Город"], shown["Часовой пояс"]))
    }

    @Test
    fun connectionDetailsShowDashesWithoutTheProxy() {
        // With no core running, the lookup through the local proxy fails and the rows show dashes,
        // while SNI and fingerprint still come from the link.
        val activity = details(vless)
        waitUntil { rows(activity)["IP-адрес"] == "—" }
        val shown = rows(activity)
        assertEquals(listOf("—", "—", "—", "—"), listOf(shown["Протокол"], shown["Страна"], shown["Индекс"], shown["ASN"]))
        assertEquals("www.example.com" to "chrome", shown["SNI"] to shown["TLS Fingerprint"])
        // A proxy that takes the connection and never answers: the lookup times out instead of hanging.
        ServerSocket().use { stalled ->
            stalled.reuseAddress = true
            // 10809 is the port of the core's HTTP inbound, so the screen's lookup connects to
            // this socket; the 20-second wait passes only if the screen gives up and shows the
            // dash.
            stalled.bind(InetSocketAddress("127.0.0.1", 10809))
            val waiting = details(vless)
            waitUntil(20000) { rows(waiting)["IP-адрес"] == "—" }
        }
    }

    @Test
    fun settingsPersistTheSwitchesAndShowTheCore() {
        // setup() runs the activity to the resumed state so its views exist before the switches
        // are clicked.
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Every Switch on the screen is clicked exactly once, so each stored flag should be
        // flipped from its default.
        findViews(settings.window.decorView, Switch::class.java).forEach { it.performClick() }
        val prefs = app().getSharedPreferences("slk_settings", Context.MODE_PRIVATE)
        // The getBoolean defaults are true, true and false, so the expected false, false, true
        // means each flag was flipped and written.
        assertEquals(listOf(false, false, true), listOf("start_on_boot", "send_hwid_enabled", "beta_test_enabled").map { prefs.getBoolean(it, !it.startsWith("beta")) })
        val texts = screenTexts(settings.window.decorView)
        // The version is the text right after its label and must equal what V2rayController
        // reports.
        assertEquals(V2rayController.getCoreVersion(), texts[texts.indexOf("Версия ядра XRAY") + 1])
        // The service section stays hidden while no admin e-mail is saved.
        assertFalse(texts.contains("СЕРВИСНЫЕ ФУНКЦИИ"))
        clickText(settings.window.decorView, "Телеграм бот")
        // Robolectric records the started activity instead of launching it, so the bot link can be
        // checked as an ACTION_VIEW intent.
        val opened = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://support.example/bot", opened.action to opened.dataString)

        // The e-mail is saved with surrounding spaces, so the screen's admin check must tolerate
        // them to show the service section.
        app().getSharedPreferences("slk_prefs", Context.MODE_PRIVATE).edit().putString("saved_email", " admin ").commit()
        val admin = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(screenTexts(admin.window.decorView).containsAll(listOf("СЕРВИСНЫЕ ФУНКЦИИ", "Админ-Меню", "Обновить приложение")))
    }

    @Test
    fun logViewerColoursClearsAndShares() {
        // One plain core line and one event of each tested type, so each line's colour can be
        // matched by its text.
        AppLogger.clearLogs(app())
        V2rayLogger.append(app(), "plain line")
        AppLogger.logEvent(app(), "Ошибка сети", LogType.ERROR)
        AppLogger.logEvent(app(), "Подключено", LogType.SUCCESS)
        AppLogger.logEvent(app(), "Запуск", LogType.INFO)
        AppLogger.logEvent(app(), "Трафик 5 МБ", LogType.TRAFFIC)
        val viewer = Robolectric.buildActivity(LogViewerActivity::class.java).setup().get()
        // Maps each TextView's text to its colour; colourOf requires exactly one view containing
        // the fragment, so a line shown twice would fail the test.
        val colours = findViews(viewer.window.decorView, TextView::class.java).associate { it.text.toString() to it.currentTextColor }
        fun colourOf(part: String) = colours.entries.single { it.key.contains(part) }.value
        // Core lines without an event type are grey; errors, successes, info and traffic each have
        // their own colour.
        assertEquals(Color.parseColor("#B0B0B8"), colourOf("plain line"))
        assertEquals(Color.parseColor("#FF5252"), colourOf("Ошибка сети"))
        assertEquals(Color.parseColor("#00E676"), colourOf("Подключено"))
        assertEquals(Color.parseColor("#4DA6FF"), colourOf("Запуск"))
        assertEquals(Color.parseColor("#FFD700"), colourOf("Трафик 5 МБ"))

        // Sharing starts a chooser that wraps an ACTION_SEND intent carrying the whole log as
        // text.
        clickText(viewer.window.decorView, "📤")
        val chooser = shadowOf(app()).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_CHOOSER to Intent.ACTION_SEND, chooser.action to send.action)
        assertEquals(AppLogger.getFullLog(app()), send.getStringExtra(Intent.EXTRA_TEXT))

        // Clearing shows a toast and leaves only the empty-log text after the first four texts on
        // the screen.
        clickText(viewer.window.decorView, "🗑️")
        assertTrue(ShadowToast.showedToast("Журнал очищен"))
        assertEquals(listOf("Журнал пуст"), screenTexts(viewer.window.decorView).drop(4))
    }
}
