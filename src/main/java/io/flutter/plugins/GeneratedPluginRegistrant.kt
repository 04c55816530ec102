/*
 * Adds VivafitWorkoutPlugin to the engine, whose registry calls the plugin's onAttachedToEngine as
 * soon as it is added.
 */
package io.flutter.plugins

import com.prisadex.vivafitworkout.VivafitWorkoutPlugin
import io.flutter.embedding.engine.FlutterEngine

/** The app's plugin registrant: adds each plugin of the app to the engine. */
object GeneratedPluginRegistrant {
    @JvmStatic
    fun registerWith(flutterEngine: FlutterEngine) {
        flutterEngine.plugins.add(VivafitWorkoutPlugin())
    }
}
