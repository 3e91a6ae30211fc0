/* Stand-in for Health Services' data types (androidx.health.services.client.data); see HealthServices.kt. */
package androidx.health.services.client.data

interface Availability

/**
 * This stub has only two values; Health Services also has UNKNOWN and UNAVAILABLE values.
 */
enum class DataTypeAvailability : Availability { AVAILABLE, ACQUIRING }

enum class ExerciseType { UNKNOWN, WEIGHTS }

class ExerciseInfo(val exerciseType: ExerciseType)

abstract class DataPoint<T : Any>

class SampleDataPoint<T : Any>(val value: T) : DataPoint<T>()

open class DataType<T : Any, D : DataPoint<T>> {
    companion object {
        val HEART_RATE_BPM = DeltaDataType<Double, SampleDataPoint<Double>>()
    }
}

class DeltaDataType<T : Any, D : DataPoint<T>> : DataType<T, D>()

class DataPointContainer(private val dataPoints: Map<DataType<*, *>, List<DataPoint<*>>>) {
    @Suppress("UNCHECKED_CAST")
    fun <T : Any, D : DataPoint<T>> getData(type: DeltaDataType<T, D>): List<D> = dataPoints[type].orEmpty() as List<D>
}
