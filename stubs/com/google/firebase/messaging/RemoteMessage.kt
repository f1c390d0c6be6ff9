// Stand-in for Firebase Messaging's message: its id and its data, which the app may change before display.
package com.google.firebase.messaging

class RemoteMessage(val messageId: String?, val data: MutableMap<String, String?>)
