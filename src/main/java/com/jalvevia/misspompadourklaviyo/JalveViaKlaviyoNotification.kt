/*
 * Posts a push to the system tray. It makes sure the channel exists and takes the title and body
 * from the message. It attaches a launch intent that carries the message's data, and adds a
 * picture when the data names one. The picture is downloaded on the calling thread, with the
 * service's timeout for both connecting and reading, and a failure only leaves the picture out.
 */
package com.jalvevia.misspompadourklaviyo

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import com.google.firebase.messaging.RemoteMessage
import com.klaviyo.pushFcm.KlaviyoRemoteMessage
import java.net.URL

/**
 * Shows a push in the system tray. Tapping it opens the app's launch activity with each data entry as
 * an extra "com.klaviyo.<key>", which makes it a Klaviyo intent for the activity listener.
 */
class JalveViaKlaviyoNotification(private val message: RemoteMessage) {
    fun displayNotification(context: Context) {
        // Serves as both the notification id and the PendingIntent request code. Pending intents
        // that differ only in extras match, so a shared code would let FLAG_UPDATE_CURRENT
        // overwrite an earlier notification's data.
        val id = JalveViaKlaviyoFirebaseMessagingService.generateId()
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(NotificationChannel(CHANNEL_ID, "Push notifications", NotificationManager.IMPORTANCE_DEFAULT))

        // Null when the package has no launcher activity; the notification then has no data extras
        // and no content intent.
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
        message.data.forEach { (key, value) -> launchIntent?.putExtra("com.klaviyo.$key", value) }
        val builder = Notification.Builder(context, CHANNEL_ID)
            .setSmallIcon(context.applicationInfo.icon)
            .setContentTitle(KlaviyoRemoteMessage.getTitle(message))
            .setContentText(KlaviyoRemoteMessage.getBody(message))
            .setAutoCancel(true)
            .setContentIntent(launchIntent?.let {
                PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            })
        // Without the picture the notification is shown all the same.
        KlaviyoRemoteMessage.getImageUrl(message)?.let { downloadImage(it) }?.let { image ->
            builder.setLargeIcon(image).setStyle(Notification.BigPictureStyle().bigPicture(image))
        }
        manager.notify(id, builder.build())
    }

    private fun downloadImage(url: String): Bitmap? = try {
        URL(url).openConnection().run {
            connectTimeout = JalveViaKlaviyoFirebaseMessagingService.DOWNLOAD_TIMEOUT_MS
            readTimeout = JalveViaKlaviyoFirebaseMessagingService.DOWNLOAD_TIMEOUT_MS
            // decodeStream gives null for data it cannot decode, so the picture is left out in
            // that case too.
            getInputStream().use { BitmapFactory.decodeStream(it) }
        }
    } catch (e: Exception) {
        Log.d(LOG_KEY, "image download failed: " + e)
        null
    }

    companion object {
        private const val CHANNEL_ID = "jalvevia_push"
    }
}
