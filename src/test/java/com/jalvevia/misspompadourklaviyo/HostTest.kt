/*
 * Base for these tests and the example app, with a Robolectric application standing in for the
 * device. installApp clears shared state before each test, startApp plays the app's launch, and
 * load ties a module to the app, an activity and jsEvents. Work posted to the main looper runs
 * only at idle, so callers idle before checking what a step caused.
 */
package com.jalvevia.misspompadourklaviyo

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.klaviyo.analytics.Klaviyo
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Does the host's part, Expo's and Android's, with the JavaScript side's events in jsEvents. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  val app = RuntimeEnvironment.getApplication()
  /**
   * JUnit makes a new instance for each test, so this starts empty every test; nothing here clears
   * it.
   */
  val jsEvents = mutableListOf<Pair<String, Bundle?>>()

  /** A new app each test, with its launch activity, and nothing kept from an earlier one. */
  @Before
  fun installApp() {
    val launcher = ComponentName(app, Activity::class.java)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    // Sets these static singletons back to null so that receivers or queued intents from an
    // earlier test are not reused; the names must match those classes' private fields.
    for ((type, field) in listOf(JalveViaKlaviyoBroadcastQueue::class.java to "instance", LocalBroadcastManager::class.java to "mInstance")) {
      type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    Klaviyo.apply { apiKey = null; pushToken = null; resetProfile(); events.clear(); resumedActivity = null }
  }

  /** The app starts with this manifest meta-data, and Expo hands it to the package's application listeners. */
  fun startApp(metaData: Bundle?) {
    // The listeners read this metadata from the application info; null stands for a manifest with
    // none.
    shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).applicationInfo!!.metaData = metaData
    JalveViaKlaviyoPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }
    idle()
  }

  /**
   * The default activity is created, started and resumed by setup(); pass null for a module with
   * no current activity.
   */
  fun load(module: Module, activity: Activity? = Robolectric.buildActivity(Activity::class.java).setup().get()): ModuleDefinitionData {
    module.appContext.reactContext = app
    module.appContext.currentActivity = activity
    module.appContext.onEvent = { name, body -> jsEvents += name to body }
    return module.definition()
  }

  fun ModuleDefinitionData.call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())

  fun setImportance(importance: Int) {
    val process = RunningAppProcessInfo(app.packageName, 0, null).also { it.importance = importance }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(process))
  }

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
