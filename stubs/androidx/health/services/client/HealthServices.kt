/*
 * Stand-in for Health Services, which no registry serves: only the members the app calls, plus
 * feedHeartRate and activeExerciseType, through which a run feeds samples and sets the active exercise.
 */
package androidx.health.services.client

import android.content.Context
import androidx.health.services.client.data.Availability
import androidx.health.services.client.data.DataPointContainer
import androidx.health.services.client.data.DataType
import androidx.health.services.client.data.DeltaDataType
import androidx.health.services.client.data.ExerciseInfo
import androidx.health.services.client.data.ExerciseType
import androidx.health.services.client.data.SampleDataPoint
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor

object HealthServices {
    var activeExerciseType = ExerciseType.UNKNOWN
    val exerciseClient = ExerciseClient()
    val measureClient = MeasureClient()

    fun getClient(context: Context) = this

    fun feedHeartRate(vararg bpm: Double) = measureClient.deliver(
        DataPointContainer(mapOf(DataType.HEART_RATE_BPM to bpm.map { SampleDataPoint(it) })),
    )
}

class ExerciseClient {
    val currentExerciseInfoAsync: ListenableFuture<ExerciseInfo>
        get() = Futures.immediateFuture(ExerciseInfo(HealthServices.activeExerciseType))
}

interface MeasureCallback {
    fun onRegistered()
    fun onRegistrationFailed(throwable: Throwable)
    fun onAvailabilityChanged(dataType: DeltaDataType<*, *>, availability: Availability)
    fun onDataReceived(data: DataPointContainer)
}

class MeasureClient {
    private val callbacks = mutableMapOf<MeasureCallback, Executor>()

    /**
     * The dataType is ignored here: deliver hands every container to every registered callback,
     * and onAvailabilityChanged is never called. Health Services delivers only the registered type
     * and reports availability changes.
     */
    fun registerMeasureCallback(dataType: DeltaDataType<*, *>, executor: Executor, callback: MeasureCallback) {
        callbacks[callback] = executor
        executor.execute { callback.onRegistered() }
    }

    fun unregisterMeasureCallbackAsync(dataType: DeltaDataType<*, *>, callback: MeasureCallback): ListenableFuture<Void?> {
        callbacks.remove(callback)
        return Futures.immediateVoidFuture()
    }

    internal fun deliver(data: DataPointContainer) = callbacks.forEach { (callback, executor) ->
        executor.execute { callback.onDataReceived(data) }
    }
}
