package com.jalvevia.misspompadourklaviyo

import android.app.Activity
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
import unnamed.JalveViaKlaviyoBroadcastQueue

/** Does the host's part: Expo's module loading and the JavaScript side, on a new app each test. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
  val app = RuntimeEnvironment.getApplication()
  val jsEvents = mutableListOf<Pair<String, Bundle?>>()

  @Before
  fun forgetEarlierApps() {
    for ((type, field) in listOf(JalveViaKlaviyoBroadcastQueue::class.java to "instance", LocalBroadcastManager::class.java to "mInstance")) {
      type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
    }
    Klaviyo.apply { apiKey = null; pushToken = null; resetProfile(); events.clear(); resumedActivity = null }
  }

  fun load(module: Module, withActivity: Boolean = true): ModuleDefinitionData {
    if (withActivity) module.appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    module.appContext.onEvent = { name, body -> jsEvents += name to body }
    return module.definition()
  }

  fun ModuleDefinitionData.call(name: String, vararg args: Any?) = functions.getValue(name)(args.toList())

  fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
