package com.example.garvelio

import android.app.Application
import androidx.work.Configuration

/**
 * Gives WorkManager its configuration on first use, for SubscriptionSyncWorker.schedule; the
 * library's own startup provider is not merged into this manifest.
 */
class SlkApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
