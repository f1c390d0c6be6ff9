/*
 * Calls the Klaviyo module's functions the way JavaScript would, then checks the stub Klaviyo's
 * fields and the events sent back. Events travel through JalveViaKlaviyoBroadcastQueue. A
 * broadcast sent before observing starts is held and delivered once it starts, none arrive after
 * it stops, and an intent with no action stays in the queue.
 */
package com.jalvevia.misspompadourklaviyo

import android.content.Intent
import androidx.core.os.bundleOf
import com.klaviyo.analytics.Klaviyo
import com.klaviyo.analytics.model.ProfileKey
import java.util.Queue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class JalveViaKlaviyoModuleTest : HostTest() {
  private val js by lazy { load(JalveViaKlaviyoModule()) }

  @Test
  fun initializeSetsTheKeyAndSendsTheTokenToJavaScript() {
    js.onStartObserving()
    js.call("initialize", "pk_live")
    idle()
    assertEquals("pk_live", Klaviyo.apiKey)
    // The token reaches JavaScript only after idle, since the token task posts its result to the
    // main looper.
    assertEquals("onPushNotificationTokenChanged", jsEvents.single().first)
    assertNotNull(jsEvents.single().second!!.getString("deviceToken"))
  }

  @Test
  fun initializeWithoutAnActivityDoesNothing() {
    // Without a current activity, initialize sets no key and sends no token.
    val js = load(JalveViaKlaviyoModule(), activity = null)
    js.onStartObserving()
    js.call("initialize", "pk_live")
    idle()
    assertNull(Klaviyo.apiKey)
    assertTrue(jsEvents.isEmpty())
  }

  @Test
  fun setPushTokenAndRequestPushPermission() {
    js.call("setPushToken", "fcm-1")
    assertEquals("fcm-1", Klaviyo.pushToken)
    assertEquals(true, js.call("requestPushPermission"))
  }

  @Test
  fun setProfileKeepsValuesForNullsThenResetProfile() {
    js.call("setProfile", "ann@example.com", "Ann", "Lee", "ext-1")
    // Null arguments leave the earlier values in place; only the email changes to bob.
    js.call("setProfile", "bob@example.com", null, null, null)
    assertEquals("bob@example.com", Klaviyo.email)
    assertEquals("ext-1", Klaviyo.externalId)
    assertEquals(mapOf(ProfileKey.FIRST_NAME to "Ann", ProfileKey.LAST_NAME to "Lee"), Klaviyo.profileAttributes)

    js.call("resetProfile")
    assertNull(Klaviyo.email)
    assertNull(Klaviyo.externalId)
    assertTrue(Klaviyo.profileAttributes.isEmpty())
  }

  @Test
  fun createEventWithAndWithoutProperties() {
    js.call("createEvent", "Viewed Product", """{"sku":"A1","count":2}""")
    js.call("createEvent", "Opened App", null)
    val (viewed, opened) = Klaviyo.events
    assertEquals("Viewed Product", viewed.metric.name)
    // Properties come as a JSON string; Gson reads the number 2 as the Double 2.0.
    assertEquals(mapOf("sku" to "A1", "count" to 2.0), viewed.properties!!.mapKeys { it.key.name })
    assertEquals("Opened App", opened.metric.name)
    assertNull(opened.properties)
  }

  @Test
  fun broadcastsWaitUntilJavaScriptObservesAndStopWithIt() {
    js.call("addListener", "onPushNotificationReceived")
    // removeListeners takes a JavaScript number, which arrives as the Double 1.0; neither call
    // starts delivery.
    js.call("removeListeners", 1.0)
    val queue = JalveViaKlaviyoBroadcastQueue.getInstance(app)
    val received = Intent(PUSH_NOTIFICATION_RECEIVED_EVENT_NAME).putExtra("message", bundleOf("title" to "Hi"))
    queue.sendBroadcast(received)
    idle()
    // Nothing arrives before observing starts; the broadcast waits in the queue.
    assertTrue(jsEvents.isEmpty())

    js.onStartObserving()
    idle()
    assertEquals("onPushNotificationReceived", jsEvents.single().first)
    assertEquals("Hi", jsEvents.single().second!!.getString("title"))

    js.onStopObserving()
    queue.sendBroadcast(received)
    idle()
    // After stopping, the second broadcast does not reach JavaScript, so the count stays at one.
    assertEquals(1, jsEvents.size)
  }

  @Test
  fun anIntentWithNoActionStaysQueued() {
    js.onStartObserving()
    val queue = JalveViaKlaviyoBroadcastQueue.getInstance(app)
    queue.sendBroadcast(Intent())
    idle()
    assertTrue(jsEvents.isEmpty())
    // The held intent is read from the queue's private field by reflection.
    val held = JalveViaKlaviyoBroadcastQueue::class.java.getDeclaredField("intentQueue").apply { isAccessible = true }
    assertEquals(1, (held.get(queue) as Queue<*>).size)
  }
}
