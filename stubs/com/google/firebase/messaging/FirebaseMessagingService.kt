// Stand-in for Firebase Messaging's service: Android starts it when Google's push service, which can't be
// reached here, hands the app a new token or a message.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

open class FirebaseMessagingService : Service() {
  open fun onNewToken(token: String) {}

  open fun onMessageReceived(message: RemoteMessage) {}

  override fun onBind(intent: Intent?): IBinder? = null
}
