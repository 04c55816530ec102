// Stand-in for Flutter's MethodChannel, MethodCall, BinaryMessenger and PluginRegistry.Registrar
// (Flutter's engine is served by no registry here). No message codec: values pass as the codec
// would hand them over.
package io.flutter.plugin.common

class MethodCall(val method: String, private val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> arguments(): T = arguments as T
}

interface BinaryMessenger {
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /**
     * Flutter wraps the handler so that a thrown RuntimeException becomes an error reply; here the
     * exception reaches the caller.
     */
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)
}

interface PluginRegistry {
    /** What the older embedding hands to a plugin's registerWith. */
    interface Registrar {
        fun messenger(): BinaryMessenger
    }
}
