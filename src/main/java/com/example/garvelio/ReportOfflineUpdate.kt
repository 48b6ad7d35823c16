/*
 * Logs a failed subscription update, and shows a toast only for full refreshes so background
 * failures stay silent.
 */
package com.example.garvelio

import android.util.Log
import android.widget.Toast

fun reportOfflineUpdate(activity: WebViewActivity, e: Exception, isFullRefresh: Boolean) {
    Log.e("SLK_SUB", "Update error (Offline): ${e.message}")
    if (isFullRefresh) {
        Toast.makeText(activity, "Ошибка обновления (Нет сети)", Toast.LENGTH_SHORT).show()
    }
}
