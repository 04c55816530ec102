// Stand-in for the plugin registry of Flutter's engine: it attaches plugins to the engine and the
// ActivityAware ones to the activity.
package io.flutter.embedding.engine.plugins

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

class PluginRegistry(engine: FlutterEngine) {
    private val binding = FlutterPlugin.FlutterPluginBinding(engine)
    private val plugins = mutableListOf<FlutterPlugin>()

    /**
     * Unlike Flutter's, it adds duplicates and does not attach a late ActivityAware plugin to a
     * current activity.
     */
    fun add(plugin: FlutterPlugin) {
        plugins.add(plugin)
        plugin.onAttachedToEngine(binding)
    }

    fun attachToActivity(activity: Activity) =
        plugins.filterIsInstance<ActivityAware>().forEach { it.onAttachedToActivity(ActivityPluginBinding(activity)) }

    fun detachFromActivity() = plugins.filterIsInstance<ActivityAware>().forEach { it.onDetachedFromActivity() }

    fun removeAll() {
        plugins.forEach { it.onDetachedFromEngine(binding) }
        plugins.clear()
    }
}
