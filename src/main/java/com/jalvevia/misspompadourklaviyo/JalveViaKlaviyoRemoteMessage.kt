/*
 * Recognises a Klaviyo push by the presence of one data key, whatever its value.
 */
package com.jalvevia.misspompadourklaviyo

import com.google.firebase.messaging.RemoteMessage

object JalveViaKlaviyoRemoteMessage {
    /** Klaviyo marks its messages with a "_k" data entry. */
    fun isKlaviyoNotification(message: RemoteMessage): Boolean = message.data.containsKey("_k")
}
