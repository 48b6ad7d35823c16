/*
 * Robolectric tests for the main screen, WebViewActivity. They cover logging in by subscription
 * e-mail against StandInServer, measuring the server list, connecting and switching through VPN
 * service intents, the VPN permission flow, a cached subscription at start and the raw delay
 * parser. Screen checks read the visible texts of the whole window, and each test ends with
 * resetVpn.
 */
package com.example.garvelio

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.widget.EditText
import androidx.work.WorkManager
import dev.dev7.lib.v2ray.utils.V2rayConfigs
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService
import standins.StandInServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Both are getters, so every read fetches the preferences or the current screen texts again.
     */
    private val prefs get() = app().getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)
    private lateinit var activity: WebViewActivity
    private val texts get() = screenTexts(activity.window.decorView)

    @Before
    fun setUp() {
        startStandIns()
        ShadowVpnService.setPrepareResult(null) // the VPN permission was granted
    }

    @After
    fun tearDown() = resetVpn()

    private fun launch() {
        activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun logIn(email: String) {
        launch()
        // The first EditText on the screen is taken as the e-mail field.
        findViews(activity.window.decorView, EditText::class.java).first().setText(email)
        clickText(activity.window.decorView, "ВОЙТИ")
    }

    private fun logInWithServers() {
        logIn("ivan@example.com")
        // A server name appearing marks the subscription as loaded.
        waitUntil { texts.contains("Германия") }
    }

    @Test
    fun launcherShowsMainScreenAndSchedulesTheRefresh() {
        // Checks that the launcher resolves to this activity. Launching it shows the logged-out
        // screen, a toast and exactly one work under SubscriptionSyncWork.
        val launch = app().packageManager.getLaunchIntentForPackage(app().packageName)!!
        assertEquals(WebViewActivity::class.java.name, launch.component!!.className)
        launch()
        assertTrue(texts.containsAll(listOf("SLK VPN", "E-mail подписки", "ВОЙТИ", "Отключено", "ПОДКЛЮЧИТЬ", "МОЙ IP", "СЕРВЕРЫ")))
        assertTrue(ShadowToast.showedToast("Проверка обновлений в SLK..."))
        assertEquals(1, WorkManager.getInstance(app()).getWorkInfosForUniqueWork("SubscriptionSyncWork").get().size)
    }

    @Test
    fun loginWithAKnownEmailShowsTheSubscription() {
        logInWithServers()
        assertEquals("ivan@example.com", prefs.getString("saved_email", ""))
        assertEquals("https://localhost:443/sub/k3v9x2m7", prefs.getString("cached_sub_url", ""))
        assertTrue(ShadowToast.showedToast("Добро Пожаловать: Иван"))
        assertTrue(ShadowToast.showedToast("ВАША ПОДПИСКА ОБНОВЛЕНА!♻️"))
        val shown = texts
        assertTrue(shown.containsAll(listOf("SLK Premium", "Плановые работы 20.12 с 03:00 до 04:00",
            "Германия", "VLESS / TCP / REALITY", "Нидерланды", "TROJAN / WS / TLS", "Финляндия", "HYSTERIA2 / QUIC / SALAMANDER")))
        // Only the prefix is fixed, and the end date after it is not checked.
        assertTrue(shown.any { it.startsWith("Трафик: 5.00 ГБ из 50.00 ГБ • до ") })
        assertTrue(activity.lastUpdateText.text.startsWith("Обновлено: "))
        assertFalse(shown.contains("ВОЙТИ"))
    }

    @Test
    fun loginRejectsAnUnknownOrEmptyEmail() {
        // An empty e-mail is refused with a toast. An unknown one yields a toast after the lookup,
        // caches no URL and leaves the login button shown.
        logIn("")
        assertTrue(ShadowToast.showedToast("Введите e-mail"))
        findViews(activity.window.decorView, EditText::class.java).first().setText("nobody@example.com")
        clickText(activity.window.decorView, "ВОЙТИ")
        waitUntil { ShadowToast.showedToast("Клиент не найден") }
        assertEquals("", prefs.getString("cached_sub_url", ""))
        assertTrue(texts.contains("ВОЙТИ"))
    }

    @Test
    fun serversAreMeasuredByPingAndByTheCore() {
        logInWithServers()
        // The "..." placeholder marks servers still being measured. Ping gives a time for at least
        // one server and the БЛОК and ЗАЩИТА labels for others.
        clickText(activity.window.decorView, "⚡ ПИНГ")
        waitUntil { !texts.contains("...") }
        assertTrue(texts.any { it.matches(Regex("\\d+ms")) })
        assertTrue(texts.containsAll(listOf("БЛОК", "ЗАЩИТА")))
        // The core test must leave exactly one server with a time and two marked БЛОК.
        clickText(activity.window.decorView, "🔍 ТЕСТ")
        waitUntil { !texts.contains("...") }
        assertEquals(1, texts.count { it.matches(Regex("\\d+ms")) })
        assertEquals(2, texts.count { it == "БЛОК" })
    }

    @Test
    fun connectShowsThePublicIpSwitchesAndDisconnects() {
        logInWithServers()
        clickText(activity.window.decorView, "ПОДКЛЮЧИТЬ")
        // Connecting with no selected server is refused with a toast.
        assertTrue(ShadowToast.showedToast("Сначала выберите сервер"))
        clickText(activity.window.decorView, "Германия")
        assertEquals("Германия", prefs.getString("selected_server_name", ""))
        clickText(activity.window.decorView, "ℹ️")
        val details = shadowOf(app()).nextStartedActivity
        assertEquals(ConnectionDetailsActivity::class.java.name, details.component!!.className)
        assertEquals(prefs.getString("selected_config", ""), details.getStringExtra("config"))
        clickText(activity.window.decorView, "ПОДКЛЮЧИТЬ")
        // deliverVpnServiceIntent is called after each click that should start the service.
        deliverVpnServiceIntent()
        waitUntil { texts.contains("127.0.0.1") }
        assertTrue(texts.containsAll(listOf("Подключено: Германия", "ОТКЛЮЧИТЬ", "Hetzner Online", "🇩🇪 Германия", "Франкфурт-на-Майне", "Гессен")))

        // Picking another server while connected sends STOP first. START comes only after the main
        // looper clock moves 600 ms, and the service then runs with the new remark.
        clickText(activity.window.decorView, "Нидерланды")
        assertEquals("STOP", deliverVpnServiceIntent()!!.getStringExtra("COMMAND"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertEquals("START", deliverVpnServiceIntent()!!.getStringExtra("COMMAND"))
        assertEquals("Нидерланды", V2rayConfigs.currentConfig.remark)
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayConfigs.connectionState)
        assertTrue(AppLogger.getFullLog(app()).contains("🔄 Смена сервера: Нидерланды"))

        clickText(activity.window.decorView, "ОТКЛЮЧИТЬ")
        deliverVpnServiceIntent()
        assertTrue(texts.contains("Отключено"))
        assertFalse(texts.contains("127.0.0.1"))
    }

    @Test
    fun connectAsksForTheVpnPermissionFirst() {
        // prepare() now returns an intent, so connecting must start it for a result and not start
        // the service yet.
        val permission = Intent("android.net.vpn.action.PREPARE")
        ShadowVpnService.setPrepareResult(permission)
        // A saved selected_config lets connect proceed without logging in.
        prefs.edit().putString("selected_config", "vless://id@localhost:443#DE").commit()
        launch()
        clickText(activity.window.decorView, "ПОДКЛЮЧИТЬ")
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(permission, asked.intent)
        assertNull(shadowOf(app()).peekNextStartedService())
        // Switching prepare() back to granted before the result, then delivering RESULT_OK, must
        // start the service with COMMAND START.
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
        assertEquals("START", shadowOf(app()).nextStartedService.getStringExtra("COMMAND"))
    }

    @Test
    fun aSavedSubscriptionLoadsAtStartAndAFailedUpdateIsReportedOffline() {
        // A cached subscription URL loads the servers at start, without login and without the
        // update toast.
        prefs.edit().putString("cached_sub_url", "https://localhost:443/sub/k3v9x2m7").commit()
        launch()
        waitUntil { texts.contains("Германия") }
        assertFalse(texts.contains("ВОЙТИ"))
        assertFalse(ShadowToast.showedToast("ВАША ПОДПИСКА ОБНОВЛЕНА!♻️"))
        // Changing the first client's subId in StandInServer makes the next refresh fail. The
        // error toast shows and the loaded servers stay.
        StandInServer.data.getJSONObject("panel").getJSONArray("clients").getJSONObject(0).put("subId", "revoked")
        clickText(activity.window.decorView, "⟳")
        waitUntil { ShadowToast.showedToast("Ошибка обновления (Нет сети)") }
        assertTrue(texts.contains("Германия"))
    }

    @Test
    fun rawDelayReadsHostAndPortOfLinksAndJson() {
        launch()
        // measureRawDelay returns at least 0 for localhost:443 found in a JSON array's vnext, and
        // for a vmess link whose Base64 JSON gives add and port. It returns -1 for port 1 and for
        // unparseable text.
        assertTrue(activity.measureRawDelay("""[{"outbounds":[{"settings":{"vnext":[{"address":"localhost","port":443}]}}]}]""") >= 0)
        assertEquals(-1L, activity.measureRawDelay("""{"protocol":"trojan","settings":{"servers":[{"address":"localhost","port":1}]}}"""))
        val vmess = android.util.Base64.encodeToString("""{"add":"localhost","port":"443","id":"x"}""".toByteArray(), android.util.Base64.NO_WRAP)
        assertTrue(activity.measureRawDelay("vmess://$vmess") >= 0)
        assertEquals(-1L, activity.measureRawDelay("garbage"))
    }
}
