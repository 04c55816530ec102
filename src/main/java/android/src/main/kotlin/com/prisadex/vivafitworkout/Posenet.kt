/*
 * Runs PoseNet through a TensorFlow Lite interpreter and turns its output into one Person.
 * initialize must come first: it sets the thread count and device on the options and memory-maps
 * the model asset. estimateSinglePose reads the lateinit interpreter, so it throws if initialize
 * never ran. Each estimate normalises the bitmap into a [1][height][width][3] input and sizes the
 * heatmap and offset outputs from the bitmap. For each BodyPart it then takes the top heatmap
 * cell, moved by that cell's offset.
 */
package android.src.main.kotlin.com.prisadex.vivafitworkout

import android.content.Context
import android.graphics.Bitmap

import org.tensorflow.lite.Interpreter
import org.tensorflow.lite.gpu.GpuDelegate

import java.io.FileInputStream
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

import kotlin.math.exp

/**
 * Runs the PoseNet model from the app's assets on a model-sized bitmap and decodes a single pose.
 */
class Posenet(
    private val context: Context,
    private val filename: String,
    private val device: Device,
    private val numThreads: Int
) {
    companion object {
        // Model input pixels per output grid cell: 257 pixels give a 9x9 grid.
        private const val OUTPUT_STRIDE = 32
        private const val IMAGE_MEAN = 127.5f
        private const val IMAGE_STD = 127.5f
    }

    private lateinit var interpreter: Interpreter

    fun initialize() {
        val options = Interpreter.Options().setNumThreads(numThreads)
        when (device) {
            Device.CPU -> {}
            Device.NNAPI -> options.setUseNNAPI(true)
            Device.GPU -> options.addDelegate(GpuDelegate())
        }
        interpreter = Interpreter(loadModelFile(), options)
    }

    /**
     * The asset is memory-mapped, not copied, so openFd needs it stored uncompressed; closing the
     * descriptor afterwards does not unmap the buffer.
     */
    private fun loadModelFile(): MappedByteBuffer = context.assets.openFd(filename).use { fd ->
        FileInputStream(fd.fileDescriptor).channel
            .map(FileChannel.MapMode.READ_ONLY, fd.startOffset, fd.declaredLength)
    }

    fun estimateSinglePose(bitmap: Bitmap): Person {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        // Each channel is normalised to [-1, 1].
        val input = Array(1) {
            Array(height) { y ->
                Array(width) { x ->
                    val pixel = pixels[y * width + x]
                    // c = 0, 1, 2 shifts by 16, 8, 0, taking red, green and blue from the ARGB
                    // int; 255 becomes 1 and 0 becomes -1.
                    FloatArray(3) { c -> ((pixel shr (16 - 8 * c) and 0xFF) - IMAGE_MEAN) / IMAGE_STD }
                }
            }
        }
        // For a 240-pixel side, 239 / 32 + 1 = 8 cells.
        val rows = (height - 1) / OUTPUT_STRIDE + 1
        val cols = (width - 1) / OUTPUT_STRIDE + 1
        val parts = BodyPart.values().size
        val heatmaps = Array(1) { Array(rows) { Array(cols) { FloatArray(parts) } } }
        // Offsets hold y at index k and x at index k + parts, in pixels.
        val offsets = Array(1) { Array(rows) { Array(cols) { FloatArray(2 * parts) } } }
        interpreter.runForMultipleInputsOutputs(arrayOf(input), mapOf(0 to heatmaps, 1 to offsets))

        val person = Person()
        for ((k, part) in BodyPart.values().withIndex()) {
            // Starts at cell (0, 0), and only a strictly higher score moves it, so ties keep the
            // first cell in row order.
            var (topRow, topCol) = 0 to 0
            for (row in 0 until rows) for (col in 0 until cols) {
                if (heatmaps[0][row][col][k] > heatmaps[0][topRow][topCol][k]) {
                    topRow = row
                    topCol = col
                }
            }
            val keyPoint = KeyPoint()
            keyPoint.bodyPart = part
            // Spreads rows - 1 steps over the full height and then adds the offset; with 9 rows
            // and 257 pixels, row 4 gives 4 / 8 * 257 = 128.5 plus the offset.
            keyPoint.y = (topRow / (rows - 1f) * height + offsets[0][topRow][topCol][k]).toInt()
            keyPoint.x = (topCol / (cols - 1f) * width + offsets[0][topRow][topCol][k + parts]).toInt()
            keyPoint.score = sigmoid(heatmaps[0][topRow][topCol][k])
            person.keypoints.add(keyPoint)
        }
        // Each score is a sigmoid, so the mean lies in (0, 1).
        person.score = person.keypoints.map { it.score }.average().toFloat()
        return person
    }

    private fun sigmoid(x: Float) = (1.0f / (1.0f + exp(-x)))
}
