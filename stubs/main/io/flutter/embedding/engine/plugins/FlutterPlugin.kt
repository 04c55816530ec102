// Stand-in for Flutter's FlutterPlugin interface.
package io.flutter.embedding.engine.plugins

import io.flutter.embedding.engine.FlutterEngine

interface FlutterPlugin {
    /**
     * Unlike Flutter's, this binding holds only the engine, with no context or messenger.
     */
    class FlutterPluginBinding(val flutterEngine: FlutterEngine)

    fun onAttachedToEngine(flutterPluginBinding: FlutterPluginBinding)
    fun onDetachedFromEngine(binding: FlutterPluginBinding)
}
