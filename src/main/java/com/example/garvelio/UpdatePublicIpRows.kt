/*
 * Writes public IP lookup results into five info rows.
 */
package com.example.garvelio

import android.widget.LinearLayout

fun updatePublicIpRows(
    activity: WebViewActivity,
    ipRow: LinearLayout,
    ip: String,
    operatorRow: LinearLayout,
    isp: String,
    countryRow: LinearLayout,
    flag: String,
    country: String,
    cityRow: LinearLayout,
    city: String,
    regionRow: LinearLayout,
    region: String
) {
    activity.setInfoRowValue(ipRow, ip)
    activity.setInfoRowValue(operatorRow, isp)
    // A non-empty flag goes before the country name, separated by a space.
    activity.setInfoRowValue(countryRow, if (flag.isNotEmpty()) "$flag $country" else country)
    // An empty city or region shows a fixed placeholder instead.
    activity.setInfoRowValue(cityRow, city.ifEmpty { "Неизвестно" })
    activity.setInfoRowValue(regionRow, region.ifEmpty { "Неизвестно" })
}
