// Stand-in for TensorFlow Lite's Interpreter (its Android native library does not load on this
// JVM). It does not parse the model: as a plain stand-in for inference it fills the first output
// (heatmaps, [1][rows][cols][parts]) with, for each grid cell, the mean of the input values nearest
// that cell, and every other output with zeros, so keypoints follow the frame's bright parts.
package org.tensorflow.lite

import java.nio.ByteBuffer

interface Delegate

@Suppress("UNUSED_PARAMETER")
class Interpreter(model: ByteBuffer, options: Options) {
    /**
     * Options ignore every setting, while TensorFlow Lite's set threads, NNAPI and delegates.
     */
    class Options {
        fun setNumThreads(numThreads: Int) = this
        fun setUseNNAPI(useNNAPI: Boolean) = this
        fun addDelegate(delegate: Delegate) = this
    }

    @Suppress("UNCHECKED_CAST")
    fun runForMultipleInputsOutputs(inputs: Array<Any>, outputs: Map<Int, Any>) {
        outputs.values.forEach(::zero)
        val image = (inputs[0] as Array<Array<Array<FloatArray>>>)[0]
        val heatmaps = (outputs[0] as Array<Array<Array<FloatArray>>>)[0]
        val sums = Array(heatmaps.size) { FloatArray(heatmaps[0].size) }
        val counts = Array(heatmaps.size) { IntArray(heatmaps[0].size) }
        for (y in image.indices) for (x in image[y].indices) {
            val row = nearestCell(y, image.size, heatmaps.size)
            val col = nearestCell(x, image[y].size, heatmaps[0].size)
            sums[row][col] += image[y][x].sum()
            counts[row][col] += image[y][x].size
        }
        for (row in heatmaps.indices) for (col in heatmaps[row].indices) {
            heatmaps[row][col].fill(sums[row][col] / counts[row][col])
        }
    }

    private fun nearestCell(i: Int, size: Int, cells: Int) = Math.round(i * (cells - 1f) / (size - 1))

    private fun zero(array: Any?) {
        when (array) {
            is FloatArray -> array.fill(0f)
            is Array<*> -> array.forEach(::zero)
        }
    }
}
