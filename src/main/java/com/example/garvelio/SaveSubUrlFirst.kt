/*
 * Stores a new subscription URL in the activity and saves it to preferences asynchronously.
 */
package com.example.garvelio

import android.content.SharedPreferences

fun saveSubUrlFirst(activity: WebViewActivity, newUrl: String, prefs: SharedPreferences) {
    activity.subUrl = newUrl
    prefs.edit().putString(activity.keySubUrl, newUrl).apply()
}
