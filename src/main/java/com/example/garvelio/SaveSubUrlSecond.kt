/*
 * Does the same as saveSubUrlFirst: it sets the activity's URL, then saves it to preferences
 * asynchronously.
 */
package com.example.garvelio

import android.content.SharedPreferences

fun saveSubUrlSecond(activity: WebViewActivity, newUrl: String, prefs: SharedPreferences) {
    activity.subUrl = newUrl
    prefs.edit().putString(activity.keySubUrl, newUrl).apply()
}
