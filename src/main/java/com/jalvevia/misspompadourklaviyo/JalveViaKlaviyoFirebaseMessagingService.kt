/*
 * Receives Firebase push tokens and messages. Each new token is broadcast through the queue under
 * PUSH_NOTIFICATION_TOKEN_CHANGED_EVENT_NAME. Each message is labelled klaviyo or mce. While the
 * app's process is in the foreground, the message fields are broadcast under
 * PUSH_NOTIFICATION_RECEIVED_EVENT_NAME. Otherwise extra keys are written into the message data
 * and the message is shown as a system notification by JalveViaKlaviyoNotification.
 */
package com.jalvevia.misspompadourklaviyo

import android.app.ActivityManager
import android.content.Intent
import android.util.Log
import androidx.core.os.bundleOf
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.pushFcm.KlaviyoRemoteMessage

open class JalveViaKlaviyoFirebaseMessagingService : FirebaseMessagingService() {
    init {
        Log.d(LOG_KEY, "Creating JalveViaKlaviyoFirebaseMessagingService....");
    }

    override fun onNewToken(newToken: String) {
        Log.d(LOG_KEY, "Received new push token...." + newToken);
        super.onNewToken(newToken);

        val queue = JalveViaKlaviyoBroadcastQueue.getInstance(applicationContext)
        var intent = Intent(PUSH_NOTIFICATION_TOKEN_CHANGED_EVENT_NAME)
        intent.putExtra("deviceToken", newToken);
        queue.sendBroadcast(intent);
    }

    override fun onMessageReceived(message: RemoteMessage) {
        Log.d(LOG_KEY, "Received message...." + message.messageId);
        super.onMessageReceived(message);

        // Any message that isKlaviyoNotification does not recognize is labelled mce.
        val origin: String =
            if (JalveViaKlaviyoRemoteMessage.isKlaviyoNotification(message)) {
                "klaviyo"
            } else {
                "mce"
            }

        if (isAppInForeground()) {
            val queue = JalveViaKlaviyoBroadcastQueue.getInstance(applicationContext)
            var intent = Intent(PUSH_NOTIFICATION_RECEIVED_EVENT_NAME)
            intent.putExtra(
                "message",
                bundleOf(
                    "messageId" to message.messageId,
                    "title" to KlaviyoRemoteMessage.getTitle(message),
                    "body" to KlaviyoRemoteMessage.getBody(message),
                    "imageUrl" to KlaviyoRemoteMessage.getImageUrl(message),
                    "origin" to origin,
                )
            );
            queue.sendBroadcast(intent);
        } else {
            Log.d(LOG_KEY, "App in background, display in system tray...");
            if (!JalveViaKlaviyoRemoteMessage.isKlaviyoNotification(message)) {
              // Non-Klaviyo messages get the _k entry, and every background message gets
              // message_id and origin, all written into the data map before the message is passed
              // to JalveViaKlaviyoNotification.
              message.data["_k"] = "true";
            }
            message.data["message_id"] = message.messageId;
            message.data["origin"] = origin;
            JalveViaKlaviyoNotification(message).displayNotification(this)
        }
    }

    private fun isAppInForeground(): Boolean {
      val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager;
      val appProcesses = activityManager.runningAppProcesses

      // A null process list counts as background, and a match needs both foreground importance and
      // a process name equal to this package.
      appProcesses?.forEach { appProcess ->
          if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
              appProcess.processName == packageName) {
              return true
          }
      }

      return false
    }

    companion object {
        internal const val DOWNLOAD_TIMEOUT_MS = 5000

        internal fun generateId(): Int {
            // Keeps only the low 32 bits of the millisecond clock, so the result may be negative,
            // and two calls in the same millisecond return the same value.
            return System.currentTimeMillis().toInt()
        }
    }
}
