// Stand-in for Expo's package and lifecycle interfaces (expo-modules-core), the host program: Expo asks
// each Package for its listeners and calls them as the app and its React activity run.
package expo.modules.core.interfaces

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}
}

interface ReactActivityLifecycleListener {
  fun onCreate(activity: Activity, savedInstanceState: Bundle?) {}

  /** True when the listener handled the intent. */
  fun onNewIntent(intent: Intent): Boolean = false
}

interface Package {
  fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> = emptyList()
  fun createReactActivityLifecycleListeners(activityContext: Context): List<ReactActivityLifecycleListener> = emptyList()
}
