// Stand-in for Flutter's engine: it holds the DartExecutor and the plugins.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.embedding.engine.plugins.PluginRegistry

/**
 * Unlike Flutter's engine, it needs no Context and loads no native code.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
    val plugins = PluginRegistry(this)

    fun destroy() = plugins.removeAll()
}
