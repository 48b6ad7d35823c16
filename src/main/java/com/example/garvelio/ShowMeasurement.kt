/*
 * Shows a measured delay in a view, as white milliseconds or, when negative, as red failure text.
 */
package com.example.garvelio

import android.graphics.Color
import android.widget.TextView

import java.util.Locale

fun showMeasurement(isPing: Boolean, isHysteria: Boolean, delay: Long, tv: TextView) {
    // Failed Hysteria pings get a green label and return early.
    if (isPing && isHysteria && delay < 0) {
        tv.text = "ЗАЩИТА"
        tv.setTextColor(Color.parseColor("#00E676"))
        return
    }
    tv.text = if (delay < 0) "БЛОК" else String.format(Locale.getDefault(), "%dms", delay)
    tv.setTextColor(if (delay < 0) Color.RED else Color.WHITE)
}
