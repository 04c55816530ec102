// Stand-in for RenderScript's Allocation data on the device: Robolectric's RenderScript moves no
// data, so this shadow keeps the bytes copied in and the pixels a script writes, and copies those
// pixels out to a bitmap.
package stubs.renderscript

import android.graphics.Bitmap
import android.renderscript.Allocation
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Allocation::class)
class ShadowAllocation {
    var bytes = ByteArray(0)
    var pixels = IntArray(0)

    @Implementation
    fun copyFrom(d: ByteArray) {
        bytes = d.copyOf()
    }

    @Implementation
    fun copyTo(b: Bitmap) = b.setPixels(pixels, 0, b.width, 0, 0, b.width, b.height)
}
