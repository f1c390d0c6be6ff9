// Stand-in for Klaviyo's Android SDK, a marketing service's client that no registry here serves. It keeps
// what it is given in memory, where a check can read it, and sends nothing anywhere.
package com.klaviyo.analytics

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.klaviyo.analytics.model.Event
import com.klaviyo.analytics.model.EventKey
import com.klaviyo.analytics.model.EventMetric
import com.klaviyo.analytics.model.ProfileKey
import java.io.Serializable

object Klaviyo {
  var apiKey: String? = null
  @JvmField var pushToken: String? = null
  @JvmField var email: String? = null
  @JvmField var externalId: String? = null
  val profileAttributes = mutableMapOf<ProfileKey, Serializable>()
  val events = mutableListOf<Event>()
  /** The app's activity in the foreground, as the lifecycle callbacks tell it. */
  var resumedActivity: Activity? = null

  val lifecycleCallbacks = object : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) { resumedActivity = activity }
    override fun onActivityPaused(activity: Activity) { resumedActivity = null }
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
  }

  /**
   * Only keeps the key and ignores the context, while Klaviyo's SDK uses the context to set itself
   * up.
   */
  fun initialize(apiKey: String, context: Context) { this.apiKey = apiKey }

  fun setPushToken(pushToken: String) { this.pushToken = pushToken }

  fun setEmail(email: String) = apply { this.email = email }

  fun setExternalId(externalId: String) = apply { this.externalId = externalId }

  fun setProfileAttribute(key: ProfileKey, value: Serializable) = apply { profileAttributes[key] = value }

  fun resetProfile() {
    email = null
    externalId = null
    profileAttributes.clear()
  }

  fun createEvent(event: Event) { events += event }

  fun isKlaviyoIntent(intent: Intent) = intent.hasExtra("com.klaviyo._k")

  /** An opened push is tracked as an event carrying the push's extras. */
  fun handlePush(intent: Intent) {
    val extras = intent.extras ?: Bundle()
    createEvent(Event(EventMetric.CUSTOM("\$opened_push"), extras.keySet().associate { EventKey.CUSTOM(it) to extras.getString(it).orEmpty() }))
  }
}
