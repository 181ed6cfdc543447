// The app's start, not a test (it asserts nothing): launches MainActivity under Robolectric and
// plays the Dart side over "stallios/voice", printing each reply and event. README.md lists its -D
// input.
package com.quataren.stallios

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.os.Bundle
import android.speech.RecognitionService
import android.speech.SpeechRecognizer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class VoiceStart {
    /**
     * Splits a system property on separator and drops blank pieces, so an unset property gives an
     * empty list and -Dbias=" a, ,b" gives [a, b].
     */
    private fun list(name: String, separator: Char = ',') =
        System.getProperty(name, "").split(separator).map { it.trim() }.filter { it.isNotEmpty() }

    @Test
    fun run() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        fun streams() = "system muted: ${audio.isStreamMute(AudioManager.STREAM_SYSTEM)}, " +
            "notification muted: ${audio.isStreamMute(AudioManager.STREAM_NOTIFICATION)}"
        val dart = activity.flutterEngine!!.dartExecutor
        // Prints every call the activity makes toward Dart, on any channel, indented under the
        // call that caused it.
        dart.dartSide = { channel, call ->
            println("   <- $channel ${call.method} ${call.arguments}")
        }
        // Prints the reply together with both streams' mute state, so each call's effect on muting
        // shows next to it.
        fun call(method: String, arguments: Map<String, Any?>? = null) {
            println("-> $method ${arguments ?: ""}")
            println("   reply: ${dart.call("stallios/voice", method, arguments)}; ${streams()}")
        }

        call("sdk")
        // Registers a fake recognition service unless -Drecognizer=none, which leaves start to run
        // with no recognizer available.
        if (System.getProperty("recognizer") != "none") {
            val service = ComponentName("org.example.speech", ".Recognizer")
            val filter = IntentFilter(RecognitionService.SERVICE_INTERFACE)
            shadowOf(activity.packageManager).apply {
                addServiceIfNotPresent(service)
                addIntentFilterForService(service, filter)
            }
        }
        // Defaults are fr_FR and a 15000 ms pause; a pauseFor that is not an integer throws before
        // any start.
        val arguments = mapOf(
            "locale" to System.getProperty("locale", "fr_FR"),
            "bias" to list("bias"),
            "switch" to list("switch"),
            "pauseFor" to System.getProperty("pauseFor", "15000").toInt(),
        )
        call("start", arguments)
        // Runs only when a SpeechRecognizer has been made; it then drives that recognizer's
        // listener by hand.
        ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }?.run {
            val extras = lastRecognizerIntent.extras!!
            println("   the recognizer got ${lastRecognizerIntent.action} with:")
            for (key in extras.keySet().sorted()) println("     $key = ${extras.get(key)}")
            val words = list("words", '|').ifEmpty { listOf("bonjour tout le monde") }
            fun heard(words: List<String>) = Bundle().apply {
                putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, ArrayList(words))
            }
            triggerOnReadyForSpeech(Bundle())
            // The partial result is the first word of the first phrase, e.g. "bonjour" from the
            // default.
            triggerOnPartialResults(heard(listOf(words[0].substringBefore(' '))))
            triggerOnEndOfSpeech()
            // Stop comes after end of speech and before the results, an order in which a final
            // event is still expected.
            call("stop")
            triggerOnResults(heard(words).apply {
                // Scores are left out when -Dscores is unset; DETECTED_LANGUAGE is null when
                // -Dlanguage is unset.
                val scores = list("scores").map { it.toFloat() }.toFloatArray()
                if (scores.isNotEmpty()) putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, scores)
                putString(SpeechRecognizer.DETECTED_LANGUAGE, System.getProperty("language"))
            })
        }
        call("cancel")
        call("translate")
        // A second start leaves a session for pause and destroy to tear down.
        call("start", arguments)
        controller.pause()
        println("paused; ${streams()}")
        controller.stop().destroy()
        val recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer()?.let { shadowOf(it) }
        println("destroyed; ${streams()}; recognizer destroyed: ${recognizer?.isDestroyed}")
    }
}
