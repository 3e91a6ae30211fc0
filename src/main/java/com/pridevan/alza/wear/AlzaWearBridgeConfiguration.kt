/*
 * Sends one setting to the watch's notification-bridging service: the false passed to
 * BridgingConfig.Builder turns bridging off for this app.
 */
package com.pridevan.alza.wear

import android.content.Context

import androidx.wear.phone.interactions.notifications.BridgingConfig
import androidx.wear.phone.interactions.notifications.BridgingManager

/** The watch shows its own ongoing workout, so the phone app's notifications are not bridged to it. */
internal object AlzaWearBridgeConfiguration {
    fun apply(context: Context) = BridgingManager.fromContext(context).setConfig(BridgingConfig.Builder(context, false).build())
}
