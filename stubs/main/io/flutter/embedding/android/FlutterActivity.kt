// Stand-in for Flutter's FlutterActivity: an Activity that creates the engine, lets the app
// configure it, and attaches and detaches the plugins with the activity.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Unlike Flutter's FlutterActivity, it shows no Flutter view and runs no Dart code.
 */
open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine()
        configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.attachToActivity(this)
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    override fun onDestroy() {
        flutterEngine.plugins.detachFromActivity()
        flutterEngine.destroy()
        super.onDestroy()
    }
}
