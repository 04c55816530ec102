// Stand-in for Flutter's DartExecutor: the BinaryMessenger between the Dart side and the plugins.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** Hands the Dart side's call to the channel's handler; with none, Flutter answers notImplemented. */
    override fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        // Flutter's send goes to Dart code; this one calls the platform handler at once.
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
