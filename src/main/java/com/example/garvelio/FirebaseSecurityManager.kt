/*
 * Sets up Firebase in a fixed order: first the default app, then App Check with the Play Integrity
 * provider, then an anonymous sign-in when no user is signed in yet. Every failure is only logged,
 * so callers cannot tell whether setup succeeded.
 */
package com.example.garvelio

import android.content.Context
import android.util.Log

import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.FirebaseAppCheck
import com.google.firebase.appcheck.playintegrity.PlayIntegrityAppCheckProviderFactory
import com.google.firebase.auth.FirebaseAuth

object FirebaseSecurityManager {
    private const val TAG = "FirebaseSecurity"

    fun init(context: Context) {
        try {
            // 1. Initialize Firebase
            FirebaseApp.initializeApp(context)

            // 2. Initialize App Check
            val firebaseAppCheck = FirebaseAppCheck.getInstance()
            firebaseAppCheck.installAppCheckProviderFactory(
                PlayIntegrityAppCheckProviderFactory.getInstance()
            )
            Log.d(TAG, "App Check initialized")

            // 3. Anonymous Auth
            val auth = FirebaseAuth.getInstance()
            if (auth.currentUser == null) {
                // Sign-in runs asynchronously, so init returns before the result arrives. The
                // outcome only reaches the log listeners.
                auth.signInAnonymously()
                    .addOnSuccessListener { result ->
                        Log.d(TAG, "Anonymous Auth: SUCCESS. ID: ${result.user?.uid}")
                    }
                    .addOnFailureListener { e ->
                        Log.e(TAG, "Anonymous Auth: FAILED", e)
                    }
            } else {
                Log.d(TAG, "Already authorized as: ${auth.currentUser?.uid}")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Security Init Error", e)
        }
    }
}
