/*
 * Turns three camera YUV planes into a square RGB bitmap of model size, and maps keypoints found
 * in that bitmap back onto the rotated camera frame. prepareBitmap joins the planes into one NV21
 * buffer, converts it through a lazily built RenderScript intrinsic, turns it by -90 degrees,
 * crops a centred square, scales it to 257x257 and may rotate it again. It records the crop offset
 * and size, scale and rotation in a ProcessingInfo. postprocessKeypoints reads rotation,
 * windowSize and the offsets from that info, so it needs the info from the same frame's
 * prepareBitmap call.
 */
package android.src.main.kotlin.com.prisadex.vivafitworkout

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type

import java.nio.ByteBuffer

class ImageProcessor(private val context: Context) {
    companion object {
        // Model input height.
        const val MODEL_HEIGHT = 257

        // Model input width.
        const val MODEL_WIDTH = 257
    }

    // One RenderScript context and script serve every frame.
    private val rs by lazy { RenderScript.create(context) }
    /**
     * Built once on first use and shared by every conversion; its U8_4 element gives four bytes
     * per output pixel.
     */
    private val yuvToRgbIntrinsic by lazy { ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs)) }

    private fun renderScriptNV21ToRGBA888(
        width: Int,
        height: Int,
        nv21: ByteArray,
    ): Allocation {
        // The input is one flat byte row as long as the whole NV21 buffer, and the intrinsic works
        // out the planes itself.
        val yuvType = Type.Builder(rs, Element.U8(rs)).setX(nv21.size)
        val inputAllocation = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT)

        val rgbaType = Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height)
        val outputAllocation = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT)

        inputAllocation.copyFrom(nv21)

        yuvToRgbIntrinsic.setInput(inputAllocation)
        yuvToRgbIntrinsic.forEach(outputAllocation)
        // Only the input is freed here; the caller owns the returned output allocation and must
        // destroy it, as feedInputTensorFrame does.
        inputAllocation.destroy()
        return outputAllocation
    }

    fun prepareBitmap(
        yuvBytes: List<ByteArray>,
        height: Int,
        width: Int,
        rotation: Float,
        yMin: Double,
        yMax: Double,
    ): Pair<Bitmap, ProcessingInfo> {
        val rgbBitmap = feedInputTensorFrame(yuvBytes, height, width)

        // Rotate the image to appropriate orientation.
        val matrix = Matrix()
        matrix.postRotate(-90.0f)
        // The turn swaps the axes, so a 640x480 frame becomes 480 wide and 640 tall;
        // ProcessingInfo stores these swapped sizes.
        val rotatedBitmap = Bitmap.createBitmap(rgbBitmap, 0, 0, width, height, matrix, true)

        // Crop a rectangle image from the center
        val (croppedBitmap, crop) = cropBitmap(rotatedBitmap, yMin, yMax)

        val scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, MODEL_WIDTH, MODEL_HEIGHT, true)
        // This is the crop side divided by 257, so a 480-pixel crop gives about 1.87.
        val scaling = croppedBitmap.width / MODEL_WIDTH.toDouble()

        var processedBitmap = scaledBitmap
        // A zero angle skips the second copy, so scaledBitmap itself is returned.
        if (rotation != 0f) {
            val secondMatrix = Matrix()
            secondMatrix.postRotate(rotation)
            processedBitmap = Bitmap.createBitmap(
                scaledBitmap,
                0,
                0,
                scaledBitmap.width,
                scaledBitmap.height,
                secondMatrix,
                true
            )
        }

        val (startX, startY, cropSize) = crop
        val processingInfo = ProcessingInfo(
            rotatedBitmap.height,
            rotatedBitmap.width,
            scaling,
            startX,
            startY,
            cropSize,
            rotation
        )

        rgbBitmap.recycle()
        rotatedBitmap.recycle()
        croppedBitmap.recycle()
        // scaledBitmap is freed only when a rotated copy replaced it, because otherwise it is the
        // returned bitmap.
        if (processedBitmap != scaledBitmap) {
            scaledBitmap.recycle()
        }

        return Pair(processedBitmap, processingInfo)
    }

    private fun feedInputTensorFrame(bytesList: List<ByteArray>, imageHeight: Int, imageWidth: Int): Bitmap {
        val Y = ByteBuffer.wrap(bytesList[0])
        val U = ByteBuffer.wrap(bytesList[1])
        val V = ByteBuffer.wrap(bytesList[2])

        val ySize = Y.remaining()
        val uSize = U.remaining()
        val vSize = V.remaining()

        val nv21 = ByteArray(ySize + uSize + vSize)

        Y.get(nv21, 0, ySize)
        // The V bytes go before the U bytes in the buffer.
        V.get(nv21, ySize, vSize) // Swap U and V
        U.get(nv21, ySize + vSize, uSize)
        val inputBitmap = Bitmap.createBitmap(
            imageWidth,
            imageHeight,
            Bitmap.Config.ARGB_8888
        )
        val outputAllocation = renderScriptNV21ToRGBA888(imageWidth, imageHeight, nv21)
        outputAllocation.copyTo(inputBitmap)
        outputAllocation.destroy()

        return inputBitmap
    }

    fun postprocessKeypoints(
        keypoints: MutableList<KeyPoint>,
        processingInfo: ProcessingInfo
    ): MutableList<KeyPoint> {
        val rotation = processingInfo.rotation
        val windowSize = processingInfo.windowSize
        val startX = processingInfo.startX
        val startY = processingInfo.startY
        // prepareBitmap turned the square model input about its center; this turns keypoints back.
        val unrotate = Matrix()
        // The turn is about the model centre (128.5, 128.5), which matches the rotation
        // prepareBitmap applied to the square input.
        unrotate.setRotate(-rotation, MODEL_WIDTH / 2f, MODEL_HEIGHT / 2f)
        for (i in 0 until keypoints.size) {
            val point = floatArrayOf(keypoints[i].x.toFloat(), keypoints[i].y.toFloat())
            unrotate.mapPoints(point)
            // update keypoint point with multiplying by window ratio and adding left and top
            keypoints[i].x =
                (point[0] * windowSize.toDouble() / MODEL_WIDTH).toInt()
            keypoints[i].y =
                (point[1] * windowSize.toDouble() / MODEL_HEIGHT).toInt()
            keypoints[i].x = keypoints[i].x + startX
            keypoints[i].y = keypoints[i].y + startY
        }

        return keypoints
    }

    /**
     * Crops a square whose side is the smaller of the yMin..yMax band height and the width,
     * centred across the width. For a 480x640 bitmap with yMin 0.1 and yMax 0.9, top is 64 and the
     * band is 512, so the side is 480 and startX is 0.
     */
    private fun cropBitmap(bitmap: Bitmap, yMin: Double, yMax: Double): Pair<Bitmap, Triple<Int, Int, Int>> {
        val top = (bitmap.height * yMin).toInt()
        val height = (bitmap.height * yMax).toInt() - top
        val maxSize = Math.min(height, bitmap.width)
        val startX = (bitmap.width - maxSize) / 2
        val croppedBitmap = Bitmap.createBitmap(bitmap, startX, top, maxSize, maxSize)
        return Pair(croppedBitmap, Triple(startX, top, maxSize))
    }
}
