/*
 * Tests MainActivity's "stallios/voice" channel under Robolectric. Each test launches the
 * activity, registers a fake recognition service and plays the Dart side through DartExecutor,
 * collecting the activity's "event" calls into events. The tests then check several things: the
 * replies, the intent extras the shadow SpeechRecognizer received, the events that follow
 * triggered listener callbacks, and the mute state of the system and notification streams. A
 * recording proxy on the recognition service shows which service calls a start or stop makes.
 */
package com.quataren.stallios

import android.content.ComponentName
import android.content.Context
import android.content.IntentFilter
import android.media.AudioManager
import android.media.AudioManager.STREAM_NOTIFICATION
import android.media.AudioManager.STREAM_SYSTEM
import android.os.Build
import android.os.Bundle
import android.speech.IRecognitionService
import android.speech.RecognitionListener
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import io.flutter.embedding.engine.dart.DartExecutor
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.util.ReflectionHelpers
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    private val service = ComponentName("org.example.speech", ".Recognizer")
    /**
     * Arguments of each "event" call on stallios/voice, in arrival order; other calls the activity
     * makes are ignored.
     */
    private val events = mutableListOf<Map<*, *>>()
    private lateinit var dart: DartExecutor
    private lateinit var audio: AudioManager

    @Before
    fun launch() {
        val activity = controller.setup().get()
        // The service is registered before any start; errorNamesAndTheUnavailableRecognizer
        // removes it to see start fail.
        shadowOf(activity.packageManager).apply {
            addServiceIfNotPresent(service)
            addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        }
        audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        dart = activity.flutterEngine!!.dartExecutor
        dart.dartSide = { channel, call ->
            if (channel == "stallios/voice" && call.method == "event") {
                events += call.arguments as Map<*, *>
            }
        }
    }

    private fun call(method: String, arguments: Map<String, Any?>? = null) =
        dart.call("stallios/voice", method, arguments)

    /**
     * Always the newest recognizer, so after cancel and a new start it points at the replacement.
     */
    private val recognizer get() = ShadowSpeechRecognizer.getLatestSpeechRecognizer()
    private val shadow get() = shadowOf(recognizer)
    /**
     * Reads the listener the activity registered out of the shadow's state, so a test can call a
     * callback such as onBeginningOfSpeech directly.
     */
    private val listener
        get() = ReflectionHelpers.getField<RecognitionListener>(
            ReflectionHelpers.callInstanceMethod<Any>(shadow, "getState"), "recognitionListener")

    private fun muted() =
        listOf(audio.isStreamMute(STREAM_SYSTEM), audio.isStreamMute(STREAM_NOTIFICATION))

    private fun words(vararg words: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(*words))
    }

    /**
     * Copies the extras into a map so assertEquals compares keys and values rather than Bundle
     * identity.
     */
    private fun extras() =
        shadow.lastRecognizerIntent.extras!!.let { b -> b.keySet().associateWith { b.get(it) } }

    /**
     * Extras every start sets. Locales appear with a hyphen (en_US gives en-US) and pauseFor as a
     * Long, so a 3000 argument is expected as 3000L.
     */
    private fun expected(locale: String, pauseFor: Long) = mapOf(
        RecognizerIntent.EXTRA_LANGUAGE_MODEL to RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
        RecognizerIntent.EXTRA_CALLING_PACKAGE to "com.quataren.stallios",
        RecognizerIntent.EXTRA_PARTIAL_RESULTS to true,
        RecognizerIntent.EXTRA_LANGUAGE to locale,
        RecognizerIntent.EXTRA_MAX_RESULTS to 10,
        "android.speech.extras.SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS" to pauseFor,
    )

    /** Records, from now on, the calls that the recognizer makes on its recognition service. */
    private fun serviceCalls(): List<String> {
        // Runs pending main-looper work first, so calls already queued by earlier steps reach the
        // real service before recording starts.
        ShadowLooper.idleMainLooper()
        val impl = ReflectionHelpers.getField<Any>(recognizer, "mDelegate")
        val real = ReflectionHelpers.getField<IRecognitionService>(impl, "mService")
        val calls = mutableListOf<String>()
        val type = IRecognitionService::class.java
        // Each call except asBinder is recorded by name and then forwarded to the real service;
        // args is null for methods without parameters.
        val recorder = Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, args ->
            if (method.name != "asBinder") calls += method.name
            method.invoke(real, *(args ?: emptyArray()))
        }
        ReflectionHelpers.setField(impl, "mService", recorder)
        // The list is live: it grows as later calls pass through the proxy.
        return calls
    }

    @Test
    fun launchedActivityAnswersSdk() {
        val reply = call("sdk")
        assertEquals("success", reply.kind)
        assertEquals(Build.VERSION.SDK_INT, reply.value)
    }

    @Test
    fun startMutesAndListensWithTheIntentItBuilds() {
        val arguments = mapOf("locale" to "en_US", "bias" to listOf("Stallios"),
            "switch" to listOf("de_DE", "fr_FR"), "pauseFor" to 3000)
        // Reply.toString drops a null value, so "success" alone means start answered with null.
        assertEquals("success", call("start", arguments).toString())
        assertEquals(listOf(true, true), muted())
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadow.lastRecognizerIntent.action)
        // Switch locales go in as de_DE and fr_FR and are expected with hyphens, in both the
        // detection and switch extras.
        val codes = listOf("de-DE", "fr-FR")
        assertEquals(expected("en-US", 3000L) + mapOf(
            RecognizerIntent.EXTRA_BIASING_STRINGS to listOf("Stallios"),
            RecognizerIntent.EXTRA_ENABLE_LANGUAGE_DETECTION to true,
            RecognizerIntent.EXTRA_LANGUAGE_DETECTION_ALLOWED_LANGUAGES to codes,
            RecognizerIntent.EXTRA_ENABLE_LANGUAGE_SWITCH to
                RecognizerIntent.LANGUAGE_SWITCH_BALANCED,
            RecognizerIntent.EXTRA_LANGUAGE_SWITCH_ALLOWED_LANGUAGES to codes,
        ), extras())
    }

    @Test
    fun eventsReachDartInOrder() {
        call("start")
        shadow.triggerOnReadyForSpeech(Bundle())
        listener.onBeginningOfSpeech()
        shadow.triggerOnPartialResults(words("bonjour"))
        shadow.triggerOnEndOfSpeech()
        shadow.triggerOnResults(words("bonjour Léa", "bonjour les").apply {
            putFloatArray(SpeechRecognizer.CONFIDENCE_SCORES, floatArrayOf(0.9f, 0.4f))
            putString(SpeechRecognizer.DETECTED_LANGUAGE, "fr-FR")
        })
        // Scores arrive as a list of floats and the detected language as given, after the four
        // earlier events in callback order.
        assertEquals(listOf(
            mapOf("type" to "ready"),
            mapOf("type" to "begin"),
            mapOf("type" to "partial", "words" to listOf("bonjour")),
            mapOf("type" to "speechEnd"),
            mapOf("type" to "final", "words" to listOf("bonjour Léa", "bonjour les"),
                "scores" to listOf(0.9f, 0.4f), "language" to "fr-FR"),
        ), events)
    }

    @Test
    fun stopFinishesWithAFinalEvent() {
        call("start")
        // Recording starts after start, so only the stop call's service traffic is seen.
        val calls = serviceCalls()
        assertEquals("success", call("stop").kind)
        // The stopListening call is expected on the service only after the main looper runs.
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("stopListening"), calls)
        shadow.triggerOnResults(words("fin"))
        // single proves stop itself sends no event; without scores or language the final event
        // carries an empty list and null.
        assertEquals(mapOf("type" to "final", "words" to listOf("fin"),
            "scores" to emptyList<Float>(), "language" to null), events.single())
    }

    @Test
    fun cancelTearsDownAndTheNextStartMakesAFreshRecognizer() {
        call("start")
        val first = recognizer
        assertEquals("success", call("cancel").kind)
        // Cancel destroys the recognizer at once and unmutes both streams.
        assertTrue(shadowOf(first).isDestroyed)
        assertEquals(listOf(false, false), muted())
        call("start")
        assertNotSame(first, recognizer)
        assertFalse(shadow.isDestroyed)
    }

    @Test
    fun otherMethodIsNotImplemented() {
        assertEquals("notImplemented", call("listen").kind)
    }

    @Test
    fun pauseRestoresStreamsAndDestroyTearsDown() {
        call("start")
        controller.pause()
        assertEquals(listOf(false, false), muted())
        assertFalse(shadow.isDestroyed)
        controller.stop().destroy()
        assertTrue(shadow.isDestroyed)
    }

    @Test
    fun restoresOnlyTheStreamsItMutedAndOnlyOnce() {
        // System is muted before start, so the activity must leave it muted: after pause the
        // result is [true, false]. Two starts still restore only once.
        audio.adjustStreamVolume(STREAM_SYSTEM, AudioManager.ADJUST_MUTE, 0)
        call("start")
        call("start")
        controller.pause()
        assertEquals(listOf(true, false), muted())
        // Muted after pause has already restored, so cancel must not unmute it again.
        audio.adjustStreamVolume(STREAM_NOTIFICATION, AudioManager.ADJUST_MUTE, 0)
        call("cancel")
        assertEquals(listOf(true, true), muted())
    }

    @Test
    fun onlyARunningSessionIsCancelledBeforeTheNext() {
        call("start")
        val first = recognizer
        val calls = serviceCalls()
        // A second start while the first is running cancels it on the service once and keeps the
        // same recognizer.
        call("start")
        ShadowLooper.idleMainLooper()
        assertEquals(listOf("cancel"), calls)
        assertSame(first, recognizer)
        // An error ends the session, so the next start makes no cancel call on the service.
        shadow.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH)
        val after = serviceCalls()
        call("start")
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<String>(), after)
    }

    @Test
    fun intentDefaultsAndSdkGates() {
        call("start")
        // With no arguments: fr-FR and 15000, and no bias, detection or switch extras.
        assertEquals(expected("fr-FR", 15000L), extras())
        val sdk = Build.VERSION.SDK_INT
        // At SDK 33 the bias extra is still set but the detection and switch extras are not;
        // finally restores SDK_INT for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 33)
        try {
            call("start", mapOf("bias" to listOf("Léa"), "switch" to listOf("en_GB")))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        val bias = RecognizerIntent.EXTRA_BIASING_STRINGS to listOf("Léa")
        assertEquals(expected("fr-FR", 15000L) + bias, extras())
    }

    @Test
    fun errorNamesAndTheUnavailableRecognizer() {
        call("start")
        shadow.triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY)
        // An unknown code falls back to the name error_99.
        shadow.triggerOnError(99)
        call("cancel")
        shadowOf(controller.get().packageManager).removeService(service)
        // With the service gone, start emits error_language_unavailable with no code and leaves
        // both streams unmuted.
        call("start")
        assertEquals(listOf(
            mapOf("type" to "error", "name" to "error_busy", "code" to 8),
            mapOf("type" to "error", "name" to "error_99", "code" to 99),
            mapOf("type" to "error", "name" to "error_language_unavailable"),
        ), events)
        assertEquals(listOf(false, false), muted())
    }
}
