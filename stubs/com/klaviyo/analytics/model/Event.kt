// Stand-in for Klaviyo's SDK models (see com.klaviyo.analytics.Klaviyo): an event, its metric and keys,
// and the profile keys.
package com.klaviyo.analytics.model

import java.io.Serializable

open class EventMetric(val name: String) {
  class CUSTOM(name: String) : EventMetric(name)
}

open class EventKey(val name: String) {
  class CUSTOM(name: String) : EventKey(name)
}

open class ProfileKey(val name: String) {
  object FIRST_NAME : ProfileKey("first_name")
  object LAST_NAME : ProfileKey("last_name")
}

class Event(val metric: EventMetric, val properties: Map<out EventKey, Serializable>?)
