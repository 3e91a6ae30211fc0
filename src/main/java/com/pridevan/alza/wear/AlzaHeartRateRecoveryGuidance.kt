/*
 * Display text plus whether the advisor suggests extending rest.
 */
package com.pridevan.alza.wear

internal data class AlzaHeartRateRecoveryGuidance(
    val label: String,
    val recommendExtraRest: Boolean,
)
