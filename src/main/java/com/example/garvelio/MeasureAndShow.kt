/*
 * Measures a config's delay, then switches to the main thread to show it in the given view.
 */
package com.example.garvelio

import android.widget.TextView

import dev.dev7.lib.v2ray.V2rayController

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun measureAndShow(activity: WebViewActivity, isPing: Boolean, config: String, tv: TextView) {
    // Ping mode uses the activity's raw measurement; otherwise the library's server delay is used.
    val delay = if (isPing) {
        activity.measureRawDelay(config)
    } else {
        V2rayController.getV2rayServerDelay(config)
    }
    val proto = ConfigHelper.detectProtocol(config).uppercase()
    val isHysteria = proto.contains("HYSTERIA")
    withContext(Dispatchers.Main) {
        showMeasurement(isPing, isHysteria, delay, tv)
    }
}
