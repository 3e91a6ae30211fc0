/*
 * Shows the stored workout state and the live pulse on the watch, and sends the user's actions to
 * the phone. onStart registers for state broadcasts, redraws and starts the heart-rate monitor;
 * onStop undoes both. Each monitor reading goes to show. While the stored restEndsAt lies ahead,
 * show passes the reading to the recovery advisor with the first reading of the rest and the
 * lowest pulse seen. Outside a rest it shows a plain bpm or sensor-status label.
 */
package com.pridevan.alza.wear

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isVisible

import org.json.JSONObject

/** The watch screen: the stored state, live heart rate with recovery advice, and actions to the phone. */
class AlzaWearActivity : Activity() {
    /**
     * Built in onCreate; started in onStart or after the permission is granted, and stopped in
     * onStop.
     */
    private lateinit var monitor: AlzaHeartRateMonitor
    /**
     * The state as last read by draw; show reads restEndsAt from it, and send passes it with each
     * action.
     */
    private var state = JSONObject()
    /**
     * The lowest bpm seen since this activity was created. It is never reset, so it spans rests;
     * readings of 150 then 145 leave 145.
     */
    private var sessionLowBpm: Double? = null
    /** The first reading of the current rest; cleared by a reading outside a rest. */
    private var recoveryStart: AlzaHeartRateReading? = null
    /**
     * Any state broadcast makes the screen reread the store and redraw.
     */
    private val stateUpdated = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = draw()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_alza_wear)
        monitor = AlzaHeartRateMonitor(this, ::show)
        findViewById<View>(R.id.start).setOnClickListener { send("start_workout") }
        findViewById<View>(R.id.extend_rest).setOnClickListener { send("extend_rest", JSONObject().put("seconds", 30)) }
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter("com.pridevan.alza.wear.STATE_UPDATED")
        // From API 33 a runtime receiver must declare whether it is exported.
        // RECEIVER_NOT_EXPORTED accepts only broadcasts sent within the app.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(stateUpdated, filter, RECEIVER_NOT_EXPORTED) else registerReceiver(stateUpdated, filter)
        draw()
        // Without the sensor permission the monitor waits for onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.BODY_SENSORS) == PackageManager.PERMISSION_GRANTED) monitor.start()
        else requestPermissions(arrayOf(Manifest.permission.BODY_SENSORS), 1)
        // The callback gives a nullable Boolean; only true changes the notice, and null or false
        // leaves it as it is.
        AlzaExerciseDetector.check(this) { active -> if (active == true) findViewById<TextView>(R.id.notice).setText(R.string.exercise_active) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // The request code is not checked. An empty result, as when the request is cancelled,
        // gives null and leaves the monitor stopped.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) monitor.start()
    }

    override fun onStop() {
        unregisterReceiver(stateUpdated)
        monitor.stop()
        super.onStop()
    }

    private fun draw() {
        // A missing store gives an empty object, so every opt call below falls back to its
        // default, such as the no_workout title.
        state = AlzaWearStore.read(this) ?: JSONObject()
        findViewById<TextView>(R.id.title).text = state.optString("title", getString(R.string.no_workout))
        val image = findViewById<ImageView>(R.id.image)
        val imageUrl = state.optString("imageUrl")
        // An empty URL hides the image by making it transparent rather than clearing it.
        if (imageUrl.isEmpty()) image.alpha = 0f else AlzaExerciseImageLoader.load(this, imageUrl, image)
        // Start is offered only for a ready workout (a non-empty readyId) that is not already
        // active.
        findViewById<View>(R.id.start).isVisible = state.optString("readyId").isNotEmpty() && !state.optBoolean("active")
    }

    private fun show(reading: AlzaHeartRateReading) {
        val bpm = reading.bpm
        if (bpm != null) sessionLowBpm = minOf(sessionLowBpm ?: bpm, bpm)
        // A missing restEndsAt reads as 0, which is never ahead of now, so that state counts as no
        // rest.
        val guidance = if (state.optLong("restEndsAt") > System.currentTimeMillis()) {
            // The first reading with a bpm becomes the baseline for the whole rest; readings
            // without a bpm never do.
            if (recoveryStart == null && bpm != null) recoveryStart = reading
            // Before a baseline exists, the advisor gets a null start bpm and a start time of 0.
            AlzaHeartRateRecoveryAdvisor.evaluate(bpm, reading.capturedAt, recoveryStart?.bpm, recoveryStart?.capturedAt ?: 0L, sessionLowBpm)
        } else {
            // Clearing the baseline here makes the next rest start from its own first reading.
            recoveryStart = null
            // The bpm is truncated for display, so 96.7 shows as 96. With no bpm, the sensor
            // status picks its label by ordinal.
            val label = if (bpm != null) getString(R.string.bpm, bpm.toInt()) else resources.getStringArray(R.array.sensor_status)[reading.status.ordinal]
            AlzaHeartRateRecoveryGuidance(label, false)
        }
        findViewById<TextView>(R.id.heart_rate).text = guidance.label
        // The extend-rest button exists only while the advisor recommends more rest.
        findViewById<View>(R.id.extend_rest).isVisible = guidance.recommendExtraRest
    }

    /**
     * Only a failed send changes the screen; the action object given to the callback is ignored
     * here.
     */
    private fun send(type: String, extras: JSONObject? = null) = AlzaWearTransport.sendAction(this, state, type, extras) { sent, _ ->
        if (!sent) findViewById<TextView>(R.id.notice).setText(R.string.send_failed)
    }
}
