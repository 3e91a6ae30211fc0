/*
 * Sends a user action to the paired device by writing it as an urgent data item under a
 * per-message path. It then reports success together with the built action JSON through the
 * callback.
 */
package com.pridevan.alza.wear

import android.content.Context

import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable

import java.util.UUID

import org.json.JSONObject

object AlzaWearTransport {
    fun sendAction(context: Context, state: JSONObject, type: String, extras: JSONObject? = null, completed: (Boolean, JSONObject) -> Unit) {
        val messageId = UUID.randomUUID().toString()
        // start_workout begins a new workout and so gets a fresh id; other actions reuse the
        // state's workoutId, which is empty when absent.
        val workoutId = if (type == "start_workout") UUID.randomUUID().toString() else state.optString("workoutId")
        val action = JSONObject().put("id", messageId).put("workoutId", workoutId).put("type", type)
            .put("timestamp", System.currentTimeMillis()).put("protocolVersion", 2)
            .put("releaseVersion", "1.10.2")
        if (type == "start_workout") action.put("readyId", state.optString("readyId"))
        // Extras are copied after the base fields, so a key such as type in extras overwrites
        // them.
        extras?.keys()?.forEach { key -> action.put(key, extras.opt(key)) }
        try {
            // The unique message id in the path makes each action its own data item instead of
            // replacing an earlier one.
            val request = PutDataMapRequest.create("/alza/workout/action/" + messageId).apply {
                dataMap.putString("payload", action.toString())
                dataMap.putLong("updatedAt", System.currentTimeMillis())
            }.asPutDataRequest().setUrgent()
            // Failures thrown while building or submitting the request also reach completed with
            // false.
            Wearable.getDataClient(context.applicationContext).putDataItem(request)
                .addOnCompleteListener { task -> completed(task.isSuccessful, action) }
        } catch (e: Exception) { completed(false, action) }
    }
}
