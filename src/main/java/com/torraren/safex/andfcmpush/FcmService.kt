/*
 * Turns Firebase Cloud Messaging pushes into local notifications and saves the device's
 * registration token. Each message first keeps the CPU awake briefly, then posts any notification
 * payload; new tokens go to the private "pref" store that JsBridge reads.
 */
package com.torraren.safex.andfcmpush

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class FcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage?) {

        // The partial wake lock releases itself after its 2000 ms timeout, so no explicit release
        // call is needed.
        applicationContext.getSystemService(
            Context.POWER_SERVICE
        ).let { it as? PowerManager }?.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "SafeX:SafeXPush"
        )?.acquire(2000)

        // Messages without a notification payload, such as data-only pushes, post nothing.
        message?.let { msg ->
            msg.notification?.let { noti ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O a notification must name an existing channel, so "default" is
                    // created here before posting to it.
                    getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                        NotificationChannel("default", "default", NotificationManager.IMPORTANCE_HIGH))
                }
                // The fixed id 0 makes each new push replace the previously shown notification
                // instead of stacking.
                NotificationCompat.Builder(this, "default")
                    .setSmallIcon(R.mipmap.ic_safex)
                    .setContentTitle(noti.title)
                    .setContentText(noti.body)
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .build().also { notification ->
                        NotificationManagerCompat.from(this).notify(0, notification)
                    }
            }
        }


    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        applicationContext.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
            .putString("token", token)
            .apply()
    }

}
