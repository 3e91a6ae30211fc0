/*
 * Arms one exact wake-up alarm at the stored rest end, and vibrates twice when it fires. sync
 * decides from the state whether to arm or cancel. sync and cancel build the same PendingIntent
 * through alarmIntent, so a new sync replaces the previous alarm and cancel matches it.
 */
package com.pridevan.alza.wear

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.VibrationEffect
import android.os.Vibrator

import org.json.JSONObject

/** Vibrates when the current rest ends; the alarm follows the stored state. */
class AlzaWearRestAlert : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The timings are 0 ms delay, 400 ms on, 200 ms off, then 400 ms on; a repeat index of -1
        // plays the pattern once.
        context.getSystemService(Vibrator::class.java).vibrate(VibrationEffect.createWaveform(longArrayOf(0, 400, 200, 400), -1))
    }

    companion object {
        /** An alarm at restEndsAt while the state is active and that lies ahead; none otherwise. */
        fun sync(context: Context, state: JSONObject) {
            val restEndsAt = state.optLong("restEndsAt")
            // Inactive state, a missing restEndsAt (read as 0) or a past end all cancel any
            // pending alarm instead.
            if (!state.optBoolean("active") || restEndsAt <= System.currentTimeMillis()) return cancel(context)
            context.getSystemService(AlarmManager::class.java)
                .setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, restEndsAt, alarmIntent(context))
        }
        fun cancel(context: Context) = context.getSystemService(AlarmManager::class.java).cancel(alarmIntent(context))
        private fun alarmIntent(context: Context) = PendingIntent.getBroadcast(context, 0,
            Intent(context, AlzaWearRestAlert::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
    }
}
