// Stand-in for Firebase Messaging's token API: Google's push service can't be reached here. The
// registration token is made once per install and kept in the app's own preferences.
package com.google.firebase.messaging

import android.app.ActivityThread
import android.os.Handler
import android.os.Looper
import java.util.UUID

/** A finished task: its result reaches each success listener asynchronously, on the main thread. */
class Task<T>(private val result: T) {
  fun addOnSuccessListener(listener: (T) -> Unit): Task<T> = apply {
    Handler(Looper.getMainLooper()).post { listener(result) }
  }
}

class FirebaseMessaging private constructor() {
  val token: Task<String>
    get() {
      val prefs = ActivityThread.currentApplication().getSharedPreferences("firebase_messaging", 0)
      // Firebase gets the token from its servers; this stub makes a random UUID and keeps it.
      val token = prefs.getString("token", null) ?: UUID.randomUUID().toString().also { prefs.edit().putString("token", it).apply() }
      return Task(token)
    }

  companion object {
    private val instance = FirebaseMessaging()

    fun getInstance() = instance
  }
}
