/*
 * Drives the watch screen under Robolectric with the stubbed Health Services. Each test saves a
 * state, grants the sensor permission and launches the activity, then feeds pulse samples and
 * idles the loopers before reading the views. The tests cover the stored title, image and exercise
 * notice, redrawing on a state broadcast, the advice during a rest, and the actions handed to the
 * transport.
 */
package com.pridevan.alza.wear

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.PNG
import android.graphics.Bitmap.Config.ARGB_8888
import android.graphics.Canvas
import android.os.Looper
import android.widget.ImageView
import android.widget.TextView
import androidx.health.services.client.HealthServices
import androidx.health.services.client.data.ExerciseType
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystem

/** The app's classes are instrumented so that their clock is Robolectric's, which a test moves on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w227dp-h227dp-round-watch-xhdpi", instrumentedPackages = ["com.pridevan.alza.wear"])
class AlzaWearActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Three rounds of idling let work that one looper posts to another, and back to the main
     * looper, run to completion.
     */
    private fun idle() = repeat(3) {
        shadowOf(Looper.getMainLooper()).idle()
        ShadowLooper.getAllLoopers().forEach { shadowOf(it).idle() }
    }

    /**
     * The state is saved before launch, so onStart's first draw reads it. The granted permission
     * makes onStart start the monitor at once.
     */
    private fun start(state: JSONObject): AlzaWearActivity {
        AlzaWearStore.save(app, state)
        shadowOf(app).grantPermissions(Manifest.permission.BODY_SENSORS)
        return Robolectric.setupActivity(AlzaWearActivity::class.java).also { idle() }
    }

    private fun AlzaWearActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsStoredStateHeartRateImageAndActiveExercise() {
        val imageUrl = "https://media.example/sentadilla.webp"
        // Writes a green PNG to the file the test expects the loader to read for this URL:
        // exercise-images/<SHA-256 hex of the URL>.webp under the cache dir.
        val digest = MessageDigest.getInstance("SHA-256").digest(imageUrl.toByteArray()).joinToString("") { "%02x".format(it) }
        File(app.cacheDir, "exercise-images/$digest.webp").apply { parentFile!!.mkdirs() }.outputStream()
            .use { Bitmap.createBitmap(40, 40, ARGB_8888).apply { eraseColor(0xFF2E7D32.toInt()) }.compress(PNG, 100, it) }
        // A WEIGHTS exercise already running makes the detector report an active exercise, which
        // the notice assertion below checks.
        HealthServices.activeExerciseType = ExerciseType.WEIGHTS
        val activity = start(JSONObject().put("active", true).put("title", "Sentadilla").put("imageUrl", imageUrl))
        // Before any sample arrives, the label comes from the sensor status.
        assertEquals("Buscando pulso…", activity.text(R.id.heart_rate))
        HealthServices.feedHeartRate(96.0)
        // The screen still shows 96 after the 300 sample, so that sample never reaches show.
        HealthServices.feedHeartRate(300.0)
        idle()
        assertEquals("♥ 96 lpm", activity.text(R.id.heart_rate))
        assertEquals("Hay otro ejercicio activo en el reloj", activity.text(R.id.notice))
        val image = activity.findViewById<ImageView>(R.id.image)
        // The image arrives asynchronously, so the test polls for up to 100 × 20 ms, idling the
        // loopers between tries.
        repeat(100) { if (image.drawable == null) Thread.sleep(20).also { idle() } }
        assertNotNull(image.drawable)
        AlzaWearStore.save(app, JSONObject().put("available", true).put("title", "Remo").put("readyId", "r1").put("imageUrl", imageUrl))
        // setPackage makes the broadcast reach the activity's non-exported receiver.
        app.sendBroadcast(Intent("com.pridevan.alza.wear.STATE_UPDATED").setPackage(app.packageName))
        idle()
        assertEquals("Remo", activity.text(R.id.title))
        val screen = activity.window.decorView
        Bitmap.createBitmap(screen.width, screen.height, ARGB_8888).also { screen.draw(Canvas(it)) }
            .compress(PNG, 100, File("target/alza-wear.png").outputStream())
        // Start shows only because the new state has a readyId and is not active. The send fails
        // in this environment, so the failure notice is expected.
        activity.findViewById<TextView>(R.id.start).performClick()
        idle()
        assertEquals("No se pudo enviar al teléfono", activity.text(R.id.notice))
    }

    @Test
    fun restWithSmallDropRecommendsExtraRestAndUntrustedImageLoadsNothing() {
        // The http URL is expected to load nothing, as asserted below. restEndsAt is set on
        // Robolectric's clock, 120 s ahead, so both samples fall inside the rest.
        val activity = start(JSONObject().put("active", true).put("workoutId", "w1").put("imageUrl", "http://media.example/x.webp")
            .put("restEndsAt", ShadowSystem.currentTimeMillis() + 120_000))
        HealthServices.feedHeartRate(150.0)
        idle()
        // Moves the clock 16 s, so the 145 reading comes 16 s after the 150 baseline. That 5 bpm
        // drop yields the extra-rest advice and shows the button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        HealthServices.feedHeartRate(145.0)
        idle()
        assertEquals("♥ 145 lpm · aún elevado; +30 s recomendado", activity.text(R.id.heart_rate))
        assertNull(activity.findViewById<ImageView>(R.id.image).drawable)
        activity.findViewById<TextView>(R.id.extend_rest).performClick()
        idle()
        assertEquals("No se pudo enviar al teléfono", activity.text(R.id.notice))
    }

    @Test
    fun actionsCarryTheirWorkoutAndExtras() {
        val state = JSONObject().put("workoutId", "w1").put("readyId", "r1")
        val actions = mutableListOf<JSONObject>()
        AlzaWearTransport.sendAction(app, state, "start_workout") { _, action -> actions += action }
        AlzaWearTransport.sendAction(app, state, "extend_rest", JSONObject().put("seconds", 30)) { _, action -> actions += action }
        idle()
        // The start_workout action is checked not to carry the state's workoutId w1, while
        // extend_rest carries it along with its seconds.
        assertNotEquals("w1", actions[0].getString("workoutId"))
        assertEquals(listOf("r1", "w1", 30), listOf(actions[0]["readyId"], actions[1]["workoutId"], actions[1]["seconds"]))
    }
}
