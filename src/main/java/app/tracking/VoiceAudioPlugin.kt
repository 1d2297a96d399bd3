/*
 * Connects a Flutter method channel to Android audio services for spoken guidance: it runs a
 * text-to-speech engine, takes and releases transient audio focus around playback, plays alert
 * vibrations and stores a runtime on/off switch. Channel calls, focus callbacks, timeouts and mode
 * polling run on the main looper and share the plugin's fields: focus session, engine readiness,
 * and one pending and one current utterance. A "request" call takes focus, a noisy-audio receiver
 * and a time-limited wake lock, and releaseAudioFocus undoes all three. Speech requests wait for
 * the engine, get a spoken-completion timeout, may be retried on a rebuilt engine, and answer
 * their result once. The audio mode is watched so a ringing phone raises a suppression flag
 * reported to Dart.
 */
package app.tracking

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.speech.tts.TextToSpeech
import android.util.Log

import cn.belrario.app.LocationService

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

import java.util.Locale
import java.util.concurrent.Executor
import kotlin.jvm.internal.Ref

class VoiceAudioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Posting focus callbacks, timeouts and the mode poll here keeps them on the same thread as
     * the channel handler.
     */
    @JvmField val mainHandler = Handler(Looper.getMainLooper())
    private lateinit var applicationContext: Context
    private lateinit var audioManager: AudioManager
    /**
     * Created without reference counting, so a single release frees it however many times
     * "request" acquired it.
     */
    private lateinit var wakeLock: PowerManager.WakeLock
    private var channel: MethodChannel? = null

    /**
     * Id of the focus session now held, or null when none. Focus and noisy callbacks capture the
     * id they were created with and do nothing once it no longer matches.
     */
    private var playbackId: Long? = null
    private var requestSequence = 0L
    private var focusRequest: AudioFocusRequest? = null
    private var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    private var noisyReceiver: BroadcastReceiver? = null

    @JvmField var tts: TextToSpeech? = null
    private var ttsReady = false
    private var ttsStarting = false
    private var initTimeoutTask: Runnable? = null
    /**
     * Results of initializeTts calls waiting on one in-flight engine start; all get the same
     * readiness value when it ends, or false on detach.
     */
    private val pendingInitResults = ArrayList<MethodChannel.Result>()
    /**
     * Request waiting for the engine to become ready; speakUtterance moves it to currentUtterance
     * once speak has been called.
     */
    private var pendingUtterance: PendingRequest? = null
    @JvmField var currentUtterance: PendingRequest? = null
    private var speakTimeoutTask: Runnable? = null
    /**
     * Incremented per speakTts call; the value forms the utterance id matched in
     * onUtteranceFinished.
     */
    private var utteranceCounter = 0L
    private var modeObserving = false
    private var modeListener: AudioManager.OnModeChangedListener? = null
    private var modePollTask: Runnable? = null
    /**
     * Last suppression state sent to Dart; updateSuppression emits only when this pair changes.
     */
    private var suppressed = false
    private var suppressionReason: String? = null
    /**
     * Makes the mode-change listener run on the main thread, like the rest of the state updates.
     */
    private val mainExecutor = PostingExecutor(0, this)

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        applicationContext = binding.applicationContext
        audioManager = applicationContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Not reference counted, so repeated timed acquires from later requests never need
        // matching releases.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "belrario/voice_audio:playback").apply {
            setReferenceCounted(false)
        }
        channel = MethodChannel(binding.binaryMessenger, "belrario/voice_audio").also {
            it.setMethodCallHandler(this)
        }
    }

    /**
     * Pending speech is completed with false before the engine is shut down, and waiting init
     * results are answered false, so no Dart call is left without a reply.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        val vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        vibrator?.cancel()
        stopSpeech()
        speakTimeoutTask?.let(mainHandler::removeCallbacks)
        speakTimeoutTask = null
        initTimeoutTask?.let(mainHandler::removeCallbacks)
        initTimeoutTask = null
        // Iterates a copy and clears afterwards, so every queued result is answered exactly once.
        ArrayList(pendingInitResults).forEach { it.success(false) }
        pendingInitResults.clear()
        runCatching { tts?.shutdown() }
        tts = null
        ttsReady = false
        observeAudioMode(false)
        releaseAudioFocus("release")
        channel?.setMethodCallHandler(null)
        channel = null
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initializeTts" -> {
                // An already-ready engine answers at once; otherwise the result joins the queue
                // and only the first caller starts the engine, later callers share that start.
                if (ttsReady) {
                    result.success(true)
                    return
                }
                pendingInitResults.add(result)
                if (!ttsStarting) {
                    initTts()
                }
            }
            "speakTts" -> {
                // Missing or whitespace-only text is answered false without stopping the utterance
                // already playing.
                val text = call.argument<String>("text")?.trim().orEmpty()
                if (text.isEmpty()) {
                    result.success(false)
                    return
                }
                // Any earlier request is completed with false here, so replacing it never leaves
                // its Dart result unanswered.
                stopSpeech()
                // The text travels in the method field; state is the retry budget consumed by
                // completeUtteranceOrRequeue.
                val request = PendingRequest(++utteranceCounter, text, result)
                pendingUtterance = request
                // While the engine is still starting, nothing more is done here: onTtsInitialized
                // picks up pendingUtterance when the start ends.
                if (ttsReady) speakUtterance(request) else if (!ttsStarting) initTts()
            }
            "stopTts" -> {
                stopSpeech()
                result.success(null)
            }
            "request" -> {
                // A ringing phone is the only hard refusal: it sets suppression and answers false
                // before any focus or receiver is touched.
                sendDiagnostic("focus_request")
                val rejectionReason = capturePlaybackRejectionReason()
                if (rejectionReason != null) {
                    updateSuppression(rejectionReason, true)
                    sendDiagnostic("focus_rejected", rejectionReason)
                    result.success(false)
                    return
                }
                updateSuppression(null, false)
                // Dropping any previous session first means at most one receiver, focus request
                // and wake lock are held at a time.
                releaseAudioFocus("release")
                val requestId = ++requestSequence
                playbackId = requestId
                // During a call or communication session focus is skipped, but playback is still
                // allowed and true is returned.
                var bypassReason = focusBypassReason()
                if (bypassReason == null) {
                    // Every loss, "can duck" included, ends the session; the id check in
                    // handleFocusInterrupted ignores losses reported for an older request.
                    val listener = AudioFocusListener(this, requestId)
                    focusListener = listener
                    val granted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        val attributes = AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                        // Transient may-duck focus; with setWillPauseWhenDucked(true) the system
                        // sends duck events to the listener instead of lowering the volume itself.
                        val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                            .setAudioAttributes(attributes)
                            .setWillPauseWhenDucked(true)
                            .setOnAudioFocusChangeListener(listener, mainHandler)
                            .build()
                        focusRequest = request
                        audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    } else {
                        @Suppress("DEPRECATION")
                        audioManager.requestAudioFocus(
                            listener,
                            AudioManager.STREAM_MUSIC,
                            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK
                        ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                    }
                    // On denial the mode is checked again: a ringtone turns the denial into a
                    // refusal, anything else lets playback go on without focus.
                    val rejectionAfterRequest = if (granted) null else capturePlaybackRejectionReason()
                    if (!granted) {
                        if (rejectionAfterRequest != null) {
                            updateSuppression(rejectionAfterRequest, true)
                            sendDiagnostic("focus_rejected", rejectionAfterRequest)
                            releaseAudioFocus("release")
                            result.success(false)
                            return
                        }
                        // A denied request without a ringtone still allows playback.
                        bypassReason = "focus_denied"
                        sendDiagnostic("focus_bypassed", "focus_denied")
                    }
                } else {
                    // No focus is requested while a call or communication session is active.
                    sendDiagnostic("focus_bypassed", bypassReason)
                }
                // The wake lock times out after 30,000 ms, so it frees itself even if release is
                // never called.
                try {
                    registerNoisyReceiver(requestId)
                    wakeLock.acquire(30_000L)
                } catch (error: Exception) {
                    // Setup failure undoes any focus and receiver already taken so the device is
                    // not left holding them.
                    sendDiagnostic("focus_rejected", "playback_setup_failed")
                    releaseAudioFocus("release")
                    result.success(false)
                    return
                }
                // focus_granted is sent only when focus was really obtained; bypassed cases
                // already sent focus_bypassed, yet both answer true.
                if (bypassReason == null) {
                    sendDiagnostic("focus_granted")
                }
                result.success(true)
            }
            "release" -> {
                releaseAudioFocus("release")
                result.success(null)
            }
            "vibrateAlert" -> {
                // Off-route plays three 500 ms pulses with 200 ms gaps (0+500+200+500+200+500 =
                // 1900 ms in all); otherwise one 500 ms pulse. Repeat index -1 plays the pattern
                // once.
                val offRoute = call.argument<Boolean>("offRoute") == true
                val vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                if (vibrator?.hasVibrator() == true) {
                    val timings = if (offRoute) {
                        longArrayOf(0L, 500L, 200L, 500L, 200L, 500L)
                    } else {
                        longArrayOf(0L, 500L)
                    }
                    // Amplitudes match timings slot for slot: 0 silences the gap slots and 255 is
                    // full strength.
                    val amplitudes = if (offRoute) {
                        intArrayOf(0, 255, 0, 255, 0, 255)
                    } else {
                        intArrayOf(0, 255)
                    }
                    val attributes = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        vibrator.vibrate(
                            VibrationEffect.createWaveform(timings, amplitudes, -1),
                            attributes
                        )
                    } else {
                        // The older waveform call takes no amplitude array, so pulses use the
                        // default strength.
                        @Suppress("DEPRECATION")
                        vibrator.vibrate(timings, -1, attributes)
                    }
                }
                result.success(null)
            }
            "cancelAlertVibration" -> {
                val vibrator = applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
                vibrator?.cancel()
                result.success(null)
            }
            "setRuntimeEnabled" -> {
                // Null means the argument was missing or not a boolean; this is reported as an
                // error instead of being treated as false.
                val enabled = call.argument<Boolean>("enabled")
                if (enabled == null) {
                    result.error(
                        "VOICE_RUNTIME_ARGUMENT",
                        "setRuntimeEnabled 缺少 enabled",
                        null
                    )
                    return
                }
                try {
                    // commit writes synchronously and returns whether it succeeded, so a failed
                    // write is reported before mode observation or the service is changed.
                    val applied = applicationContext
                        .getSharedPreferences("voice_runtime", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("enabled", enabled)
                        .commit()
                    if (!applied) {
                        result.error(
                            "VOICE_RUNTIME_PERSIST_FAILED",
                            "语音运行时开关未写入本地存储",
                            null
                        )
                        return
                    }
                    // Mode observation follows the stored switch: on starts watching for a
                    // ringtone, off removes the listener or poll.
                    observeAudioMode(enabled)
                    val binding = NativeLocationDatabase.getInstance(applicationContext)
                        .getActiveSession()
                    // The location service is told of the change only while the database holds an
                    // active (not ended) session.
                    if (binding != null) {
                        val intent = Intent(applicationContext, LocationService::class.java).apply {
                            action = "cn.belrario.app.action.UPDATE_VOICE_RUNTIME"
                            putExtra("voiceRuntimeEnabled", enabled)
                        }
                        applicationContext.startService(intent)
                    }
                    result.success(null)
                } catch (error: Exception) {
                    Log.e("VoiceAudioPlugin", "Unable to update voice runtime binding", error)
                    result.error(
                        "VOICE_RUNTIME_UPDATE_ERROR",
                        "更新语音运行时失败",
                        error.javaClass.simpleName
                    )
                }
            }
            else -> result.notImplemented()
        }
    }

    /**
     * The receiver captures the request id, so an unplug event after a newer request has started
     * is ignored by handleFocusInterrupted.
     */
    private fun registerNoisyReceiver(requestId: Long) {
        val receiver = BecomingNoisyReceiver(this, requestId)
        noisyReceiver = receiver
        val filter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
        // From Android 13 a dynamic receiver must declare export status; this one only receives
        // the system broadcast, so it is not exported.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            AndroidServices.registerPrivateReceiver(applicationContext, receiver, filter)
        } else {
            applicationContext.registerReceiver(receiver, filter)
        }
    }

    /**
     * Example: a transient loss for the current id gives reason "transient"; focus is released,
     * suppression is set only if the phone is now ringing, and Dart gets "interrupted" with that
     * flag.
     */
    fun handleFocusInterrupted(requestId: Long, reason: String) {
        if (playbackId != requestId) return
        val ringtoneReason = capturePlaybackRejectionReason()
        updateSuppression(ringtoneReason, ringtoneReason != null)
        releaseAudioFocus("interrupted:$reason")
        sendDiagnostic("interrupted", reason)
        channel?.invokeMethod(
            "interrupted",
            mapOf("reason" to reason, "suppressed" to (ringtoneReason != null))
        )
    }

    private fun releaseAudioFocus(reason: String) {
        // Computed before clearing so a repeat release with nothing held sends no "released"
        // diagnostic, which makes the method safe to call again.
        val shouldEmitDiagnostic = playbackId != null || focusRequest != null || focusListener != null
        playbackId = null
        noisyReceiver?.let {
            try {
                applicationContext.unregisterReceiver(it)
            } catch (_: IllegalArgumentException) {
            }
        }
        noisyReceiver = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            focusRequest?.let(audioManager::abandonAudioFocusRequest)
        } else {
            @Suppress("DEPRECATION")
            focusListener?.let(audioManager::abandonAudioFocus)
        }
        focusRequest = null
        focusListener = null
        // The lock may already have expired through its 30 s timeout, so release is only called
        // while still held.
        if (wakeLock.isHeld) wakeLock.release()
        if (shouldEmitDiagnostic) sendDiagnostic("released", reason)
    }

    /**
     * Starting always discards any current engine and readiness; callers that reach here through a
     * retry get a fresh engine.
     */
    private fun initTts() {
        ttsStarting = true
        ttsReady = false
        initTimeoutTask?.let(mainHandler::removeCallbacks)
        try {
            tts?.shutdown()
        } catch (_: Exception) {
        }
        tts = null

        // TtsCallback ignores callbacks from an engine that has since been replaced.
        val createdEngine = Ref.ObjectRef<Any?>()
        try {
            val engine = TextToSpeech(applicationContext, TtsInitListener(this, createdEngine))
            createdEngine.element = engine
            tts = engine
            // If neither success nor failure arrives within 8,000 ms, initialization is treated as
            // failed.
            initTimeoutTask = Runnable { onTtsInitialized(false) }.also {
                mainHandler.postDelayed(it, 8_000L)
            }
        } catch (_: Exception) {
            // A constructor exception fails at once, answering waiting init results false and
            // failing the pending utterance.
            onTtsInitialized(false)
        }
    }

    fun onTtsInitialized(success: Boolean) {
        // Guards against double completion: the engine callback and the 8 s timeout can both
        // arrive, and only the first one is applied.
        if (!ttsStarting) return
        ttsStarting = false
        initTimeoutTask?.let(mainHandler::removeCallbacks)
        initTimeoutTask = null
        val engine = tts
        ttsReady = if (success && engine != null) {
            try {
                // Missing or unsupported Simplified Chinese data leaves the engine unready, which
                // fails every waiting caller.
                val language = engine.setLanguage(Locale.SIMPLIFIED_CHINESE)
                if (
                    language == TextToSpeech.LANG_MISSING_DATA ||
                    language == TextToSpeech.LANG_NOT_SUPPORTED
                ) {
                    false
                } else {
                    engine.setSpeechRate(1.0f)
                    engine.setPitch(1.0f)
                    engine.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    engine.setOnUtteranceProgressListener(SpeechProgressListener(this@VoiceAudioPlugin))
                    true
                }
            } catch (_: Exception) {
                false
            }
        } else {
            false
        }
        val results = ArrayList(pendingInitResults)
        pendingInitResults.clear()
        results.forEach { it.success(ttsReady) }
        // A pending utterance is spoken now or completed false here; this path does not retry.
        pendingUtterance?.let { request ->
            if (ttsReady) speakUtterance(request) else completeUtterance(request, false)
        }
    }

    fun onUtteranceFinished(utteranceId: String?, success: Boolean) {
        val request = currentUtterance
        // The id must match the one speakUtterance built, so events from stopped or superseded
        // utterances are dropped.
        if (request == null || utteranceId != "belrario-${request.requestId}") return
        cancelSpeakTimeout()
        currentUtterance = null
        if (success) {
            completeUtterance(request, true)
            return
        }
        // A reported failure goes through the retry path, which may rebuild the engine and speak
        // the same text again.
        completeUtteranceOrRequeue(request)
    }

    private fun speakUtterance(request: PendingRequest) {
        // Skips requests already answered or replaced by a newer speakTts call while the engine
        // was starting.
        if (request.done || pendingUtterance !== request) return
        pendingUtterance = null
        currentUtterance = request
        val utteranceId = "belrario-${request.requestId}"
        val accepted = try {
            // QUEUE_FLUSH drops whatever the engine was still saying, so only this utterance
            // plays.
            tts?.speak(request.method, TextToSpeech.QUEUE_FLUSH, null, utteranceId) ==
                TextToSpeech.SUCCESS
        } catch (_: Exception) {
            false
        }
        if (!accepted) {
            completeUtteranceOrRequeue(request)
            return
        }
        // If the utterance has not started within 3,000 ms the attempt counts as failed and is
        // retried or answered false.
        val task = Runnable { completeUtteranceOrRequeue(request) }.also {
            mainHandler.postDelayed(it, 3_000L)
        }
        speakTimeoutTask = task
    }

    // Retries with a fresh engine while attempts remain, otherwise reports failure.
    private fun completeUtteranceOrRequeue(request: PendingRequest) {
        cancelSpeakTimeout()
        currentUtterance = null
        // Example: with state 1 a failure lowers it to 0 and restarts the engine; the next failure
        // finds 0 and answers false.
        if (request.state <= 0) {
            completeUtterance(request, false)
            return
        }
        request.state -= 1
        pendingUtterance = request
        initTts()
    }

    fun cancelSpeakTimeout() {
        speakTimeoutTask?.let(mainHandler::removeCallbacks)
        speakTimeoutTask = null
    }

    private fun completeUtterance(request: PendingRequest, success: Boolean) {
        // The done flag guarantees each Dart result is answered once, even when a timeout, a
        // callback and stopSpeech race.
        if (request.done) return
        request.done = true
        if (pendingUtterance === request) pendingUtterance = null
        if (currentUtterance === request) currentUtterance = null
        request.result.success(success)
    }

    private fun stopSpeech() {
        // The timeout is cancelled first so it cannot fire afterwards and requeue a stopped
        // request.
        cancelSpeakTimeout()
        pendingUtterance?.let { completeUtterance(it, false) }
        currentUtterance?.let { completeUtterance(it, false) }
        try {
            tts?.stop()
        } catch (_: Exception) {
        }
    }

    /**
     * Only ringtone mode refuses playback; call modes are handled by focusBypassReason instead.
     */
    private fun capturePlaybackRejectionReason(): String? {
        return if (audioManager.mode == AudioManager.MODE_RINGTONE) "ringtone" else null
    }

    private fun focusBypassReason(): String? {
        return when (audioManager.mode) {
            AudioManager.MODE_IN_CALL -> "call"
            AudioManager.MODE_IN_COMMUNICATION -> "communication"
            else -> null
        }
    }

    /**
     * Returns whether a change was sent, which callers use to decide whether to emit a
     * mode_observed diagnostic.
     */
    fun updateSuppression(reason: String?, active: Boolean): Boolean {
        if (suppressed == active && suppressionReason == reason) return false
        suppressed = active
        suppressionReason = reason
        channel?.invokeMethod(
            "playbackSuppressionChanged",
            mapOf("suppressed" to suppressed, "reason" to suppressionReason)
        )
        return true
    }

    private fun observeAudioMode(enabled: Boolean) {
        // Repeated calls with the same value do nothing, so setRuntimeEnabled can be sent again
        // without stacking listeners or polls.
        if (modeObserving == enabled) return
        modeObserving = enabled
        if (!enabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                modeListener?.let(audioManager::removeOnModeChangedListener)
                modeListener = null
            }
            modePollTask?.let(mainHandler::removeCallbacks)
            modePollTask = null
            return
        }
        // Checks the current mode at once so a phone already ringing is reported without waiting
        // for a change.
        val reason = capturePlaybackRejectionReason()
        if (updateSuppression(reason, reason != null)) {
            sendDiagnostic("mode_observed", reason)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val listener = AudioModeListener(this)
            modeListener = listener
            audioManager.addOnModeChangedListener(mainExecutor, listener)
        } else {
            // Older releases have no mode listener, so the mode is polled instead.
            val task = object : Runnable {
                private var lastMode = audioManager.mode

                override fun run() {
                    // Also stops the loop if the flag is cleared before removeCallbacks reaches a
                    // run already posted.
                    if (!modeObserving) return
                    val mode = audioManager.mode
                    // Suppression is re-evaluated only when the raw mode differs from the last
                    // poll, which runs every 250 ms.
                    if (mode != lastMode) {
                        lastMode = mode
                        val current = capturePlaybackRejectionReason()
                        if (updateSuppression(current, current != null)) {
                            sendDiagnostic("mode_observed", current)
                        }
                    }
                    mainHandler.postDelayed(this, 250L)
                }
            }
            modePollTask = task
            mainHandler.post(task)
        }
    }

    /**
     * Every diagnostic carries the current suppression flag, so Dart sees the state in effect at
     * that phase.
     */
    fun sendDiagnostic(phase: String, reason: String? = null) {
        channel?.invokeMethod(
            "audioDiagnostic",
            mapOf("phase" to phase, "reason" to reason, "suppressed" to suppressed)
        )
    }
}
