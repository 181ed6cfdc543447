// Stand-in for the Flutter engine's DartExecutor, which is not served here: whoever plays the Dart
// side calls the platform's channel handlers through it and gets each call the platform makes.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    val binaryMessenger: BinaryMessenger get() = this

    /** Plays the Dart side: receives each call that the platform makes, with its channel. */
    var dartSide: ((channel: String, call: MethodCall) -> Unit)? = null

    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /**
     * Stores a MethodCallHandler directly, where Flutter's DartExecutor takes a
     * BinaryMessageHandler working on ByteBuffer messages.
     */
    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /**
     * Hands the call straight to dartSide and drops it when dartSide is null; Flutter encodes it
     * and sends bytes to Dart.
     */
    override fun send(channel: String, call: MethodCall) {
        dartSide?.invoke(channel, call)
    }

    /** Calls [method] on [channel] as the Dart side would; with no handler, not implemented. */
    fun call(channel: String, method: String, arguments: Any? = null): Reply {
        val reply = Reply()
        val handler = handlers[channel] ?: return reply.apply { notImplemented() }
        handler.onMethodCall(MethodCall(method, arguments), reply)
        return reply
    }

    /** "success" with a value, "error" with code, message and details, or "notImplemented". */
    class Reply : MethodChannel.Result {
        var kind: String? = null
        var value: Any? = null

        override fun success(result: Any?) {
            kind = "success"
            value = result
        }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            kind = "error"
            value = listOf(errorCode, errorMessage, errorDetails)
        }

        override fun notImplemented() {
            kind = "notImplemented"
        }

        override fun toString() = listOfNotNull(kind, value).joinToString(" ")
    }
}
