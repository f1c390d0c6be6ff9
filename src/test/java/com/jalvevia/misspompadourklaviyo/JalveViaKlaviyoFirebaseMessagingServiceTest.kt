/*
 * Drives the messaging service with hand-made RemoteMessages and checks where each push ends up.
 * In the foreground it reaches JavaScript as onPushNotificationReceived and nothing is shown. In
 * the background it is shown in the tray, and tapping it sends the data back through the activity
 * listener. Pushes without the _k key are labelled mce and marked so that the tap still counts as
 * a Klaviyo intent.
 */
package com.jalvevia.misspompadourklaviyo

import android.app.Activity
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class JalveViaKlaviyoFirebaseMessagingServiceTest : HostTest() {
  private val service by lazy { Robolectric.buildService(JalveViaKlaviyoFirebaseMessagingService::class.java).create().get() }
  private val js by lazy { load(JalveViaKlaviyoModule()) }
  private val klaviyoPush = mapOf("_k" to "1", "title" to "Sale", "body" to "Today", "image_url" to "http://127.0.0.1:1/sale.png")

  /**
   * Fails unless exactly one event was sent and it is onPushNotificationReceived; it removes
   * nothing, so it can be called twice.
   */
  private fun jsMessage() = jsEvents.single().also { assertEquals("onPushNotificationReceived", it.first) }.second!!

  private fun receiveInBackground(data: Map<String, String>): RemoteMessage {
    setImportance(RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
    // The data map is mutable because the service adds entries to it, as the last test checks.
    return RemoteMessage("m-2", data.toMutableMap<String, String?>()).also { service.onMessageReceived(it) }
  }

  private fun shownNotifications() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

  @Test
  fun aNewTokenReachesJavaScript() {
    // Observing is started so the token's broadcast reaches jsEvents at idle.
    js.onStartObserving()
    service.onNewToken("fcm-new")
    idle()
    assertEquals("fcm-new", jsEvents.single().second!!.getString("deviceToken"))
  }

  @Test
  fun aPushInTheForegroundReachesJavaScript() {
    js.onStartObserving()
    service.onMessageReceived(RemoteMessage("m-1", klaviyoPush.toMutableMap()))
    idle()
    val message = jsMessage()
    assertEquals(listOf("m-1", "Sale", "Today", "http://127.0.0.1:1/sale.png", "klaviyo"),
      listOf("messageId", "title", "body", "imageUrl", "origin").map { message.getString(it) })
    assertTrue(shownNotifications().isEmpty())
  }

  @Test
  fun aForegroundPushFromAnotherSenderIsMce() {
    js.onStartObserving()
    service.onMessageReceived(RemoteMessage("m-1", mutableMapOf("title" to "Hi")))
    idle()
    assertEquals("mce", jsMessage().getString("origin"))
    assertNull(jsMessage().getString("imageUrl"))
  }

  @Test
  fun aPushInTheBackgroundIsShownAndTappingItOpensIt() {
    receiveInBackground(klaviyoPush)
    val notification = shownNotifications().single()
    assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Today", notification.extras.getString(Notification.EXTRA_TEXT))

    js.onStartObserving()
    val listener = JalveViaKlaviyoPackage().createReactActivityLifecycleListeners(app).single()
    listener.onCreate(Robolectric.buildActivity(Activity::class.java).get(), null)
    assertTrue(listener.onNewIntent(shadowOf(notification.contentIntent).savedIntent))
    idle()
    // m-2 can only have come through the tapped intent's extras, so the service put the message id
    // into the data it displayed.
    assertEquals(listOf("m-2", "Sale", "klaviyo"), listOf("messageId", "title", "origin").map { jsMessage().getString(it) })
  }

  @Test
  fun aBackgroundPushFromAnotherSenderIsMarkedForKlaviyo() {
    val message = receiveInBackground(mapOf("title" to "Hi"))
    // Besides marking the push with _k, the service copies the message id into message_id and
    // labels the push mce, so the tap is handled as a Klaviyo intent.
    assertEquals(mapOf("title" to "Hi", "_k" to "true", "message_id" to "m-2", "origin" to "mce"), message.data)
    assertEquals("true", shadowOf(shownNotifications().single().contentIntent).savedIntent.getStringExtra("com.klaviyo._k"))
  }
}
