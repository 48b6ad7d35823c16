/*
 * Shows a finished subscription update in the activity by stamping the given time, then passing
 * the subscription data on for display.
 */
package com.example.garvelio

import android.widget.Toast

fun applySubscriptionUpdate(
    activity: WebViewActivity,
    dateStr: String,
    userInfo: String?,
    announce: String?,
    profileTitle: String,
    links: List<String>,
    isFullRefresh: Boolean
) {
    activity.lastUpdateText.text = "Обновлено: $dateStr"
    activity.applySubscriptionToUI(userInfo, announce, profileTitle, links)
    // Background refreshes update quietly, and only full refreshes show a toast.
    if (isFullRefresh) {
        Toast.makeText(activity, "ВАША ПОДПИСКА ОБНОВЛЕНА!♻️", Toast.LENGTH_SHORT).show()
    }
}
