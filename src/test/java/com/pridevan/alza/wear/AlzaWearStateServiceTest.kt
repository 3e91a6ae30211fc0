/*
 * Feeds fake data-layer events to AlzaWearStateService and checks the three places its result
 * shows: the stored state, the ongoing notification and the rest alarm. Before each test the
 * device poses as a watch with a fake bridging service, so the bridging config the app sends can
 * be read back. deliver builds a real data-map request for the path and payload, and wraps it in
 * mocked item, event and buffer objects. Then it runs the main looper so posted work finishes
 * before the asserts.
 */
package com.pridevan.alza.wear

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.Vibrator
import android.support.wearable.notifications.IBridgingManagerService

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.PutDataMapRequest

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito.mock
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AlzaWearStateServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The shadow alarm manager lets tests read the next scheduled alarm and fire it.
     */
    private val alarms = shadowOf(app.getSystemService(AlarmManager::class.java))
    /**
     * Set by the fake service whenever the app sends a bridging config; still null if nothing was
     * sent.
     */
    private var bridgingConfig: Bundle? = null

    /** A watch whose notification-bridging service keeps the config it gets. */
    @Before
    fun watchWithBridgingService() {
        // Bridging configuration is only sent on a device that reports the watch feature.
        shadowOf(app.packageManager).setSystemFeature("android.hardware.type.watch", true)
        // Binding to this intent connects the app to the stub below instead of a real bridging
        // service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("android.support.wearable.notifications.action.BIND_BRIDGING_MANAGER").setPackage("com.google.android.wearable.app"),
            ComponentName("com.google.android.wearable.app", "BridgingManagerService"),
            object : IBridgingManagerService.Stub() {
                override fun setBridgingConfig(config: Bundle) { bridgingConfig = config }
                override fun getApiVersion() = IBridgingManagerService.API_VERSION
            },
        )
        // Unbinding then does not report a disconnect to the app's connection.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false)
    }

    private fun deliver(payload: String, type: Int = DataEvent.TYPE_CHANGED, path: String = "/alza/workout/state") {
        val request = PutDataMapRequest.create(path).apply { dataMap.putString("payload", payload) }.asPutDataRequest()
        val item = mock(DataItem::class.java) {
            // The mocks answer by method name. Any other DataItem method returns the mock itself,
            // so calls such as freeze keep working.
            when (it.method.name) { "getUri" -> request.uri; "getData" -> request.data; "getAssets" -> emptyMap<String, Any>(); else -> it.mock }
        }
        // Every DataEvent method except getType, such as getDataItem or freeze, returns the item.
        val event = mock(DataEvent::class.java) { if (it.method.name == "getType") type else item }
        // The buffer's iterator yields the one event.
        Robolectric.setupService(AlzaWearStateService::class.java).onDataChanged(mock(DataEventBuffer::class.java) { mutableListOf(event).iterator() })
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The stored title, the ongoing notification's title and the rest alarm's time. */
    private fun shown() = listOf(AlzaWearStore.read(app)?.getString("title"),
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TITLE),
        alarms.peekNextScheduledAlarm()?.triggerAtMs)

    @Test
    fun activeStateIsStoredShownAlarmedAndAnnounced() {
        val restEndsAt = System.currentTimeMillis() + 60_000
        deliver("""{"active":true,"title":"Sentadilla","restEndsAt":$restEndsAt}""")
        // The title is both stored and posted, and the alarm is set for the exact restEndsAt.
        assertEquals(listOf("Sentadilla", "Sentadilla", restEndsAt), shown())
        assertEquals("com.pridevan.alza.wear.STATE_UPDATED", shadowOf(app).broadcastIntents.last().action)
        // bridgingConfig is non-null only if the service sent a config when handling the data.
        assertFalse(bridgingConfig!!.getBoolean("android.support.wearable.notifications.extra.bridgingEnabled"))
    }

    @Test
    fun newerProtocolUnavailableStateOtherPathAndBadPayload() {
        deliver("""{"protocolVersion":3,"active":true,"title":"Press"}""")
        // A protocolVersion of 3 is stored with mode incompatible, and no notification is posted.
        assertEquals("incompatible", AlzaWearStore.read(app)!!.getString("mode"))
        assertNull(shown()[1])
        deliver("""{"active":true,"title":"Remo"}""")
        deliver("""{"active":true,"title":"Otro"}""", path = "/alza/other")
        deliver("{no es json")
        // Data on another path and a payload that is not JSON leave the Remo state in place. Remo
        // had no restEndsAt, so no alarm was set.
        assertEquals(listOf("Remo", "Remo", null), shown())
        deliver("""{"active":false}""")
        // Inactive state clears the store, the notification and the alarm.
        assertEquals(listOf(null, null, null), shown())
    }

    @Test
    fun deletedWorkoutClearsStoreAlarmAndNotification() {
        deliver("""{"active":true,"title":"Remo","restEndsAt":${System.currentTimeMillis() + 60_000}}""")
        shadowOf(app).clearBroadcastIntents()
        // A deleted item is delivered with an empty payload.
        deliver("", DataEvent.TYPE_DELETED)
        assertEquals(listOf(null, null, null), shown())
        // A deletion still announces exactly one state update.
        assertEquals("com.pridevan.alza.wear.STATE_UPDATED", shadowOf(app).broadcastIntents.single().action)
    }

    @Test
    fun restEndAlarmVibratesAndStateWithoutRestCancelsIt() {
        AlzaWearStore.save(app, JSONObject().put("active", true).put("restEndsAt", System.currentTimeMillis() + 30_000))
        // Only the save schedules the alarm here; the test fires it by hand.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm()!!)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        AlzaWearStore.save(app, JSONObject().put("active", true))
        // An active state with no restEndsAt cancels the pending alarm.
        assertNull(alarms.peekNextScheduledAlarm())
    }
}
