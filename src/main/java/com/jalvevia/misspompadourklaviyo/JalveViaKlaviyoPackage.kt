/*
 * Hands Expo's package loader one application lifecycle listener and one React activity lifecycle
 * listener, each in a single-item list and preceded by a debug log line.
 */
package com.jalvevia.misspompadourklaviyo

import android.content.Context
import android.util.Log
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class JalveViaKlaviyoPackage : Package {
    override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> {
        // Create and register a new instance of JalveViaKlaviyoApplicationLifecycleListener
        Log.d(LOG_KEY, "Registering lifecycle listeners....")

        // Each call builds a new listener, so calls share no instance here.
        return listOf(
            JalveViaKlaviyoApplicationLifecycleListener()
        )
    }
    /**
     * activityContext is ignored; the listener is built without it.
     */
    override fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> {
        Log.d(LOG_KEY, "Registering activity lifecycle listeners....")
        return listOf(
            JalveViaKlaviyoActivityLifecycleListener()
        )
    }
}
