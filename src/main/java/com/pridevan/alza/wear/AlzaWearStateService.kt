/*
 * Handles data-layer events for the workout state path: a deletion clears the stored state and
 * cancels AlzaOngoingWorkout, while a change parses the JSON payload, stores it through
 * AlzaWearStore, then shows or cancels AlzaOngoingWorkout. Each handled event ends with a
 * package-scoped broadcast so listeners in this app can re-read the store.
 */
package com.pridevan.alza.wear

import android.content.Intent

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService

import org.json.JSONObject

class AlzaWearStateService : WearableListenerService() {
    override fun onDataChanged(dataEvents: DataEventBuffer) {
        AlzaWearBridgeConfiguration.apply(this)
        dataEvents.forEach { event ->
            val item = event.dataItem
            // Events on any other path, such as the action items AlzaWearTransport writes, are
            // skipped.
            if (item.uri.path != "/alza/workout/state") return@forEach
            if (event.type == DataEvent.TYPE_DELETED) {
                AlzaWearStore.clear(this)
                AlzaOngoingWorkout.cancel(this)
                announceUpdate()
            } else if (event.type == DataEvent.TYPE_CHANGED) {
                // A missing payload, or one that is not a JSON object, drops the event without a
                // broadcast.
                val payload = runCatching { DataMapItem.fromDataItem(item).dataMap.getString("payload") }.getOrNull() ?: return@forEach
                val state = runCatching { JSONObject(payload) }.getOrNull() ?: return@forEach
                // The sender speaks a newer protocol than this app supports
                if (state.optInt("protocolVersion", 1) > 2) {
                    // A protocolVersion above 2 is rewritten as inactive but available, so save
                    // keeps it and the ongoing workout is cancelled; an absent version counts as
                    // 1.
                    state.put("active", false).put("available", true)
                        .put("mode", "incompatible").put("title", "Actualiza ALZA gym en el reloj")
                }
                // show runs only when the state was stored and active is true; a state that save
                // rejects has already been cleared.
                if (!AlzaWearStore.save(this, state) || !state.optBoolean("active", false)) AlzaOngoingWorkout.cancel(this) else AlzaOngoingWorkout.show(this, state)
                announceUpdate()
            }
        }
    }
    /**
     * setPackage limits delivery to receivers inside this app.
     */
    private fun announceUpdate() = sendBroadcast(Intent("com.pridevan.alza.wear.STATE_UPDATED").setPackage(packageName))
}
