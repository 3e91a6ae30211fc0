/*
 * Posts the single workout notification with the title from the state JSON, marks it as a Wear
 * ongoing activity, and removes it on cancel. show creates the channel before notify, because from
 * Android 8 a notification on a missing channel is not shown. Creating a channel that already
 * exists only refreshes its name, so calling show repeatedly is harmless.
 */
package com.pridevan.alza.wear

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.wear.ongoing.OngoingActivity

import org.json.JSONObject

/** The one ongoing workout notification; its touch opens the watch screen. */
internal object AlzaOngoingWorkout {
    private const val CHANNEL = "alza_workout"; private const val NOTIFICATION_ID = 1
    fun show(context: Context, state: JSONObject) {
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(NotificationChannelCompat.Builder(CHANNEL, NotificationManagerCompat.IMPORTANCE_DEFAULT)
            .setName(context.getString(R.string.workout_channel)).build())
        // FLAG_IMMUTABLE is required for PendingIntents from Android 12 on. Request code 0 with
        // this fixed intent always gives the same PendingIntent.
        val touch = PendingIntent.getActivity(context, 0, Intent(context, AlzaWearActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        val builder = NotificationCompat.Builder(context, CHANNEL).setSmallIcon(R.drawable.ic_workout)
            .setContentTitle(state.optString("title")).setContentIntent(touch).setOngoing(true)
            .setCategory(NotificationCompat.CATEGORY_WORKOUT)
        // The ongoing activity takes its icon and touch intent from the notification.
        OngoingActivity.Builder(context, NOTIFICATION_ID, builder).build().apply(context)
        // The fixed ID makes each show replace the previous notification, and it is the ID cancel
        // removes.
        manager.notify(NOTIFICATION_ID, builder.build())
    }
    fun cancel(context: Context) = NotificationManagerCompat.from(context).cancel(NOTIFICATION_ID)
}
