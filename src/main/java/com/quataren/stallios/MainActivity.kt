/*
 * Bridges Dart and the Android speech recognizer over one MethodChannel: Dart calls start, stop,
 * cancel or sdk, and recognizer callbacks come back as "event" calls carrying a type plus optional
 * extras. start builds a recognition Intent from the call arguments, mutes the system and
 * notification streams, creates or reuses a single SpeechRecognizer and begins listening. The
 * recognizer, the muted-stream list and the active flag are shared across these paths. Streams
 * muted here are put back by unmuteBeeps, which onPause and tearDown call, and tearDown also
 * releases the recognizer.
 */
package com.quataren.stallios

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.util.Log
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Reconnaissance vocale Android via l'API native (android.speech.SpeechRecognizer),
 * pilotée depuis Dart par le MethodChannel « stallios/voice ». Les événements du
 * moteur sont renvoyés en Dart par la méthode « event ».
 */
class MainActivity : FlutterActivity() {
    /**
     * Null until configureFlutterEngine runs; send uses a safe call, so events raised before then
     * are dropped.
     */
    private var channel: MethodChannel? = null
    /**
     * Created by the first start and reused after that; only tearDown nulls it, so the next start
     * builds a fresh instance with a new listener.
     */
    private var recognizer: SpeechRecognizer? = null

