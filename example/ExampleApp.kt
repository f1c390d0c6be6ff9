// The example app: does the host's part, Expo's and Android's, under Robolectric and no more, then plays the
// input file's lines. Start it with: mvn -q test -Dtest=ExampleApp -Dinput=example/session.txt
package com.jalvevia.misspompadourklaviyo

import android.app.Activity
import android.app.ActivityManager.RunningAppProcessInfo
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.os.Process
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.klaviyo.analytics.Klaviyo
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess

/**
 * Each line runs against one app that lives for the whole run, so state from earlier lines carries
 * into later ones: metadata, stored values, loaded modules and Klaviyo's fields.
 */
class ExampleApp : HostTest() {
  private val gson = Gson()

  @Test
  fun run() {
    val metaData = Bundle()
    // Filled by a start line and keyed by each definition's name; a call before start fails in
    // getValue with NoSuchElementException.
    val modules = mutableMapOf<String, ModuleDefinitionData>()
    val activityListeners = JalveViaKlaviyoPackage().createReactActivityLifecycleListeners(app)
    val service by lazy { Robolectric.buildService(JalveViaKlaviyoFirebaseMessagingService::class.java).create().get() }
    val tray = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    var shown = 0
    for (line in File(System.getProperty("input")).readLines().filter { it.isNotBlank() && !it.startsWith("#") }) {
      println("> $line")
      // The limit keeps the last word whole even when it has spaces: push foreground m-1 {JSON}
      // splits into 4 parts with the JSON map intact, and call M.f [1, 2] splits into 3 with the
      // argument array intact.
      val words = line.split(" ", limit = if (line.startsWith("push")) 4 else 3)
      when (words[0]) {
        "meta" -> metaData.putString(words[1], words[2])
        "mmkv" -> app.getSharedPreferences("mmkv.default", 0).edit().putString(words[1], words[2]).commit()
        "start" -> {
          // Application listeners run first, with the metadata collected so far; then a resumed
          // activity is made, the activity listeners see its creation and each module is loaded
          // with it.
          startApp(metaData)
          val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
          activityListeners.forEach { it.onCreate(activity, null) }
          val config = gson.fromJson(File("expo-module.config.json").readText(), JsonObject::class.java)
          // expo-module.config.json is read from the working directory; each name under
          // android.modules must be a class with a no-argument constructor that extends Module, or
          // this throws.
          for (name in config["android"].asJsonObject["modules"].asJsonArray) {
            val module = Class.forName(name.asString).getDeclaredConstructor().newInstance() as Module
            load(module, activity).let { modules[it.name] = it }
          }
        }
        "call" -> {
          val (module, function) = words[1].split(".")
          // A missing third word means no arguments; Gson reads JSON numbers as Double, so 2
          // arrives as 2.0.
          val args = gson.fromJson(words.getOrElse(2) { "[]" }, List::class.java)
          println("  returns " + modules.getValue(module).functions.getValue(function)(args))
        }
        "observe" -> modules.values.forEach { if (words[1] == "start") it.onStartObserving() else it.onStopObserving() }
        "token" -> service.onNewToken(words[1])
        "push" -> {
          setImportance(if (words[1] == "foreground") RunningAppProcessInfo.IMPORTANCE_FOREGROUND else RunningAppProcessInfo.IMPORTANCE_BACKGROUND)
          @Suppress("UNCHECKED_CAST")
          service.onMessageReceived(RemoteMessage(words[2], gson.fromJson(words[3], MutableMap::class.java) as MutableMap<String, String?>))
        }
        "tap" -> {
          val intent = shadowOf(tray.allNotifications.last().contentIntent).savedIntent
          activityListeners.forEach { println("  onNewIntent handled: " + it.onNewIntent(intent)) }
        }
        else -> println("  unknown line")
      }
      // Runs what the line posted to the main looper, such as token callbacks and queued
      // broadcasts, so its results print under this line.
      idle()
      jsEvents.forEach { (name, body) -> println("  JS $name " + gson.toJson(body?.keySet()?.associateWith { body.get(it) })) }
      jsEvents.clear()
      tray.allNotifications.drop(shown).forEach {
        println("  tray: " + it.extras.getString(Notification.EXTRA_TITLE) + " / " + it.extras.getString(Notification.EXTRA_TEXT))
      }
      shown = tray.allNotifications.size
      val events = Klaviyo.events.map { it.metric.name + (it.properties?.mapKeys { p -> p.key.name } ?: "") }
      println("  Klaviyo: key=${Klaviyo.apiKey} pushToken=${Klaviyo.pushToken} email=${Klaviyo.email} externalId=${Klaviyo.externalId} " +
        "attributes=${Klaviyo.profileAttributes.mapKeys { it.key.name }} events=$events")
      // Robolectric only records a kill of the app's own process, so the loop goes on.
      if (ShadowProcess.wasKilled(Process.myPid())) println("  the app's process was killed")
    }
  }
}
