/*
 * Provides a Quick Settings tile that toggles the V2Ray-based VPN and mirrors its connection state
 * on the tile. While the tile is listening, it initializes V2rayController and registers a
 * receiver for the library's statistics broadcast; each broadcast triggers updateTile, and
 * onStopListening unregisters the receiver. onClick stops a connected tunnel. Otherwise it starts
 * one from the config selected in "slk_prefs", using app routing from "slk_routing_prefs", or
 * opens WebViewActivity when no config is saved. Because the connection changes asynchronously,
 * onClick also schedules three delayed tile refreshes.
 */
package com.example.garvelio

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import android.util.Log
import dev.dev7.lib.v2ray.V2rayController
import dev.dev7.lib.v2ray.utils.V2rayConstants

class VpnTileService : TileService() {
    // Registered while the tile listens, from onStartListening to onStopListening.
    private val statsReceiver = object : android.content.BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            updateTile()
        }
    }

    override fun onStartListening() {
        super.onStartListening()
        // Initialization and receiver registration repeat every time the tile starts listening,
        // before the first updateTile reads the connection state.
        V2rayController.init(applicationContext, R.drawable.ic_bird_logo, R.drawable.ic_bird_logo_blue, "SLK VPN")
        V2rayController.registerReceivers(applicationContext)

        // 1. Подписываемся на рассылку статистики
        try {
            val filter = android.content.IntentFilter(V2rayConstants.SERVICE_STATICS_INTENT)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 the flagged overload is used. A failed registration is
                // swallowed, so the tile then refreshes only on start and after clicks.
                registerReceiver(statsReceiver, filter, Context.RECEIVER_EXPORTED)
            } else {
                registerReceiver(statsReceiver, filter)
            }
        } catch (e: Exception) {}

        updateTile()
    }

    override fun onStopListening() {
        // Unregistering throws if registration failed earlier, and the catch keeps onStopListening
        // from crashing.
        try { unregisterReceiver(statsReceiver) } catch (e: Exception) {}
        super.onStopListening()
    }

    override fun onClick() {
        super.onClick()
        val currentState = V2rayController.getConnectionState()
        Log.d("SLK_TILE", "Tile clicked. Current state: $currentState")

        // Every state other than CONNECTED, including CONNECTING, falls through to the start
        // branch.
        if (currentState == V2rayConstants.CONNECTION_STATES.CONNECTED) {
            V2rayController.stopV2ray(this)
        } else {
            val prefs = getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)
            val activeConfig = prefs.getString("selected_config", "")
            val activeName = prefs.getString("selected_server_name", "SLK VPN") ?: "SLK VPN"

            if (!activeConfig.isNullOrEmpty()) {
                val email = prefs.getString("saved_email", "") ?: ""
                val routingRules = prefs.getString("cache_routing_rules", "")

                // --- ЧИТАЕМ НАСТРОЙКИ ИЗ SLK_ROUTING_PREFS ---
                val routingPrefs = getSharedPreferences("slk_routing_prefs", Context.MODE_PRIVATE)
                // Routing counts as enabled when the key was never written. When it is disabled,
                // startV2ray receives null rather than an empty list.
                val isRoutingEnabled = routingPrefs.getBoolean("routing_enabled", true)
                val appsSet = if (isRoutingEnabled) {
                    // An unset key yields an empty list, which is later copied into an ArrayList.
                    routingPrefs.getStringSet("selected_apps_set", emptySet())?.toList()
                } else {
                    null
                }

                V2rayController.startV2ray(
                    this@VpnTileService, activeName, activeConfig, email, routingRules, appsSet?.let { ArrayList(it) }
                )
            } else {
                // With no selected config, the tile opens WebViewActivity instead of connecting;
                // CLEAR_TOP removes activities above an existing instance in its task.
                val intent = Intent(this, WebViewActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                val pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

                // Android 14 uses the PendingIntent overload; the Intent overload is deprecated
                // there.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startActivityAndCollapse(pendingIntent)
                } else {
                    @Suppress("DEPRECATION")
                    startActivityAndCollapse(intent)
                }
            }
        }

        // 2. ТАЙМЕРЫ: Обновляем иконку через 0.5, 2 и 4 секунды
        val handler = Handler(mainLooper)
        // The state after a start or stop is not known right away, so the tile is refreshed at
        // 500, 2000 and 4000 ms on the main thread even if no statistics broadcast arrives.
        handler.postDelayed({ updateTile() }, 500)
        handler.postDelayed({ updateTile() }, 2000)
        handler.postDelayed({ updateTile() }, 4000)
    }

    private fun updateTile() {
        // Returns early when no tile is bound, for example when a delayed refresh fires after
        // listening has stopped.
        val tile = qsTile ?: return
        val state = V2rayController.getConnectionState()

        val prefs = getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)
        val name = prefs.getString("selected_server_name", "SLK VPN") ?: "SLK VPN"

        when (state) {
            V2rayConstants.CONNECTION_STATES.CONNECTED -> {
                tile.state = Tile.STATE_ACTIVE
                tile.label = "ON: $name"
                // Tile subtitles exist only from Android 10 (API 29).
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    tile.subtitle = "Защищено"
                }
            }
            V2rayConstants.CONNECTION_STATES.DISCONNECTED -> {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "OFF: $name"
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    tile.subtitle = "Нажмите для запуска"
                }
            }
            // CONNECTING leaves the subtitle unchanged, so the previous subtitle stays visible. A
            // state matching no branch keeps the old values, but the tile is still pushed.
            V2rayConstants.CONNECTION_STATES.CONNECTING -> {
                tile.state = Tile.STATE_INACTIVE
                tile.label = "Подключение..."
            }
        }
        tile.updateTile()
    }
}
