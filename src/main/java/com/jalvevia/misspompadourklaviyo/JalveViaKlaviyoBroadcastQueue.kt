/*
 * Wraps one LocalBroadcastManager so that broadcasts sent before any matching receiver is
 * registered are queued rather than lost. sendBroadcast delivers at once if a recorded filter
 * accepts the intent's action, and queues it otherwise. registerReceiver records the filter and
 * then flushes the queued intents that this filter accepts.
 */
package com.jalvevia.misspompadourklaviyo

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

class JalveViaKlaviyoBroadcastQueue private constructor(context: Context) {

    private val localBroadcastManager = LocalBroadcastManager.getInstance(context)
    private val intentQueue = ConcurrentLinkedQueue<Intent>()
    private val registeredReceivers = ConcurrentHashMap<BroadcastReceiver, IntentFilter>()

    // Intents with no registered receiver for their action are held until one registers.
    @Synchronized
    fun sendBroadcast(intent: Intent) {
        // Only the action is checked, so categories or data in the filter don't affect whether an
        // intent is queued.
        val registration = registeredReceivers.entries.firstOrNull { it.value.hasAction(intent.action) }
        if (registration?.key != null) {
            localBroadcastManager.sendBroadcast(intent)
        } else {
            intentQueue.add(intent)
        }
    }

    @Synchronized
    fun registerReceiver(receiver: BroadcastReceiver, filter: IntentFilter) {
        localBroadcastManager.registerReceiver(receiver, filter)
        registeredReceivers[receiver] = filter

        // Matching intents are sent in queue order and removed, and the others wait for a later
        // registrant.
        val iterator = intentQueue.iterator()
        while (iterator.hasNext()) {
            val intent = iterator.next()
            if (filter.hasAction(intent.action)) {
                localBroadcastManager.sendBroadcast(intent)
                iterator.remove()
            }
        }
    }

    fun unregisterReceiver(receiver: BroadcastReceiver) {
        localBroadcastManager.unregisterReceiver(receiver)
        registeredReceivers.remove(receiver)
    }

    companion object {
        @Volatile
        private var instance: JalveViaKlaviyoBroadcastQueue? = null

        /**
         * Only the first caller's context is used, and later contexts are ignored.
         */
        fun getInstance(context: Context): JalveViaKlaviyoBroadcastQueue {
            return instance ?: synchronized(this) {
                instance ?: JalveViaKlaviyoBroadcastQueue(context).also { instance = it }
            }
        }
    }
}
