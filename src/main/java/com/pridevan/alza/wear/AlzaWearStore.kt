/*
 * Keeps the latest workout state as one JSON string in private shared preferences, keeping
 * AlzaWearRestAlert in step: save calls sync, clear calls cancel.
 */
package com.pridevan.alza.wear

import android.content.Context

import androidx.core.content.edit

import org.json.JSONObject

object AlzaWearStore {
    private const val PREFERENCES = "alza_wear_state"; private const val STATE_KEY = "active_workout"
    fun save(context: Context, state: JSONObject): Boolean {
        // available falls back to active, which falls back to true; for example {"active":false}
        // with no available key is cleared and returns false.
        if (!state.optBoolean("available", state.optBoolean("active", true))) { clear(context); return false }
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit { putString(STATE_KEY, state.toString()) }
        AlzaWearRestAlert.sync(context, state)
        return true
    }
    /**
     * Returns null when nothing is stored or the string no longer parses.
     */
    fun read(context: Context): JSONObject? = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .getString(STATE_KEY, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
    fun clear(context: Context) { context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit { remove(STATE_KEY) }; AlzaWearRestAlert.cancel(context) }
}
