package com.example.garvelio

import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConfigs
import dev.dev7.lib.v2ray.utils.V2rayConstants.CONNECTION_STATES
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VpnLibraryTest {
    private val vless = "vless://3f1c2a4e-9b7d-4c11-8e2f-5a6b7c8d9e0f@localhost:443?type=tcp&security=reality&sni=www.example.com&fp=chrome#DE"

    @Before
    fun setUp() = startStandIns()

    @After
    fun tearDown() {
        V2rayController.stopV2ray(app())
        deliverVpnServiceIntent()
    }

    @Test
    fun connectsAndDisconnects() {
        V2rayController.init(app(), R.drawable.ic_bird_logo, R.drawable.ic_bird_logo_blue, "SLK VPN")
        V2rayController.startV2ray(app(), "DE", vless, "ivan@example.com", "", null)
        deliverVpnServiceIntent()
        assertEquals(CONNECTION_STATES.CONNECTED, V2rayController.getConnectionState())
        V2rayController.stopV2ray(app())
        deliverVpnServiceIntent()
        assertEquals(CONNECTION_STATES.DISCONNECTED, V2rayConfigs.connectionState)
    }
}
