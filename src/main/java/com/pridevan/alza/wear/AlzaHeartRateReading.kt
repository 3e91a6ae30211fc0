/*
 * One heart-rate status snapshot; bpm is null for status-only updates.
 */
package com.pridevan.alza.wear

internal data class AlzaHeartRateReading(
    val bpm: Double?,
    val status: AlzaHeartRateSensorStatus,
    val capturedAt: Long = System.currentTimeMillis(),
)
