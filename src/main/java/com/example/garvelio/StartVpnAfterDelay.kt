/*
 * Suspends for 500 ms, then has the activity start the VPN.
 */
package com.example.garvelio

import kotlinx.coroutines.delay

suspend fun startVpnAfterDelay(activity: WebViewActivity) {
    delay(500)
    activity.startVpn()
}
