// Stand-in for RenderScript's YUV to RGB intrinsic on the device: converts the NV21 bytes of its
// input allocation to ARGB pixels (BT.601, video range) in the output allocation.
package stubs.renderscript

import android.renderscript.Allocation
import android.renderscript.ScriptIntrinsicYuvToRGB
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers

@Implements(ScriptIntrinsicYuvToRGB::class)
class ShadowScriptIntrinsicYuvToRGB {
    @RealObject
    lateinit var realScript: ScriptIntrinsicYuvToRGB

    @Implementation
    fun forEach(aout: Allocation) {
        val input = ReflectionHelpers.getField<Allocation>(realScript, "mInput")
        // It always decodes the input bytes as NV21, whereas the real intrinsic follows the YUV
        // format set on the input's Type.
        val nv21 = Shadow.extract<ShadowAllocation>(input).bytes
        val width = aout.type.x
        val height = aout.type.y
        Shadow.extract<ShadowAllocation>(aout).pixels = IntArray(width * height) { i ->
            val x = i % width
            val y = i / width
            // Below the Y plane, each 2x2 block shares one V and one U byte, in that order.
            val vu = width * height + (y / 2) * width + (x / 2) * 2
            val luma = 298 * ((nv21[i].toInt() and 0xFF) - 16)
            val v = (nv21[vu].toInt() and 0xFF) - 128
            val u = (nv21[vu + 1].toInt() and 0xFF) - 128
            val r = clamp((luma + 409 * v + 128) shr 8)
            val g = clamp((luma - 100 * u - 208 * v + 128) shr 8)
            val b = clamp((luma + 516 * u + 128) shr 8)
            (0xFF shl 24) or (r shl 16) or (g shl 8) or b
        }
    }

    private fun clamp(c: Int) = c.coerceIn(0, 255)
}
