package com.example.garvelio

import android.app.Application
import androidx.work.Configuration

/**
 * Sets Firebase up once at the start (the boot receiver, the tile and the worker read the database
 * without opening a screen), and gives WorkManager its configuration on first use, for
 * SubscriptionSyncWorker.schedule; the library's own startup provider is not merged into this manifest.
 */
class SlkApplication : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        FirebaseSecurityManager.init(this)
    }

    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()
}
