package com.example.garvelio

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import dev.dev7.lib.v2ray.services.V2rayVPNService
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standins.StandInServer
import java.io.File

fun app(): Application = RuntimeEnvironment.getApplication()

/** Runs the main looper until the condition holds, for work that other threads finish. */
fun waitUntil(timeoutMs: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

fun screenTexts(view: View): List<String> = AppStart.screenTexts(view)

fun <T : View> findViews(view: View, type: Class<T>): List<T> = when {
    type.isInstance(view) -> listOf(type.cast(view)!!)
    view is ViewGroup -> (0 until view.childCount).flatMap { findViews(view.getChildAt(it), type) }
    else -> emptyList()
}

/** The view whose text is [text], clicked as a user would. */
fun clickText(root: View, text: String) {
    findViews(root, android.widget.TextView::class.java).first { it.text.toString() == text }.let {
        var v: View = it
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
    }
    shadowOf(Looper.getMainLooper()).idle()
}

private var runningService: Pair<Application, V2rayVPNService>? = null

/** Hands the VPN service the next intent the app started for it, as the system would. */
fun deliverVpnServiceIntent(): Intent? {
    val intent = shadowOf(app()).nextStartedService ?: return null
    val service = runningService?.takeIf { it.first === app() }?.second
        ?: Robolectric.buildService(V2rayVPNService::class.java, intent).create().get()
    runningService = app() to service
    service.onStartCommand(intent, 0, 1)
    shadowOf(Looper.getMainLooper()).idle()
    return intent
}

fun startStandIns() {
    StandInServer.start()
    StandInServer.data = JSONObject(File("stubs/stand-in-data.json").readText())
}

/** Leaves the VPN disconnected for the next test: the library's state is per process. */
fun resetVpn() {
    shadowOf(app()).clearStartedServices()
    dev.dev7.lib.v2ray.V2rayController.stopV2ray(app())
    deliverVpnServiceIntent()
}
