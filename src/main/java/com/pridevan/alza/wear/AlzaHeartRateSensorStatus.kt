/*
 * The three states of the heart-rate sensor. The watch screen picks a label from
 * R.array.sensor_status by ordinal, so the enum order must match that array.
 */
package com.pridevan.alza.wear

internal enum class AlzaHeartRateSensorStatus { ACQUIRING, AVAILABLE, UNAVAILABLE }
