/*
 * Checks the recovery advisor's guidance for a rest whose first reading was 140 bpm at 1_000 ms,
 * with the clock pinned at 20_000 ms.
 */
package com.pridevan.alza.wear

import org.junit.Assert.*
import org.junit.Test

class AlzaHeartRateRecoveryAdvisorTest {
    private fun advise(bpm: Double, capturedAt: Long = 20_000, startedAt: Long = 1_000, lowBpm: Double? = null) =
        AlzaHeartRateRecoveryAdvisor.evaluate(bpm, capturedAt, 140.0, startedAt, lowBpm, now = 20_000)

    @Test
    fun recoveryRules() {
        val noSignal = AlzaHeartRateRecoveryGuidance("Pulso sin señal fiable", false)
        assertEquals(noSignal, advise(130.0, capturedAt = 7_000))
        assertEquals(noSignal, advise(300.0))
        assertEquals("♥ 130 lpm · midiendo recuperación", advise(130.0, startedAt = 6_000).label)
        assertEquals("♥ 122 lpm · recuperación suficiente", advise(122.0).label)
        assertEquals("♥ 124 lpm · recuperación suficiente", advise(124.0, lowBpm = 100.0).label)
        // The same 124 bpm counts as enough recovery with a session low of 100, but asks for 30 s
        // more with a low of 95.
        assertEquals(AlzaHeartRateRecoveryGuidance("♥ 124 lpm · aún elevado; +30 s recomendado", true), advise(124.0, lowBpm = 95.0))
    }
}
