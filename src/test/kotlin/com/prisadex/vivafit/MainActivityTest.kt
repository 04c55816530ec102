/*
 * Robolectric tests of the workout channel as the Dart side sees it. Each test builds a fresh
 * MainActivity and sends calls through its engine's DartExecutor with VivafitExample's call
 * helper, which returns the reply value, "error <code>" or "notImplemented". The tests cover
 * plugin attach and detach, the older registerWith path, the camera view angle, model loading, and
 * pose output on VivafitExample's synthetic frame, decoded from JSON with Gson.
 */
package com.prisadex.vivafit

import android.src.main.kotlin.com.prisadex.vivafitworkout.BodyPart
import android.src.main.kotlin.com.prisadex.vivafitworkout.Person
import com.google.gson.Gson
import com.prisadex.vivafit.VivafitExample.Companion.MODEL
import com.prisadex.vivafit.VivafitExample.Companion.addCameras
import com.prisadex.vivafit.VivafitExample.Companion.call
import com.prisadex.vivafit.VivafitExample.Companion.frame
import com.prisadex.vivafitworkout.VivafitWorkoutPlugin
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.PluginRegistry.Registrar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs
import kotlin.math.atan

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * JUnit builds a new instance for each test, so each test gets its own activity, engine and
     * plugin.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val dart = activity.get().flutterEngine.dartExecutor

    private fun initPosenet(modelAsset: String) =
        call(dart, "initPosenet", mapOf("modelAsset" to modelAsset, "numThreads" to 2, "cpu" to true))

    @Test
    fun startingLetsThePluginAnswerAndDestroyingDetachesIt() {
        // A live plugin answers even before initPosenet; after destroy its handler is gone, and
        // the DartExecutor answers notImplemented.
        assertEquals("error Not init", call(dart, "runPoseNetOnFrame", frame()))
        activity.destroy()
        assertEquals("notImplemented", call(dart, "runPoseNetOnFrame", frame()))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        assertEquals("notImplemented", call(dart, "stopWorkout", null))
    }

    @Test
    fun registerWithAnswersOnTheRegistrarsMessenger() {
        // A bare DartExecutor with no engine serves as the older embedding's messenger.
        val messenger = DartExecutor()
        VivafitWorkoutPlugin.registerWith(object : Registrar {
            override fun messenger() = messenger
        })
        assertEquals("error Not init", call(messenger, "runPoseNetOnFrame", frame()))
    }

    @Test
    fun viewAngleIsTheSecondCameras() {
        addCameras(2)
        // These are the second camera's values from addCameras: focal 4 and sensor 6.4 x 4.8, so
        // the field of view is 2 * atan(6.4 / 8), about 1.35 rad.
        val angle = call(dart, "getViewAngle", null) as Map<*, *>
        assertEquals(4.0, angle["focal"] as Double, 1e-6)
        assertEquals(6.4, angle["width"] as Double, 1e-6)
        assertEquals(4.8, angle["height"] as Double, 1e-6)
        assertEquals(2 * atan(6.4 / (2 * 4.0)), angle["fieldOfView"] as Double, 1e-6)
    }

    @Test
    fun viewAngleWithOneCameraIsNotFound() {
        addCameras(1)
        assertEquals("error Camera not found", call(dart, "getViewAngle", null))
    }

    @Test
    fun initPosenetLoadsTheModelAsset() {
        assertEquals("error Failed to load model", initPosenet("assets/missing.tflite"))
        assertEquals("ok", initPosenet(MODEL))
        // A failed reload leaves no half-loaded model for frames.
        assertEquals("error Failed to load model", initPosenet("assets/missing.tflite"))
        assertEquals("error Not init", call(dart, "runPoseNetOnFrame", frame()))
    }

    @Test
    fun poseLiesOnTheFramesBrightSquare() {
        initPosenet(MODEL)
        // Turning the model's input, or leaving out yBottom (the crop then reaches the bottom), moves no keypoint.
        for (args in listOf(frame(), frame() + ("rotation" to 90), frame() - "yBottom")) {
            // The reply is a JSON string, decoded into a Person with Gson.
            val person = Gson().fromJson(call(dart, "runPoseNetOnFrame", args) as String?, Person::class.java)
            // There is one keypoint per BodyPart, in enum order.
            assertEquals(BodyPart.values().toList(), person.keypoints.map { it.bodyPart })
            for (keyPoint in person.keypoints) {
                // The square's center in the turned frame, within one grid cell (30 pixels).
                assertTrue("$args: ${keyPoint.x}, ${keyPoint.y}", abs(keyPoint.x - 150) <= 30 && abs(keyPoint.y - 190) <= 30)
            }
        }
    }
}
