/*
 * Shows a short toast telling the user that an update check is running.
 */
package com.example.garvelio

import android.widget.Toast

fun showUpdateCheckToast(activity: WebViewActivity) {
    Toast.makeText(activity, "Проверка обновлений в SLK...", Toast.LENGTH_SHORT).show()
}
