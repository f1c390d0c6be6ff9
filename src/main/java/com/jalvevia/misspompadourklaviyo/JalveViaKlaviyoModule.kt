/*
 * Exposes Klaviyo profile, event and push-token calls to JavaScript as an Expo module, and passes
 * push activity back to JavaScript as events. `initialize` starts the Klaviyo SDK with the current
 * activity's application context. It then fetches the Firebase token and posts it as a broadcast
 * on `JalveViaKlaviyoBroadcastQueue`. Two receivers are registered on that queue while JavaScript
 * is observing and removed when it stops. They turn those broadcasts into
 * `onPushNotificationTokenChanged` and `onPushNotificationReceived` events.
 */
package com.jalvevia.misspompadourklaviyo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.Gson
import com.klaviyo.analytics.Klaviyo
import com.klaviyo.analytics.model.Event
import com.klaviyo.analytics.model.EventKey
import com.klaviyo.analytics.model.EventMetric
import com.klaviyo.analytics.model.ProfileKey
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.Serializable

class JalveViaKlaviyoModule : Module() {
  // The definition consists of components that describe the module's functionality and behavior.
  override fun definition() = ModuleDefinition {
    // Sets the name of the module that JavaScript code will use to refer to the module.
    Name("JalveViaKlaviyo")

    // Accepts `addListener("eventName")` calls; nothing is registered here
    Function("addListener") { eventName: String -> {} }
    // Accepts `removeListeners(count)` calls; nothing is removed here
    Function("removeListeners") { count: Int -> {} }

    // With no current activity, this does nothing: neither the SDK start nor the token fetch runs.
    Function("initialize") { publicKey: String ->
      appContext.currentActivity?.let { activity ->
        Log.d(LOG_KEY, "initialize ${publicKey}....")
        Klaviyo.initialize(publicKey, activity.applicationContext)

        // The token is sent as a broadcast rather than emitted directly, so it reaches JavaScript
        // through the same receiver as any other token-changed broadcast.
        FirebaseMessaging.getInstance().token.addOnSuccessListener { deviceToken ->
          val queue = JalveViaKlaviyoBroadcastQueue.getInstance(activity.applicationContext)
          val intent = Intent(PUSH_NOTIFICATION_TOKEN_CHANGED_EVENT_NAME)
          intent.putExtra("deviceToken", deviceToken)
          queue.sendBroadcast(intent)
        }
      }
    }

    Function("setPushToken") { deviceToken: String ->
      Log.d(LOG_KEY, "Set push token ${deviceToken}....")
      Klaviyo.setPushToken(deviceToken)
    }

    // Always returns true on Android.
    AsyncFunction("requestPushPermission") {
      true
    }

    // `setEmail` returns the profile that the optional fields are added to, and each null field is
    // skipped rather than cleared.
    Function("setProfile") { email: String, firstName: String?, lastName: String?, externalId: String? ->
      Log.d(LOG_KEY, "profile: ${email}....")
      val profile = Klaviyo.setEmail(email)
      if (externalId != null) {
        profile.setExternalId(externalId)
      }
      if (firstName != null) {
        profile.setProfileAttribute(ProfileKey.FIRST_NAME, firstName)
      }
      if (lastName != null) {
        profile.setProfileAttribute(ProfileKey.LAST_NAME, lastName)
      } else {
        null
      }
    }

    Function("resetProfile") { ->
      Log.d(LOG_KEY, "resetProfile....")
      Klaviyo.resetProfile()
    }

    Function("createEvent") { name: String, properties: String? ->
      Log.d(LOG_KEY, "create ${name}.... ${properties}")
      // A null properties string creates the event with no property map at all.
      val mappedProperties = if (properties != null) {
        // Gson parses JSON numbers in a Map as Double, so {"count": 2} is sent as 2.0. Each key
        // must be a string, and each value other than null, which is left out, must be Serializable.
        Gson().fromJson(properties, Map::class.java).filterValues { it != null }.map { p ->
          Pair(
            EventKey.CUSTOM(p.key as String),
            p.value as Serializable
          )
        }
          .toMap()
      } else {
        null
      }
      return@Function Klaviyo.createEvent(Event(EventMetric.CUSTOM(name), mappedProperties))
    }

    // Events

    val pushNotificationTokenChangedReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        // If the intent or its extra is missing, the event still fires, with a null `deviceToken`.
        val deviceToken = intent?.getStringExtra("deviceToken")
        sendEvent("onPushNotificationTokenChanged", bundleOf("deviceToken" to deviceToken))
      }
    }

    val pushNotificationReceivedReceiver = object : BroadcastReceiver() {
      override fun onReceive(context: Context?, intent: Intent?) {
        // A broadcast without a `Bundle` under "message" is dropped, and no event is sent.
        val message = intent?.getParcelableExtra<Bundle>("message")
        if (message != null) {
          sendEvent("onPushNotificationReceived", message)
        }
      }
    }

    OnStartObserving {
      // If no activity is current when observing starts, neither receiver is registered, so
      // JavaScript gets no push events.
      appContext.currentActivity?.applicationContext?.let { applicationContext ->
        val queue = JalveViaKlaviyoBroadcastQueue.getInstance(applicationContext)
        queue.registerReceiver(pushNotificationTokenChangedReceiver, IntentFilter(PUSH_NOTIFICATION_TOKEN_CHANGED_EVENT_NAME))
        queue.registerReceiver(pushNotificationReceivedReceiver, IntentFilter(PUSH_NOTIFICATION_RECEIVED_EVENT_NAME))
      }
    }

    OnStopObserving {
      // This uses the React context instead of the current activity, so removing the receivers
      // does not depend on an activity being in front.
      appContext.reactContext?.applicationContext?.let { applicationContext ->
        val queue = JalveViaKlaviyoBroadcastQueue.getInstance(applicationContext)
        queue.unregisterReceiver(pushNotificationTokenChangedReceiver)
        queue.unregisterReceiver(pushNotificationReceivedReceiver)
      }
    }

    // These names must match the ones the receivers pass to `sendEvent`.
    Events("onPushNotificationTokenChanged", "onPushNotificationReceived")
  }
}

const val LOG_KEY = "JalveViaKlaviyo"
/**
 * The token broadcast in `initialize` and the receiver filter in `OnStartObserving` share this
 * action, so the two must stay identical.
 */
const val PUSH_NOTIFICATION_TOKEN_CHANGED_EVENT_NAME = "com.jalvevia.misspompadourklaviyo.PUSH_NOTIFICATION_TOKEN_CHANGED"
const val PUSH_NOTIFICATION_RECEIVED_EVENT_NAME = "com.jalvevia.misspompadourklaviyo.PUSH_NOTIFICATION_RECEIVED"
