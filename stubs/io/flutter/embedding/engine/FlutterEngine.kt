// Stand-in for the Flutter engine, which is not served here: it only holds the DartExecutor through
// which the platform and whoever plays the Dart side call each other.
package io.flutter.embedding.engine

import io.flutter.embedding.engine.dart.DartExecutor

/**
 * Takes no Context, unlike Flutter's FlutterEngine, whose constructors need one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()
}
