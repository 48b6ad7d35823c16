/*
 * Refreshes a cached subscription URL in the background on a periodic schedule. The schedule call
 * enqueues one unique 12-hour job that runs only with a network connection. WorkManager then runs
 * doWork, which reads the saved email from "slk_prefs", asks SubscriptionManager for a fresh URL
 * and stores it under "cached_sub_url" in the same preferences file that VpnTileService reads.
 */
package com.example.garvelio

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SubscriptionSyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val prefs = applicationContext.getSharedPreferences("slk_prefs", Context.MODE_PRIVATE)
            val email = prefs.getString("saved_email", "") ?: ""

            // With no saved email, no request is made and the job still reports success.
            if (email.isNotEmpty()) {
                // Пытаемся обновить ссылку, третий аргумент = false
                val freshUrl = SubscriptionManager.fetchSubscriptionUrl(applicationContext, email, false)

                // A null or empty result leaves the previously cached URL in place instead of
                // overwriting it.
                if (!freshUrl.isNullOrEmpty()) {
                    prefs.edit().putString("cached_sub_url", freshUrl).apply()
                }
            }
            Result.success()
        } catch (e: Exception) {
            // Any Exception, including one from the fetch, hands the job back to WorkManager to
            // run again after its backoff.
            Result.retry() // При ошибке попробуем позже еще раз
        }
    }

    companion object {
        fun schedule(context: Context) {
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            // Запускаем каждые 12 часов
            val workRequest = PeriodicWorkRequestBuilder<SubscriptionSyncWorker>(12, TimeUnit.HOURS)
                .setConstraints(constraints)
                .build()

            // Because the work name is unique, calling schedule again keeps the existing 12-hour
            // cycle rather than restarting it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                "SubscriptionSyncWork",
                ExistingPeriodicWorkPolicy.KEEP, // KEEP означает: если уже запущен, новый не создавать
                workRequest
            )
        }
    }
}
