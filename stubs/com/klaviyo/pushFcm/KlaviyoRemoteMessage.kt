// Stand-in for Klaviyo's FCM helpers (see com.klaviyo.analytics.Klaviyo): a push's title, body and
// picture address, read from its data.
package com.klaviyo.pushFcm

import com.google.firebase.messaging.RemoteMessage

object KlaviyoRemoteMessage {
  fun getTitle(message: RemoteMessage) = message.data["title"]

  fun getBody(message: RemoteMessage) = message.data["body"]

  fun getImageUrl(message: RemoteMessage) = message.data["image_url"]
}