    /** Streams AudioManager coupés pendant l'écoute, à remettre en fin de session. */
    private val muted = mutableListOf<Int>()
    /**
     * Set just before startListening, cleared by onError, onResults and tearDown(); start() uses it
     * to cancel a session still in progress.
     */
    private var active = false

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "stallios/voice")
        channel!!.setMethodCallHandler { call, result ->
            when (call.method) {
                "start" -> {
                    // Problems in start are reported as "error" events, not through result, so
                    // Dart always gets success here right away.
                    start(call)
                    result.success(null)
                }
                "stop" -> {
                    // Finalise un résultat depuis l'audio capté, s'il y en a un.
                    recognizer?.stopListening()
                    // With no recognizer this does nothing and still reports success.
                    result.success(null)
                }
                "cancel" -> {
                    // Releases the recognizer fully, so the next start has to create a new one.
                    tearDown()
                    result.success(null)
                }
                "sdk" -> result.success(Build.VERSION.SDK_INT)
                else -> result.notImplemented()
            }
        }
    }

    private fun send(type: String, extra: Map<String, Any?> = emptyMap()) {
        // The "type" entry comes first and extra is added after it, so a "type" key inside extra
        // would replace it.
        channel?.invokeMethod("event", mapOf("type" to type) + extra)
    }

    // Coupe les canaux système et notification pour masquer les bips du moteur.
    private fun muteBeeps() {
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (stream in intArrayOf(AudioManager.STREAM_SYSTEM, AudioManager.STREAM_NOTIFICATION)) {
            // Streams already recorded are skipped, so repeated start calls never record a stream
            // twice.
            if (stream in muted) continue
            try {
                // Streams that were already muted are left out of the list, so unmuteBeeps never
                // unmutes them.
                if (audio.isStreamMute(stream)) continue
                audio.adjustStreamVolume(stream, AudioManager.ADJUST_MUTE, 0)
                // A stream is recorded only if it reports muted after the call, so a mute that did
                // not take effect is never undone.
                if (audio.isStreamMute(stream)) muted.add(stream)
            } catch (e: Exception) {
                Log.w("stallios-voice", "canal $stream non coupé : $e")
            }
        }
        Log.i("stallios-voice", "canaux coupés : $muted")
    }

    private fun unmuteBeeps() {
        // The early return makes repeated calls cheap, for example onPause followed by onDestroy.
        if (muted.isEmpty()) return
        val audio = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        for (stream in muted) {
            try {
                audio.adjustStreamVolume(stream, AudioManager.ADJUST_UNMUTE, 0)
            } catch (e: Exception) {
                Log.w("stallios-voice", "canal $stream non remis : $e")
            }
        }
        Log.i("stallios-voice", "canaux remis : $muted")
        // Cleared after the loop, so streams whose unmute threw are also forgotten and the next
        // session starts from an empty list.
        muted.clear()
    }

    private fun tearDown() {
        active = false
        unmuteBeeps()
        recognizer?.let {
            // The field is cleared before the calls, so the instance is dropped even if cancel or
            // destroy throws.
            recognizer = null
            try {
                // The listener is detached first, so late callbacks from this instance are not
                // sent as events.
                it.setRecognitionListener(null)
                it.cancel()
                it.destroy()
            } catch (e: Exception) {
                // Les erreurs à la destruction sont ignorées.
            }
        }
    }

    /**
     * Only audio is restored here; the recognizer and the active flag are left as they are.
     */
    override fun onPause() {
        // Remet les canaux coupés quand l'activité passe en arrière-plan.
        unmuteBeeps()
        super.onPause()
    }

    /**
     * Known codes get fixed names; any other code falls back to its number, e.g. 42 becomes
     * "error_42".
     */
    private fun errorName(code: Int): String = when (code) {
        SpeechRecognizer.ERROR_AUDIO -> "error_audio"
        SpeechRecognizer.ERROR_CLIENT -> "error_client"
        SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS -> "error_insufficient_permissions"
        SpeechRecognizer.ERROR_NETWORK -> "error_network"
        SpeechRecognizer.ERROR_NETWORK_TIMEOUT -> "error_network_timeout"
        SpeechRecognizer.ERROR_NO_MATCH -> "error_no_match"
        SpeechRecognizer.ERROR_RECOGNIZER_BUSY -> "error_busy"
        SpeechRecognizer.ERROR_SERVER -> "error_server"
        SpeechRecognizer.ERROR_SPEECH_TIMEOUT -> "error_speech_timeout"
        SpeechRecognizer.ERROR_TOO_MANY_REQUESTS -> "error_too_many_requests"
        SpeechRecognizer.ERROR_SERVER_DISCONNECTED -> "error_server_disconnected"
        SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED -> "error_language_not_supported"
        SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE -> "error_language_unavailable"
        else -> "error_$code"
    }

    private fun listener() = object : RecognitionListener {
        override fun onReadyForSpeech(params: Bundle?) = send("ready")
        override fun onBeginningOfSpeech() = send("begin")
        override fun onRmsChanged(rmsdB: Float) {}
        override fun onBufferReceived(buffer: ByteArray?) {}
        override fun onEndOfSpeech() = send("speechEnd")
        override fun onEvent(eventType: Int, params: Bundle?) {}

        // The streams stay muted here; they are restored only on pause, cancel or destroy.
        override fun onError(error: Int) {
            active = false
            send("error", mapOf("name" to errorName(error), "code" to error))
        }

        override fun onPartialResults(partialResults: Bundle?) {
            // A bundle without a recognition list sends no partial event at all.
            val words = partialResults
                ?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION) ?: return
            send("partial", mapOf("words" to words))
        }

        override fun onResults(results: Bundle?) {
            active = false
            // A final event is always sent, with empty lists when the bundle lacks them and a null
            // language when none was detected.
            val words = results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                ?: arrayListOf()
            val scores = results?.getFloatArray(SpeechRecognizer.CONFIDENCE_SCORES)?.toList()
                ?: emptyList()
            // Langue détectée par le moteur, si elle est fournie.
            val detected = results?.getString(SpeechRecognizer.DETECTED_LANGUAGE)
            send("final", mapOf("words" to words, "scores" to scores, "language" to detected))
        }
    }

    private fun start(call: MethodCall) {
        // When recognition is unavailable, the event has a name but no code, and nothing is muted
        // or created.
        if (!SpeechRecognizer.isRecognitionAvailable(this)) {
            send("error", mapOf("name" to "error_language_unavailable"))
            return
        }
        // The locale defaults to fr_FR and underscores become hyphens, e.g. "en_US" becomes
        // "en-US".
        val locale = (call.argument<String>("locale") ?: "fr_FR").replace('_', '-')
        val bias = call.argument<List<String>>("bias") ?: emptyList()
        val alternatives = call.argument<List<String>>("switch") ?: emptyList()
        // Read as Number so a Dart int is accepted whichever boxed type it arrives as; the default
        // is 15000 ms.
        val pauseFor = call.argument<Number>("pauseFor")?.toLong() ?: 15000L

        // Coupe les bips avant le démarrage de l'écoute.
        muteBeeps()

        val r = recognizer ?: SpeechRecognizer.createSpeechRecognizer(this).also {
            recognizer = it
            it.setRecognitionListener(listener())
        }
        // A session still running on the reused instance is cancelled before the new one starts.
        if (active) r.cancel()

        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
            )
            putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, packageName)
            putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale)
            // Asks for up to 10 alternative transcriptions.
            putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 10)
            // Silence toléré (en ms) avant de clore la session.
            putExtra(
                "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS",
                pauseFor,
            )

            // Vocabulaire à favoriser (API 33).
            if (Build.VERSION.SDK_INT >= 33 && bias.isNotEmpty()) {
                // Below API 33 the bias list is ignored without any event.
                putStringArrayListExtra(
                    RecognizerIntent.EXTRA_BIASING_STRINGS,
                    ArrayList(bias),
                )
            }

            // Détection et bascule automatique entre les langues autorisées (API 34).
            if (Build.VERSION.SDK_INT >= 34 && alternatives.isNotEmpty()) {
                // The same converted list drives both detection and switching, e.g.
                // ["en_US","de_DE"] becomes ["en-US","de-DE"].
                val codes = ArrayList(alternatives.map { it.replace('_', '-') })
                putExtra(RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION, true)
                putStringArrayListExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES,
                    codes,
                )
                putExtra(
                    RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH,
                    RecognizerIntent.LANGUAGE_SWITCH_BALANCED,
                )
                putStringArrayListExtra(
                    RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES,
                    codes,
                )
            }
        }
        active = true
        r.startListening(intent)
    }

    /**
     * tearDown runs before super so the streams and the recognizer are released while the activity
     * is still valid.
     */
    override fun onDestroy() {
        tearDown()
        super.onDestroy()
    }
}
