// The start (README): Robolectric launches MainActivity; this example plays the phone's part (two
// cameras) and the Dart side, sending each channel method through the engine's DartExecutor and
// printing each reply.
package com.prisadex.vivafit

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.util.SizeF
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class VivafitExample {
    @Test
    fun start() {
        // Two cameras are added because getViewAngle reports the second one; with only one, the
        // plugin answers "error Camera not found", as MainActivityTest checks.
        addCameras(2)
        // setup() takes the activity through create, start and resume, so the engine and its
        // DartExecutor exist before any call.
        val dart = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine.dartExecutor
        // Order matters: initPosenet must come before runPoseNetOnFrame, which otherwise answers
        // "error Not init"; stopWorkout answers notImplemented.
        for ((method, args) in listOf(
            "getViewAngle" to null,
            "initPosenet" to mapOf("modelAsset" to MODEL, "numThreads" to 2, "cpu" to true),
            "runPoseNetOnFrame" to frame(),
            "stopWorkout" to null,
        )) {
            // Prints lines such as "stopWorkout -> notImplemented"; a call with no reply within 30
            // s prints null.
            println("$method -> ${call(dart, method, args)}")
        }
    }

    companion object {
        const val CHANNEL = "com.prisadex.vivafit.workout"
        const val MODEL = "assets/posenet_mobilenet_v1_100_257x257_multi_kpt_stripped.tflite"
        const val WIDTH = 320
        const val HEIGHT = 240

        /** The Dart side's view of a reply: the value, "error <code>" or "notImplemented". */
        class Reply : MethodChannel.Result {
            /**
             * Set after answer; call polls it to stop waiting.
             */
            var done = false
            var answer: Any? = null

            override fun success(result: Any?) = answer(result)
            /**
             * Keeps only the error code and drops the message and details.
             */
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = answer("error $errorCode")
            override fun notImplemented() = answer("notImplemented")

            private fun answer(value: Any?) {
                answer = value
                done = true
            }
        }

        /** Sends one call and idles the main looper until its reply arrives (30 s at most). */
        fun call(messenger: BinaryMessenger, method: String, args: Any?): Any? {
            val reply = Reply()
            // With the DartExecutor used here, the handler runs inside send; the loop below
            // catches a handler that answers later.
            messenger.send(CHANNEL, MethodCall(method, args), reply)
            val deadline = System.currentTimeMillis() + 30_000
            while (!reply.done && System.currentTimeMillis() < deadline) {
                // Idling runs the tasks posted to the main looper, so a reply posted there can
                // arrive.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(5)
            }
            // On timeout, answer is still null, the same as a success with null.
            return reply.answer
        }

        /** The phone's cameras: camera i has a sensor of 3.2 x 2.4 mm and a 2 mm lens, times i + 1. */
        fun addCameras(count: Int) {
            val manager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
            for (i in 0 until count) {
                val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
                // For i = 1 the sensor is 6.4 x 4.8 mm with a 4 mm lens, the values
                // MainActivityTest expects from getViewAngle.
                shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(3.2f * (i + 1), 2.4f * (i + 1)))
                shadowOf(characteristics).set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(2f * (i + 1)))
                // Camera ids are "0", "1" and so on.
                shadowOf(manager).addCamera("$i", characteristics)
            }
        }

        /**
         * A grey 320x240 camera frame with a bright 60-pixel square at x 99..158, y 120..179. Turned
         * -90 degrees, the square's center lies at (150, 190); yTop and yBottom crop rows 40..279 of
         * that turned frame, so one cell of PoseNet's 9x9 grid spans 30 pixels there.
         */
        fun frame(): Map<String, Any> {
            // Index i is row i / WIDTH and column i % WIDTH; for example, i = 38499 is row 120,
            // column 99, the square's first pixel.
            val luma = ByteArray(WIDTH * HEIGHT) { i ->
                if (i % WIDTH in 99 until 159 && i / WIDTH in 120 until 180) 235.toByte() else 128.toByte()
            }
            // A quarter-size plane of 128, the neutral chroma, serves as both the second and third
            // planes, so the frame stays grey apart from its brightness.
            val chroma = ByteArray(WIDTH * HEIGHT / 4) { 128.toByte() }
            return mapOf(
                "bytesList" to listOf(luma, chroma, chroma), "imageHeight" to HEIGHT, "imageWidth" to WIDTH,
                "rotation" to 0.0, "yTop" to 0.125, "yBottom" to 0.875,
            )
        }
    }
}
