// Stand-in for the Flutter engine's MethodChannel, which is not served here: a named channel on a
// BinaryMessenger, whose handler answers the Dart side's calls and which calls the Dart side.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    /** The reply to one call: a value, an error or not implemented. */
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    /**
     * Has no Result overload, unlike Flutter's, so Dart cannot reply to these calls.
     */
    fun invokeMethod(method: String, arguments: Any?) = messenger.send(name, MethodCall(method, arguments))
}
