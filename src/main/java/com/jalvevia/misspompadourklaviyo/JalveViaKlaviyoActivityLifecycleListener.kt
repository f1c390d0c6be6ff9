/*
 * Passes Klaviyo push intents that reach the React activity on to listeners through
 * JalveViaKlaviyoBroadcastQueue. onCreate has to run before onNewIntent, because it stores the
 * application context that onNewIntent needs to get the queue. For a Klaviyo intent, Klaviyo
 * handles the push only when the origin extra equals klaviyo. The notification fields are then
 * broadcast under PUSH_NOTIFICATION_RECEIVED_EVENT_NAME and the intent is reported as handled.
 * Other intents go to the default handler.
 */
package com.jalvevia.misspompadourklaviyo

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.core.os.bundleOf
import com.klaviyo.analytics.Klaviyo
import expo.modules.core.interfaces.ReactActivityLifecycleListener

class JalveViaKlaviyoActivityLifecycleListener : ReactActivityLifecycleListener {
    /**
     * Stays null until onCreate runs, and while it is null Klaviyo intents are not broadcast.
     */
    private var applicationContext: Context? = null;

    override fun onCreate(activity: Activity, savedInstanceState: Bundle?) {
        this.applicationContext = activity.applicationContext;
    }

    override fun onNewIntent(intent: Intent): Boolean {
        return when {
            Klaviyo.isKlaviyoIntent(intent) -> {
                Log.d(LOG_KEY, "onNewIntent: handling Klaviyo intent... " + intent.action + " extras " + intent.extras);
                // Klaviyo.handlePush runs only when the origin extra is exactly "klaviyo", but
                // other intents matched by isKlaviyoIntent are still broadcast below.
                if (intent.extras?.getString("com.klaviyo.origin") == "klaviyo") {
                    Log.d(LOG_KEY, "Origin is klaviyo... handling push");
                    Klaviyo.handlePush(intent)
                }

                applicationContext?.let {
                    val queue = JalveViaKlaviyoBroadcastQueue.getInstance(it)
                    var broadcastIntent = Intent(PUSH_NOTIFICATION_RECEIVED_EVENT_NAME)
                    broadcastIntent.putExtra(
                        "message",
                        bundleOf(
                            "messageId" to intent.extras?.getString("com.klaviyo.message_id"),
                            "title" to intent.extras?.getString("com.klaviyo.title"),
                            "body" to intent.extras?.getString("com.klaviyo.body"),
                            "imageUrl" to intent.extras?.getString("com.klaviyo.image_url"),
                            "origin" to intent.extras?.getString("com.klaviyo.origin"),
                        )
                    );
                    queue.sendBroadcast(broadcastIntent);
                    // This return inside the inline let leaves onNewIntent itself, so the lines
                    // below run only when applicationContext is null.
                    return true;
                }

                // Without a context the intent is handed on like any other one
                Log.d(LOG_KEY, "onNewIntent: handling other intent... " + intent.action + " extras " + intent.extras);
                super.onNewIntent(intent)
            }
            else -> {
                Log.d(LOG_KEY, "onNewIntent: handling other intent... " + intent.action + " extras " + intent.extras);
                super.onNewIntent(intent)
            }
        }
    }
}
