/*
 * Wraps the Health Services measure client for heart rate and turns each callback into an
 * AlzaHeartRateReading for onReading, delivered on the main executor. start registers only once
 * and emits ACQUIRING immediately, and stop unregisters. The registered flag blocks repeated calls
 * and is cleared on registration failure, so start can retry. Availability changes give readings
 * with a null bpm, while data callbacks give a reading only for a value within 35..240.
 */
package com.pridevan.alza.wear

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.health.services.client.HealthServices
import androidx.health.services.client.MeasureCallback
import androidx.health.services.client.data.Availability
import androidx.health.services.client.data.DataPointContainer
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.DataTypeAvailability
import androidx.health.services.client.data.DeltaDataType

/** Phone-independent Wear Health Services heart-rate source. */
internal class AlzaHeartRateMonitor(
    context: Context,
    private val onReading: (AlzaHeartRateReading) -> Unit,
) {
    private val measureClient = HealthServices.getClient(context).measureClient
    private val executor = ContextCompat.getMainExecutor(context)
    private var registered = false

    private val callback = object : MeasureCallback {
        override fun onRegistered() {
            onReading(AlzaHeartRateReading(null, AlzaHeartRateSensorStatus.ACQUIRING))
        }

        override fun onRegistrationFailed(throwable: Throwable) {
            registered = false
            onReading(AlzaHeartRateReading(null, AlzaHeartRateSensorStatus.UNAVAILABLE))
        }

        override fun onAvailabilityChanged(
            dataType: DeltaDataType<*, *>,
            availability: Availability,
        ) {
            // Any availability besides AVAILABLE and ACQUIRING maps to UNAVAILABLE.
            val status = when (availability) {
                DataTypeAvailability.AVAILABLE -> AlzaHeartRateSensorStatus.AVAILABLE
                DataTypeAvailability.ACQUIRING -> AlzaHeartRateSensorStatus.ACQUIRING
                else -> AlzaHeartRateSensorStatus.UNAVAILABLE
            }
            onReading(AlzaHeartRateReading(null, status))
        }

        override fun onDataReceived(data: DataPointContainer) {
            // Only the last point of a batch is checked: for a batch of 72, 75 and 300, nothing is
            // reported, because 300 is out of range and the earlier points are not tried.
            val bpm = data.getData(DataType.HEART_RATE_BPM).lastOrNull()?.value
            if (bpm != null && 35.0 <= bpm && bpm <= 240.0) {
                onReading(AlzaHeartRateReading(bpm, AlzaHeartRateSensorStatus.AVAILABLE))
            }
        }
    }

    fun start() {
        if (registered) return
        registered = true
        onReading(AlzaHeartRateReading(null, AlzaHeartRateSensorStatus.ACQUIRING))
        measureClient.registerMeasureCallback(DataType.HEART_RATE_BPM, executor, callback)
    }

    fun stop() {
        if (!registered) return
        registered = false
        // The returned future is not awaited, so the flag is already clear before unregistration
        // completes.
        measureClient.unregisterMeasureCallbackAsync(DataType.HEART_RATE_BPM, callback)
    }
}
