/*
 * Enumerates three hardware choices, CPU, NNAPI and GPU, as plain constants.
 */
package android.src.main.kotlin.com.prisadex.vivafitworkout

enum class Device {
    CPU,
    NNAPI,
    GPU
}
