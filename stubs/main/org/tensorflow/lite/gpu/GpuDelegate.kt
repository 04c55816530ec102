// Stand-in for TensorFlow Lite's GPU delegate: there is no GPU here; the stand-in Interpreter
// runs the same way with or without it.
package org.tensorflow.lite.gpu

import org.tensorflow.lite.Delegate

/**
 * Unlike TensorFlow Lite's, it holds no GPU resources and has no close.
 */
class GpuDelegate : Delegate
