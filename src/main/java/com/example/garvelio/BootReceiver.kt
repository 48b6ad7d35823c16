/*
 * On boot broadcasts, restarts the V2Ray VPN with the last saved config if the user allows
 * autostart. onReceive filters the action, then calls goAsync and hands the work to a background
 * thread. That thread reads settings from several SharedPreferences files, initializes
 * V2rayController, polls isOnline until a network appears, and then calls startV2ray. The finally
 * block releases the pending broadcast on every path, including errors.
 */
package com.example.garvelio

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Log
import dev.dev7.lib.v2ray.V2rayController
import kotlin.concurrent.thread

class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Intents with no action are dropped without any log line.
        val action = intent.action ?: return
        Log.d("SLK_AUTORUN", "BootReceiver: Получен сигнал: $action")

        // Three boot actions are accepted; any other action falls through to the ignore branch
        // below.
        if (action == Intent.ACTION_BOOT_COMPLETED || 
            action == "android.intent.action.QUICKBOOT_POWERON" ||
            action == "com.htc.intent.action.QUICKBOOT_POWERON") {
            
            // Используем goAsync, чтобы ресивер не был завершен
            // до окончания работы фонового потока.
            val pendingResult = goAsync()
            Log.d("SLK_AUTORUN", "BootReceiver: Вход в асинхронный режим (goAsync)")
            
            // The retry loop below sleeps, so the work must not run on the main thread, where
            // onReceive is called.
            thread {
                try {
                    val settings = context.getSharedPreferences("slk_settings", Context.MODE_PRIVATE)
                    // The default is true, so autostart runs even if the user never saved this
                    // setting.
                    val startOnBoot = settings.getBoolean("start_on_boot", true)
                    Log.d("SLK_AUTORUN", "BootReceiver: Настройка start_on_boot = $startOnBoot")
                    
                    if (startOnBoot) {
                        val prefs = context.getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)
                        val lastConfig = prefs.getString("selected_config", "") ?: ""
                        val email = prefs.getString("saved_email", "") ?: ""
                        // This value stays nullable and is passed to startV2ray unchanged.
                        val cacheRoutingRules = prefs.getString("cache_routing_rules", "")

                        if (lastConfig.isNotEmpty()) {
                            // Takes the text after the last '#'. For example, "abc#My%20Node"
                            // yields "My%20Node", which Uri.decode on the next line turns into "My
                            // Node".
                            val rawName = lastConfig.split("#").lastOrNull()
                            val vpnName = Uri.decode(rawName ?: "Node")
                            
                            // Получение allowedPackages (whitelist приложений)
                            val routingPrefs = context.getSharedPreferences("slk_routing_prefs", Context.MODE_PRIVATE)
                            val isRoutingEnabled = routingPrefs.getBoolean("routing_enabled", true)
                            // With routing off, null is passed. With routing on but no saved set,
                            // the emptySet default yields an empty list.
                            val allowedPackages: ArrayList<String>? = if (isRoutingEnabled) {
                                val appSet = routingPrefs.getStringSet("selected_apps_set", emptySet())
                                appSet?.let { ArrayList(it.toList()) }
                            } else {
                                null
                            }
                            
                            Log.d("SLK_AUTORUN", "BootReceiver: Инициализация V2rayController")
                            // Обязательная инициализация
                            V2rayController.init(
                                context.applicationContext, 
                                R.drawable.ic_bird_logo, 
                                R.drawable.ic_bird_logo_blue, 
                                "SLK VPN"
                            )

                            // Ожидание интернета (Network Check Retry Loop):
                            // Максимальное время ожидания будет до 30 секунд
                            var isOnline = false
                            val maxRetries = 15
                            val retryIntervalMs = 2000L

                            Log.d("SLK_AUTORUN", "BootReceiver: Ожидание сети...")
                            // The check comes before the sleep, so a network that is already up
                            // starts the VPN at attempt 1 with no delay. If all 15 checks fail,
                            // each one is followed by a 2000 ms sleep, so the loop gives up after
                            // about 30 s.
                            for (i in 1..maxRetries) {
                                if (isOnline(context)) {
                                    isOnline = true
                                    Log.d("SLK_AUTORUN", "BootReceiver: Сеть найдена на попытке $i")
                                    break
                                }
                                Log.d("SLK_AUTORUN", "BootReceiver: Сеть еще не готова, ждем... ($i)")
                                Thread.sleep(retryIntervalMs)
                            }

                            // Without a network, the receiver only logs the timeout and then
                            // finishes.
                            if (isOnline) {
                                Log.d("SLK_AUTORUN", "BootReceiver: Запуск VPN: $vpnName")
                                V2rayController.startV2ray(
                                    context.applicationContext, 
                                    vpnName, 
                                    lastConfig, 
                                    email, 
                                    cacheRoutingRules, 
                                    allowedPackages
                                )
                            } else {
                                Log.e("SLK_AUTORUN", "BootReceiver: Таймаут ожидания сети. Запуск отменен.")
                            }
                        } else {
                            Log.d("SLK_AUTORUN", "BootReceiver: Конфиг пуст, запускать нечего")
                        }
                    }
                } catch (e: Exception) {
                    // Any exception, including one from init or startV2ray, is logged and
                    // swallowed, so the finally block still runs.
                    Log.e("SLK_AUTORUN", "BootReceiver: Ошибка: ${e.message}", e)
                } finally {
                    // Обязательно завершаем асинхронный процесс
                    Log.d("SLK_AUTORUN", "BootReceiver: Завершение (pendingResult.finish)")
                    // Without this call, the broadcast stays pending after goAsync until the
                    // system times it out.
                    pendingResult.finish()
                }
            }
        } else {
            Log.d("SLK_AUTORUN", "BootReceiver: Игнорируем сигнал $action")
        }
    }

    /**
     * Returns true only when there is an active network and it reports being connected.
     */
    private fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        // The comparison to true maps a null active network to false.
        return activeNetwork?.isConnected == true
    }
}
