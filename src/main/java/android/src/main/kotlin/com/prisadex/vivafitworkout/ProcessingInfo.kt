/*
 * Immutable record of a source frame's height, width, scale factor, crop origin, window size and
 * rotation.
 */
package android.src.main.kotlin.com.prisadex.vivafitworkout

data class ProcessingInfo(
    val sourceHeight: Int,
    val sourceWidth: Int,
    val scaling: Double,
    val startX: Int,
    val startY: Int,
    val windowSize: Int,
    val rotation: Float
)
