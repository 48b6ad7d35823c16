/*
 * Robolectric tests of the VPN library and the app parts built on it: starting and stopping the
 * core through V2rayController, the config JSON produced from share links and JSON configs,
 * per-app tunnel settings, the delay check, the log store, config storage, the boot receiver and
 * the quick settings tile. setUp starts the local server and passes the notification icons and app
 * name to V2rayController.init, and tearDown stops the VPN because the library keeps its state per
 * process. Robolectric only records service starts, so tests either call deliverVpnServiceIntent
 * to run the VPN service or discard the recorded intent when only the generated config matters.
 */
package com.example.garvelio

import android.app.NotificationManager
import android.app.PendingIntent
import android.service.quicksettings.TileService
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowTileService
import android.content.Context
import android.content.Intent
import android.service.quicksettings.Tile
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.model.V2rayConfigModel
import dev.dev7.lib.v2ray.services.V2rayVPNService
import dev.dev7.lib.v2ray.utils.V2rayConfigs
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import dev.dev7.lib.v2ray.utils.V2rayLogger
import org.json.JSONObject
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
import standins.TunnelStandIn
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VpnLibraryTest {
    /**
     * WS over TLS link carrying sni, fp, path and host, so each maps to a separate field in the
     * generated outbound.
     */
    private val vless = "vless://3f1c2a4e-9b7d-4c11-8e2f-5a6b7c8d9e0f@localhost:443?type=ws&security=tls&sni=www.example.com&fp=chrome&path=%2Fws&host=cdn.example.com#DE"
    private val prefs get() = app().getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        startStandIns()
        V2rayController.init(app(), R.drawable.ic_bird_logo, R.drawable.ic_bird_logo_blue, "SLK VPN")
    }

    @After
    fun tearDown() = resetVpn()

    /**
     * Starts the core only to build its config: the recorded service intent is discarded so the
     * service never runs, and the full JSON is read back from V2rayConfigs.currentConfig.
     */
    private fun fullJson(config: String, rules: String? = null): JSONObject {
        V2rayController.startV2ray(app(), "X", config, "", rules, null)
        shadowOf(app()).clearStartedServices()
        return JSONObject(V2rayConfigs.currentConfig.fullJsonConfig)
    }

    @Test
    fun connectsRelaysThroughTheCoreAndDisconnects() {
        V2rayController.registerReceivers(app())
        // Passing a package list limits the tunnel to those apps only, which the allowedOnly flag
        // confirms.
        V2rayController.startV2ray(app(), "DE", vless, "ivan@example.com", "", arrayListOf("org.telegram.messenger"))
        deliverVpnServiceIntent()
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState())
        assertEquals(listOf("org.telegram.messenger"), TunnelStandIn.apps)
        assertTrue(TunnelStandIn.allowedOnly)
        // While connected, the latest notification uses the active icon given to init.
        val notification = shadowOf(app().getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals(R.drawable.ic_bird_logo_blue, notification.smallIcon.resId)

        // Routes the request through the core's HTTP inbound on port 10809, so the answer can only
        // arrive if the core is relaying.
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", 10809))
        val answer = URL("https://api4.ipify.org?format=json").openConnection(proxy).getInputStream().bufferedReader().readText()
        assertEquals("127.0.0.1", JSONObject(answer).getString("ip"))

        V2rayController.stopV2ray(app())
        deliverVpnServiceIntent()
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayController.getConnectionState())
        // After stopping, nothing relays on that port, so the same request must fail.
        assertTrue(runCatching { URL("https://api4.ipify.org").openConnection(proxy).getInputStream() }.isFailure)
    }

    @Test
    fun allAppsUseTheTunnelWithoutAPackageList() {
        // Without a package list, only the app's own package is passed and not as an allowed-only
        // list.
        V2rayController.startV2ray(app(), "DE", vless, "", null, null)
        deliverVpnServiceIntent()
        assertEquals(listOf(app().packageName), TunnelStandIn.apps)
        assertFalse(TunnelStandIn.allowedOnly)
    }

    @Test
    fun serviceRestartedBySystemTakesTheSavedConfig() {
        V2rayController.startV2ray(app(), "DE", vless, "", "", null)
        shadowOf(app()).clearStartedServices()
        // Replacing the in-memory config with an empty model means the service can only connect by
        // loading the saved one.
        V2rayConfigs.currentConfig = V2rayConfigModel()
        // A null intent is what the system passes when it restarts a sticky service; the service
        // must then take the saved config and connect.
        Robolectric.buildService(V2rayVPNService::class.java).create().get().onStartCommand(null, 0, 1)
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayConfigs.connectionState)
        assertEquals("DE", V2rayConfigs.currentConfig.remark)
    }

    @Test
    fun serverDelayIsMeasuredToTheOutboundServer() {
        // A reachable server gives zero or more milliseconds; an unreachable port or text that is
        // not a config gives -1.
        assertTrue(V2rayController.getV2rayServerDelay(vless) >= 0)
        assertEquals(-1L, V2rayController.getV2rayServerDelay(vless.replace("localhost:443", "localhost:1")))
        assertEquals(-1L, V2rayController.getV2rayServerDelay("not a config"))
    }

    @Test
    fun shareLinksBecomeOneOutboundWithLocalInbounds() {
        val json = fullJson(vless)
        val out = json.getJSONArray("outbounds").getJSONObject(0)
        val server = out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("vless", out.getString("protocol"))
        assertEquals("localhost", server.getString("address"))
        assertEquals(443, server.getInt("port"))
        assertEquals("3f1c2a4e-9b7d-4c11-8e2f-5a6b7c8d9e0f", server.getJSONArray("users").getJSONObject(0).getString("id"))
        val stream = out.getJSONObject("streamSettings")
        assertEquals("ws", stream.getString("network"))
        // With security=tls, sni and fp go into tlsSettings, while path and host go into
        // wsSettings, the host as the Host header.
        assertEquals("www.example.com", stream.getJSONObject("tlsSettings").getString("serverName"))
        assertEquals("chrome", stream.getJSONObject("tlsSettings").getString("fingerprint"))
        assertEquals("/ws", stream.getJSONObject("wsSettings").getString("path"))
        assertEquals("cdn.example.com", stream.getJSONObject("wsSettings").getJSONObject("headers").getString("Host"))
        // Two local inbounds are added: port 10808 first, then an HTTP inbound on 10809.
        val inbounds = json.getJSONArray("inbounds")
        assertEquals(10808, inbounds.getJSONObject(0).getInt("port"))
        assertEquals("http", inbounds.getJSONObject(1).getString("protocol"))
        assertEquals(10809, inbounds.getJSONObject(1).getInt("port"))
    }

    @Test
    fun eachLinkKindKeepsItsServerAndCredentials() {
        // Each link kind is converted through fullJson, and only its first outbound is read.
        fun server(config: String) = fullJson(config).getJSONArray("outbounds").getJSONObject(0)
        // A vmess link is this JSON in base64; port is a string here and must come out as the
        // number 8443.
        val vmessJson = """{"add":"vm.example.com","port":"8443","id":"11111111-2222-3333-4444-555555555555","aid":"0","net":"grpc","tls":"tls","sni":"vm.example.com"}"""
        val vmess = server("vmess://" + android.util.Base64.encodeToString(vmessJson.toByteArray(), android.util.Base64.NO_WRAP))
        assertEquals("vmess", vmess.getString("protocol"))
        assertEquals(8443, vmess.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getInt("port"))
        assertEquals("grpc", vmess.getJSONObject("streamSettings").getString("network"))

        // Trojan keeps its credential in settings.servers as password, unlike the vnext users of
        // vless and vmess.
        val trojan = server("trojan://pass@tr.example.com:443?security=tls&sni=tr.example.com#T")
            .getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
        assertEquals("pass", trojan.getString("password"))

        val userInfo = android.util.Base64.encodeToString("aes-256-gcm:secret".toByteArray(), android.util.Base64.NO_WRAP)
        val legacy = android.util.Base64.encodeToString("aes-256-gcm:secret@ss.example.com:8388".toByteArray(), android.util.Base64.NO_WRAP)
        // Both shadowsocks forms must give the same server: method:password in base64 before the
        // "@", or the older form where the whole method:password@host:port is base64.
        for (ss in listOf("ss://$userInfo@ss.example.com:8388#S", "ss://$legacy#S")) {
            val s = server(ss).getJSONObject("settings").getJSONArray("servers").getJSONObject(0)
            assertEquals("aes-256-gcm", s.getString("method"))
            assertEquals("secret", s.getString("password"))
            assertEquals(8388, s.getInt("port"))
        }

        // hy2 becomes protocol hysteria2, with obfs as its own object and sni in tlsSettings.
        val hy2 = server("hy2://auth@hy.example.com:443?sni=hy.example.com&obfs=salamander&obfs-password=x#H")
        assertEquals("hysteria2", hy2.getString("protocol"))
        assertEquals("salamander", hy2.getJSONObject("obfs").getString("type"))
        assertEquals("hy.example.com", hy2.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"))
    }

    @Test
    fun jsonConfigsAreUsedAsGivenWithRoutingRulesAdded() {
        // A JSON config given as an array is used as its element, keeping its remarks, outbound
        // and routing.
        val config = """[{"remarks":"J","outbounds":[{"protocol":"trojan","settings":{"servers":[{"address":"j.example.com","port":443,"password":"p"}]}}],"routing":{"rules":[{"type":"field","outboundTag":"direct","domain":["old.example"]}]}}]"""
        // Rules passed to startV2ray go ahead of the config's own routing rules, which stay after
        // them.
        val json = fullJson(config, """[{"type":"field","outboundTag":"direct","domain":["geosite:ru"]}]""")
        assertEquals("J", json.getString("remarks"))
        assertEquals("j.example.com", json.getJSONArray("outbounds").getJSONObject(0).getJSONObject("settings").getJSONArray("servers").getJSONObject(0).getString("address"))
        val rules = json.getJSONObject("routing").getJSONArray("rules")
        assertEquals("geosite:ru", rules.getJSONObject(0).getJSONArray("domain").getString(0))
        assertEquals("old.example", rules.getJSONObject(1).getJSONArray("domain").getString(0))
        // Local inbounds are still added, so an HTTP inbound on 10809 exists even though the
        // config had none.
        assertEquals(10809, json.getJSONArray("inbounds").getJSONObject(1).getInt("port"))
    }

    @Test
    fun loggerKeepsTwentyLinesAndMasksSecretsOnRead() {
        V2rayLogger.clear(app())
        assertEquals("Журнал пуст", V2rayLogger.getLog(app()))
        for (i in 1..25) V2rayLogger.append(app(), "line $i")
        V2rayLogger.append(app(), "user 3f1c2a4e-9b7d-4c11-8e2f-5a6b7c8d9e0f {\"password\": \"p1\", \"id\":\"abc\"}")
        val lines = V2rayLogger.getLog(app()).trim().lines()
        assertEquals(20, lines.size)
        assertTrue(lines.first().endsWith("line 7"))
        // Masking happens on read: each UUID character becomes a star with the dashes kept, and
        // the password and id values become eight stars whatever their length.
        assertTrue(lines.last().endsWith("user ********-****-****-****-************ {\"password\": \"********\", \"id\": \"********\"}"))
        V2rayLogger.clear(app())
        assertEquals("Журнал пуст", V2rayLogger.getLog(app()))
    }

    @Test
    fun configsAreSavedAndLoaded() {
        // Every stored field is set, so the round trip can check each one.
        val model = V2rayConfigModel().apply {
            fullJsonConfig = "{}"; remark = "DE"; userEmail = "a@b"; applicationName = "SLK VPN"
            applicationIcon = 1; applicationIconActive = 2; blockedApplications = arrayListOf("a.b")
        }
        V2rayConfigs.saveConfigToStorage(app(), model)
        // The load still returns the first model's values, so saving the empty model did not
        // replace them.
        V2rayConfigs.saveConfigToStorage(app(), V2rayConfigModel())
        val loaded = V2rayConfigs.loadConfigFromStorage(app())!!
        assertEquals(listOf("{}", "DE", "a@b", "SLK VPN", 1, 2, listOf("a.b")),
            listOf(loaded.fullJsonConfig, loaded.remark, loaded.userEmail, loaded.applicationName, loaded.applicationIcon, loaded.applicationIconActive, loaded.blockedApplications))
        // Loading also makes the loaded model the current config, as the same instance.
        assertTrue(V2rayConfigs.currentConfig === loaded)
    }

    @Test
    fun bootStartsTheSavedServerOnly() {
        // The boot receiver starts the saved selected_config, and QUICKBOOT_POWERON is accepted as
        // a boot.
        prefs.edit().putString("selected_config", vless).putString("saved_email", "ivan@example.com").commit()
        app().sendBroadcast(Intent("android.intent.action.QUICKBOOT_POWERON").setPackage(app().packageName))
        // The start is awaited rather than checked at once, because it may be recorded after the
        // broadcast returns.
        waitUntil { shadowOf(app()).peekNextStartedService() != null }
        // The recorded service intent carries the START command, and the config's remark "DE"
        // comes from the link's "#" part.
        assertEquals("START", shadowOf(app()).nextStartedService.getStringExtra("COMMAND"))
        assertEquals("DE", V2rayConfigs.currentConfig.remark)

        // Neither an unrelated action nor a boot with an empty selected_config may start the
        // service; the sleep gives any late start time to appear.
        BootReceiver().onReceive(app(), Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        prefs.edit().putString("selected_config", "").commit()
        app().sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app().packageName))
        Thread.sleep(300)
        assertNull(shadowOf(app()).peekNextStartedService())
    }

    @Test
    fun tileTogglesTheVpnAndShowsItsState() {
        prefs.edit().putString("selected_config", vless).putString("selected_server_name", "DE").commit()
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onStartListening()
        tile.onStopListening()
        // Starting, stopping and starting again must leave exactly one registered receiver, so
        // stopping has to undo what starting registered.
        tile.onStartListening()
        assertEquals(1, shadowOf(app()).registeredReceivers.count { it.broadcastReceiver.javaClass.enclosingClass == VpnTileService::class.java })
        // The label is the state and the saved server name, here "OFF: DE" before the first click.
        assertEquals("OFF: DE", tile.qsTile.label)
        // Each click starts or stops the VPN through a service intent, which is delivered so the
        // state changes and the tile shows it.
        tile.onClick()
        deliverVpnServiceIntent()
        assertEquals("ON: DE", tile.qsTile.label)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        tile.onClick()
        deliverVpnServiceIntent()
        assertEquals("OFF: DE", tile.qsTile.label)
    }

    /** Robolectric's tile host lacks the PendingIntent form of startActivityAndCollapse (API 34). */
    @Implements(TileService::class)
    class TileHost : ShadowTileService() {
        /**
         * Sends the PendingIntent directly, so the activity it targets is recorded as started.
         */
        @Implementation
        protected fun startActivityAndCollapse(pendingIntent: PendingIntent) = pendingIntent.send()
    }

    @Test
    @Config(shadows = [TileHost::class])
    fun tileWithoutServerOpensTheApp() {
        // With no selected config, a click opens WebViewActivity instead of starting the VPN.
        val tile = Robolectric.buildService(VpnTileService::class.java).create().get()
        tile.onClick()
        assertEquals(WebViewActivity::class.java.name, shadowOf(app()).nextStartedActivity.component!!.className)
    }
}
