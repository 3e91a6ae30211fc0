/*
 * Maps a current heart rate, the rate when rest began and the session's lowest rate to a display
 * label and an extra-rest flag, using only the supplied values and clock.
 */
package com.pridevan.alza.wear

/** Deterministic, phone-independent recovery cue based only on fresh local HR. */
internal object AlzaHeartRateRecoveryAdvisor {
    const val MINIMUM_OBSERVATION_MILLIS = 15_000L
    const val MAXIMUM_SAMPLE_AGE_MILLIS = 12_000L
    const val MINIMUM_RECOVERY_DROP_BPM = 18.0
    const val SESSION_BASELINE_MARGIN_BPM = 25.0

    fun evaluate(
        currentBpm: Double?,
        sampleCapturedAt: Long,
        recoveryStartBpm: Double?,
        recoveryStartedAt: Long,
        sessionLowBpm: Double?,
        now: Long = System.currentTimeMillis(),
    ): AlzaHeartRateRecoveryGuidance {
        // A sample older than 12 s, or outside 35..240, gives the no-signal label.
        val bpm = currentBpm?.takeIf { 35.0 <= it && it <= 240.0 && now - sampleCapturedAt <= MAXIMUM_SAMPLE_AGE_MILLIS }
            ?: return AlzaHeartRateRecoveryGuidance("Pulso sin señal fiable", false)
        // Before 15 s of observation, or without a start reading, only the current bpm is shown.
        if (recoveryStartBpm == null || recoveryStartedAt <= 0L || now - recoveryStartedAt < MINIMUM_OBSERVATION_MILLIS) {
            return AlzaHeartRateRecoveryGuidance("♥ ${bpm.toInt()} lpm · midiendo recuperación", false)
        }
        val drop = (recoveryStartBpm - bpm).coerceAtLeast(0.0)
        // Example: start 150, bpm 135, low 110. The drop of 15 is under 18, but 150−110 = 40 ≥ 10
        // and 135 ≤ 110+25, so recovery counts as sufficient.
        val nearBaseline = sessionLowBpm != null &&
            recoveryStartBpm - sessionLowBpm >= 10.0 &&
            bpm <= sessionLowBpm + SESSION_BASELINE_MARGIN_BPM
        return if (drop >= MINIMUM_RECOVERY_DROP_BPM || nearBaseline) {
            AlzaHeartRateRecoveryGuidance("♥ ${bpm.toInt()} lpm · recuperación suficiente", false)
        } else {
            AlzaHeartRateRecoveryGuidance("♥ ${bpm.toInt()} lpm · aún elevado; +30 s recomendado", true)
        }
    }
}
