/*
 * Bridges a Flutter method channel to native pose estimation and camera queries. onMethodCall
 * dispatches three method names: one reports a camera's sensor size, focal length and field of
 * view, one builds a Posenet model and an ImageProcessor from an asset, and one runs a frame
 * through them. isInit guards the frame path, so initPosenet must succeed before runPoseNetOnFrame
 * does any work. The activity set by the ActivityAware callbacks supplies the context for model
 * loading and for the camera service.
 */
package com.prisadex.vivafitworkout

import android.app.Activity
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Build
import android.src.main.kotlin.com.prisadex.vivafitworkout.Device
import android.src.main.kotlin.com.prisadex.vivafitworkout.ImageProcessor
import android.src.main.kotlin.com.prisadex.vivafitworkout.Posenet
import android.util.SizeF

import com.google.gson.Gson

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry.Registrar

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import kotlin.math.atan
import kotlin.math.max

/** VivafitWorkoutPlugin */
class VivafitWorkoutPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
    companion object {
        /**
         * Registration path for the older embedding: it binds a new instance to the same channel
         * name, and nothing on this path sets mActivity.
         */
        @JvmStatic
        fun registerWith(registrar: Registrar) {
            val channel = MethodChannel(registrar.messenger(), "com.prisadex.vivafit.workout")
            channel.setMethodCallHandler(VivafitWorkoutPlugin())
        }

        /**
         * onMethodCall matches call.method against these strings, so the Dart side must send
         * exactly these names.
         */
        @JvmStatic
        val CAMERA_ANGLE = "getViewAngle"
        @JvmStatic
        val TF_INIT = "initPosenet"
        @JvmStatic
        val TF_RUN_POSENET = "runPoseNetOnFrame"
    }

    private lateinit var channel: MethodChannel

    private val gson = Gson()
    /**
     * Set to true only after loadModel has built both posenet and imageProcessor, and checked
     * before every frame.
     */
    private var isInit = false
    private lateinit var posenet: Posenet
    private lateinit var imageProcessor: ImageProcessor

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        channel = MethodChannel(flutterPluginBinding.flutterEngine.dartExecutor, "com.prisadex.vivafit.workout")
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            VivafitWorkoutPlugin.CAMERA_ANGLE -> {
                // Queries index 1 of the camera id list, which is the second camera that the
                // manager reports.
                getCameraViewAngle(1, result)
            }

            VivafitWorkoutPlugin.TF_INIT -> {
                // call.arguments() is inferred as Map<String, *>, so Flutter must send a map for
                // this call and for the frame call.
                loadModel(call.arguments(), result)
            }

            VivafitWorkoutPlugin.TF_RUN_POSENET -> {
                runPoseNetOnFrame(call.arguments(), result)
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
    }

    private fun loadModel(
        arguments: Map<String, *>,
        result: Result
    ) {
        try {
            val modelAsset = arguments["modelAsset"].toString()
            // If numThreads is missing, it defaults to 4.
            val numThreads = arguments["numThreads"] as Int? ?: 4
            // cpu == true picks NNAPI above API level P and CPU otherwise; any other value,
            // including a missing key, picks GPU.
            val device = if (arguments["cpu"] == true) {
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
                    Device.NNAPI
                } else {
                    Device.CPU
                }
            } else {
                Device.GPU
            }
            val modelPath = "flutter_assets/$modelAsset"
            // Until this load succeeds, frames are rejected instead of reaching a half-loaded model.
            isInit = false

            posenet = Posenet(
                    mActivity.applicationContext,
                    modelPath,
                    device,
                    numThreads
            )
            posenet.initialize()
            imageProcessor = ImageProcessor(mActivity.applicationContext)
            result.success("ok")
            isInit = true
        } catch (e: Exception) {
            // When loading fails, isInit stays false from the reset above, so later frames get the
            // Not init error.
            result.error("Failed to load model", e.message, e)
        }

    }

    private fun runPoseNetOnFrame(args: Map<String, *>, result: Result) {
        if (!isInit) {
            result.error("Not init", "Not init", null)
            return
        }

        // Decoding and inference run on the IO dispatcher, and this call returns before the Result
        // is answered.
        CoroutineScope(Dispatchers.IO).launch {
            val bytesList = args["bytesList"] as List<ByteArray>
            val imageHeight = args["imageHeight"] as Int
            val imageWidth = args["imageWidth"] as Int
            // Rotation may arrive as any Number; for example, the int 90 becomes 90f, and a
            // missing value becomes 0f.
            val rotation = ((args["rotation"] ?: 0f) as Number).toFloat()
            val yTop = args["yTop"] as Double? ?: 0.0
            // If the keys are missing, yTop defaults to 0.0 and yBottom to 1.0.
            val yBottom = args["yBottom"] as Double? ?: 1.0

            val (bitmap, info) = imageProcessor.prepareBitmap(bytesList, imageHeight, imageWidth, rotation, yTop, yBottom)

            val person = posenet.estimateSinglePose(bitmap)
            // The bitmap is recycled right after inference, because the postprocessing step uses
            // only the keypoints and info.
            bitmap.recycle()
            person.keypoints = imageProcessor.postprocessKeypoints(person.keypoints, info)

            // Results must be delivered to Flutter on the main thread
            CoroutineScope(Dispatchers.Main).launch {
                // Gson serializes the Person, keypoints included, to a JSON string for Dart.
                result.success(gson.toJson(person))
            }
        }
    }

    /**
     * fieldOfView is 2·atan(longer sensor side / (2·focal)) in radians; for example, a 6.17×4.55
     * sensor at focal length 4.0 gives 2·atan(0.771) ≈ 1.31 rad.
     */
    @Throws(Exception::class)
    private fun getCameraViewAngle(camNum: Int, result: Result) {
        val manager: CameraManager = mActivity.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        val cameraList = manager.cameraIdList
        // camNum is an index, so it must be below the list size; if the device has fewer cameras,
        // the call answers with an error.
        if (cameraList.size > camNum) {
            val characteristics: CameraCharacteristics = manager.getCameraCharacteristics(cameraList[camNum])
            // !! throws if the characteristic is absent, and that exception leaves the method
            // without a Result.
            val physicalSize: SizeF = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE)!!
            val focalLength = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)!![0]

            val mapCam = hashMapOf<String, Any>()
            mapCam["focal"] = focalLength.toDouble()
            mapCam["width"] = physicalSize.width.toDouble()
            mapCam["height"] = physicalSize.height.toDouble()
            mapCam["fieldOfView"] = 2 * atan(max(physicalSize.width.toDouble(), physicalSize.height.toDouble()) / (2 * focalLength.toDouble()))
            result.success(mapCam)

        } else {
            result.error("Camera not found", null, null)
        }
    }


    /// Activity binding

    private lateinit var mActivity: Activity

    /**
     * loadModel and getCameraViewAngle read mActivity; until this runs, reading that lateinit
     * property throws.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        mActivity = binding.activity
    }

    /**
     * mActivity keeps pointing at the old activity until the reattach callback replaces it.
     */
    override fun onDetachedFromActivityForConfigChanges() {

    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        mActivity = binding.activity
    }

    override fun onDetachedFromActivity() {

    }
}
