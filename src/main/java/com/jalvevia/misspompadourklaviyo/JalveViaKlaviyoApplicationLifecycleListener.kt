/*
 * Initializes Klaviyo when the application starts, using the KLAVIYO_API_KEY manifest meta-data
 * or, if that is absent, the same key in the default MMKV store. Only the manifest path registers
 * Klaviyo's activity lifecycle callbacks and fetches the Firebase push token. Once that fetch
 * succeeds, the token is passed to Klaviyo and broadcast under
 * PUSH_NOTIFICATION_TOKEN_CHANGED_EVENT_NAME. If neither key exists, Klaviyo is left
 * uninitialized.
 */
package com.jalvevia.misspompadourklaviyo

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessaging
import com.klaviyo.analytics.Klaviyo
import com.tencent.mmkv.MMKV
import expo.modules.core.interfaces.ApplicationLifecycleListener

class JalveViaKlaviyoApplicationLifecycleListener : ApplicationLifecycleListener {
    override fun onCreate(application: Application) {
        val ai = application.applicationContext.packageManager.getApplicationInfo(application.applicationContext.packageName, PackageManager.GET_META_DATA);
        // metaData is null when the manifest declares no meta-data, and that case also falls
        // through to the MMKV branch.
        val apiKey: String? = ai.metaData?.getString("KLAVIYO_API_KEY");
        if (apiKey != null) {
            Log.d(LOG_KEY, "initializing Klaviyo with static API key....");
            Klaviyo.initialize(apiKey, application.applicationContext);
            application.registerActivityLifecycleCallbacks(Klaviyo.lifecycleCallbacks);

            val token = FirebaseMessaging.getInstance().token;
            token.addOnSuccessListener { deviceToken ->
                val queue = JalveViaKlaviyoBroadcastQueue.getInstance(application.applicationContext)
                Klaviyo.setPushToken(deviceToken)
                var intent = Intent(PUSH_NOTIFICATION_TOKEN_CHANGED_EVENT_NAME)
                intent.putExtra("deviceToken", deviceToken);
                queue.sendBroadcast(intent);
            }
        } else {
            MMKV.initialize(application.applicationContext);
            val prefs = MMKV.defaultMMKV();
            val storedApiKey = prefs.getString("KLAVIYO_API_KEY", null);
            if (storedApiKey != null) {
                Log.d(LOG_KEY, "initializing Klaviyo using stored API key....");
                Klaviyo.initialize(storedApiKey, application.applicationContext);
            }
        }
    }
}
