/*
 * Queries Health Services for the current exercise info and reports whether its type is anything
 * other than UNKNOWN, or null when the query or its result throws. The result arrives on the main
 * executor, or on the caller's thread when setting up the query itself fails.
 */
package com.pridevan.alza.wear

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.ExerciseType

/** Asks Health Services once whether an exercise is currently active; null when unknown. */
internal object AlzaExerciseDetector {
    fun check(context: Context, completed: (Boolean?) -> Unit) {
        try {
            val future = HealthServices.getClient(context.applicationContext)
                .exerciseClient.currentExerciseInfoAsync
            future.addListener({
                completed(
                    try {
                        future.get().exerciseType != ExerciseType.UNKNOWN
                    } catch (_: Exception) {
                        null
                    }
                )
            }, ContextCompat.getMainExecutor(context))
        } catch (_: Exception) {
            completed(null)
        }
    }
}
