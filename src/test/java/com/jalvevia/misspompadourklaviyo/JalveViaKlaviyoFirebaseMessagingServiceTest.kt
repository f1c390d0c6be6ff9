package com.jalvevia.misspompadourklaviyo

import android.app.Activity
import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class JalveViaKlaviyoFirebaseMessagingServiceTest : HostTest() {
  private val service by lazy { Robolectric.buildService(JalveViaKlaviyoFirebaseMessagingService::class.java).create().get() }
  private val js by lazy { load(JalveViaKlaviyoModule()) }
  private val klaviyoPush = mapOf("_k" to "1", "title" to "Sale", "body" to "Today", "image_url" to "http://127.0.0.1:1/sale.png")

  private fun jsMessage() = jsEvents.single().also { assertEquals("onPushNotificationReceived", it.first) }.second!!

  private fun receiveInBackground(data: Map<String, String>): RemoteMessage {
    val launcher = ComponentName(app, Activity::class.java)
    shadowOf(app.packageManager).addActivityIfNotPresent(launcher)
    shadowOf(app.packageManager).addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    val background = RunningAppProcessInfo(app.packageName, 0, null).apply { importance = RunningAppProcessInfo.IMPORTANCE_BACKGROUND }
    shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).setProcesses(listOf(background))
    return RemoteMessage("m-2", data.toMutableMap<String, String?>()).also { service.onMessageReceived(it) }
  }

  private fun shownNotification() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.single()

  @Test
  fun aNewTokenReachesJavaScript() {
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
    assertTrue(shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications.isEmpty())
  }

  @Test
  fun aForegroundPushFromAnotherSenderIsMce() {
    js.onStartObserving()
    service.onMessageReceived(RemoteMessage("m-1", mutableMapOf("title" to "Hi")))
    idle()
    assertEquals("mce", jsMessage().getString("origin"))
  }

  @Test
  fun aPushInTheBackgroundIsShownAndTappingItOpensIt() {
    receiveInBackground(klaviyoPush)
    val notification = shownNotification()
    assertEquals("Sale", notification.extras.getString(Notification.EXTRA_TITLE))
    assertEquals("Today", notification.extras.getString(Notification.EXTRA_TEXT))

    js.onStartObserving()
    val listener = JalveViaKlaviyoPackage().createReactActivityLifecycleListeners(app).single()
    listener.onCreate(Robolectric.buildActivity(Activity::class.java).get(), null)
    assertTrue(listener.onNewIntent(shadowOf(notification.contentIntent).savedIntent))
    idle()
    assertEquals(listOf("m-2", "Sale", "klaviyo"), listOf("messageId", "title", "origin").map { jsMessage().getString(it) })
  }

  @Test
  fun aBackgroundPushFromAnotherSenderIsMarkedForKlaviyo() {
    val message = receiveInBackground(mapOf("title" to "Hi"))
    assertEquals(mapOf("title" to "Hi", "_k" to "true", "message_id" to "m-2", "origin" to "mce"), message.data)
    assertEquals("true", shadowOf(shownNotification().contentIntent).savedIntent.getStringExtra("com.klaviyo._k"))
  }
}
