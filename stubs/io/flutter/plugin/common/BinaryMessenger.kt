// Stand-in for the Flutter engine's BinaryMessenger, which is not served here: it carries method
// calls on named channels between the platform and the Dart side, as they are, with no encoding.
package io.flutter.plugin.common

/**
 * Carries MethodCall objects, not the ByteBuffer messages of Flutter's BinaryMessenger.
 */
interface BinaryMessenger {
    /** Sets the platform's handler for the calls that the Dart side makes on [channel]. */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** Hands a call that the platform makes on [channel] to the Dart side. */
    fun send(channel: String, call: MethodCall)
}
