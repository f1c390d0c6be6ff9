/*
 * Checks the package's listeners. The application listener initializes Klaviyo from the manifest
 * key, or failing that from the key stored in mmkv.default. The activity listener hands Klaviyo
 * push intents to Klaviyo and to JavaScript.
 */
package com.jalvevia.misspompadourklaviyo

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.core.os.bundleOf
import com.klaviyo.analytics.Klaviyo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class JalveViaKlaviyoPackageTest : HostTest() {
  private val listener by lazy { JalveViaKlaviyoPackage().createReactActivityLifecycleListeners(app).single() }
  private val pushIntent = Intent()
    .putExtra("com.klaviyo._k", "true")
    .putExtra("com.klaviyo.origin", "klaviyo")
    .putExtra("com.klaviyo.title", "Sale")

  @Test
  fun appStartWithAManifestKey() {
    startApp(bundleOf("KLAVIYO_API_KEY" to "pk_manifest"))
    assertEquals("pk_manifest", Klaviyo.apiKey)
    // Only a manifest key also fetches a push token and registers the lifecycle callbacks that set
    // resumedActivity.
    assertNotNull(Klaviyo.pushToken)
    Robolectric.buildActivity(Activity::class.java).setup()
    assertNotNull(Klaviyo.resumedActivity)

    load(JalveViaKlaviyoModule()).onStartObserving()
    idle()
    assertEquals("onPushNotificationTokenChanged", jsEvents.single().first)
    // The token event sent at start waits until JavaScript observes, then carries the same token.
    assertEquals(Klaviyo.pushToken, jsEvents.single().second!!.getString("deviceToken"))
  }

  @Test
  fun appStartWithoutAManifestKeyUsesTheStoredKeyOrNothing() {
    startApp(Bundle())
    assertNull(Klaviyo.apiKey)

    app.getSharedPreferences("mmkv.default", 0).edit().putString("KLAVIYO_API_KEY", "pk_stored").commit()
    // Null metadata falls back to the stored key.
    startApp(null)
    assertEquals("pk_stored", Klaviyo.apiKey)
    assertNull(Klaviyo.pushToken)
    Robolectric.buildActivity(Activity::class.java).setup()
    assertNull(Klaviyo.resumedActivity)
  }

  @Test
  fun anOpenedKlaviyoPushIsHandledAndReachesJavaScript() {
    load(JalveViaKlaviyoModule()).onStartObserving()
    listener.onCreate(Robolectric.buildActivity(Activity::class.java).get(), null)
    assertTrue(listener.onNewIntent(pushIntent))
    idle()
    // A handled Klaviyo intent is tracked once as $opened_push and forwarded to JavaScript with
    // its title.
    assertEquals("\$opened_push", Klaviyo.events.single().metric.name)
    assertEquals("onPushNotificationReceived", jsEvents.single().first)
    assertEquals("Sale", jsEvents.single().second!!.getString("title"))
    assertFalse(listener.onNewIntent(Intent(Intent.ACTION_VIEW)))
  }

  @Test
  fun aKlaviyoIntentBeforeOnCreateOrFromAnotherOrigin() {
    load(JalveViaKlaviyoModule()).onStartObserving()
    // Before onCreate the intent is not reported as handled, yet Klaviyo still tracks it and
    // JavaScript gets nothing.
    assertFalse(listener.onNewIntent(pushIntent))
    idle()
    assertEquals(1, Klaviyo.events.size)
    assertTrue(jsEvents.isEmpty())

    listener.onCreate(Robolectric.buildActivity(Activity::class.java).get(), null)
    // An mce origin is handled and forwarded to JavaScript but not tracked again by Klaviyo.
    assertTrue(listener.onNewIntent(Intent(pushIntent).putExtra("com.klaviyo.origin", "mce")))
    idle()
    assertEquals(1, Klaviyo.events.size)
    assertEquals("mce", jsEvents.single().second!!.getString("origin"))
  }
}
