/*
 * Drives the voice-audio plugin the way Dart would: each test registers it on a fresh Flutter
 * engine, sends method calls over one channel and checks both the replies and the messages the
 * plugin sends back to Dart. Text-to-speech replies only settle once the shadow engine's init
 * callback is fired and the main looper runs, so tests pair calls with engineReady and idle.
 * Further tests cover audio focus and its loss, the persisted runtime switch and the service
 * binding it sets off, and the vibration patterns.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Looper;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import cn.belrario.app.LocationService;
import cn.belrario.app.VoiceRuntimeService;

import host.HostDriver;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class VoiceAudioPluginTest {
    /**
     * Every call and every lookup of messages sent to Dart uses this one channel, so it has to
     * match the name the plugin registers.
     */
    private static final String CHANNEL = "belrario/voice_audio";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioManager audio;
    private DartExecutor dart;

    @Before
    public void attach() {
        NativeLocationDatabase.instance = null; // each test has its own files
        // The plugin is added before any call, so its channel handler exists when the first test
        // message arrives.
        FlutterEngine engine = new FlutterEngine(app);
        engine.getPlugins().add(new VoiceAudioPlugin());
        dart = engine.getDartExecutor();
        audio = app.getSystemService(AudioManager.class);
    }

    /**
     * keyValues alternate key and value, so call("speakTts", "text", "x") sends a map holding text
     * = x.
     */
    private DartExecutor.Reply call(String method, Object... keyValues) {
        return dart.call(CHANNEL, method, HostDriver.map(keyValues));
    }

    /**
     * Runs every main-looper task that is already due without moving the clock, which is where
     * posted replies and callbacks finish.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's engine: offers Simplified Chinese and completes the last engine's start. */
    private static TextToSpeech engineReady() {
        // The language has to be available before init completes, or the plugin's language check
        // would fail.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        // Picks the engine created most recently, so this must follow initializeTts or a rebuild
        // by the plugin.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return tts;
    }

    /**
     * Scans from the newest message backwards, so the latest message for the method wins; null
     * when Dart was never sent one.
     */
    private Map<?, ?> lastToDart(String method) {
        List<DartExecutor.Message> sent = dart.received(CHANNEL);
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).method.equals(method)) return (Map<?, ?>) sent.get(i).value;
        }
        return null;
    }

    @Test
    public void speakTtsAnswersTrueOnceTheUtteranceIsDone() {
        DartExecutor.Reply init = call("initializeTts");
        // initializeTts holds its reply until the engine reports init, which the next line
        // triggers.
        assertFalse(init.done);
        TextToSpeech tts = engineReady();
        assertEquals(true, init.value);
        // Spaces around the text are trimmed before speaking, as the spoken-text check below
        // shows.
        DartExecutor.Reply speak = call("speakTts", "text", " 前方右转 ");
        // The reply waits for the utterance to finish; idling lets the shadow deliver its progress
        // events.
        assertFalse(speak.done);
        idle();
        assertEquals(true, speak.value);
        assertEquals("前方右转", shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void blankTextAndReplacedRequestsAnswerFalse() {
        call("initializeTts");
        engineReady();
        // Whitespace-only text is refused at once, with no looper run needed.
        assertEquals(false, call("speakTts", "text", "   ").value);
        DartExecutor.Reply first = call("speakTts", "text", "一");
        DartExecutor.Reply second = call("speakTts", "text", "二");
        // A second request replaces the first, and the replaced one is answered false right away,
        // before any idle.
        assertEquals(false, first.value);
        idle();
        assertEquals(true, second.value);
    }

    @Test
    public void promptStillPlayingAfterThreeSecondsIsNotCutOff() {
        call("initializeTts");
        TextToSpeech tts = engineReady();
        // the test plays the engine's progress events for this long prompt
        UtteranceProgressListener events = shadowOf(tts).getUtteranceProgressListener();
        // Detaching the listener stops the shadow from reporting progress itself, so only the
        // calls below reach the plugin.
        tts.setOnUtteranceProgressListener(null);
        DartExecutor.Reply speak = call("speakTts", "text", "长提示");
        // The id the plugin gave the first utterance in this test.
        events.onStart("belrario-1");
        // Five seconds is past the three-second no-start window; a started utterance is neither
        // spoken again nor shut down.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(speak.done);
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        assertFalse(shadowOf(tts).isShutdown());
        events.onDone("belrario-1");
        idle();
        assertEquals(true, speak.value);
    }

    @Test
    public void promptThatNeverStartsIsRetriedOnRebuiltEnginesThenAnsweredFalse() {
        call("initializeTts");
        TextToSpeech engine = engineReady();
        // With no listener, the prompt never reports a start, so each wait below ends in a
        // rebuild.
        engine.setOnUtteranceProgressListener(null);
        DartExecutor.Reply speak = call("speakTts", "text", "提示");
        // Each pass waits three silent seconds, checks that the engine was shut down and a new one
        // built, then readies it so it speaks the same text again.
        for (int rebuild = 0; rebuild < 2; rebuild++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(shadowOf(engine).isShutdown());
            // The old engine is evaluated before the assignment, so this proves a new instance
            // exists and then moves the test onto it.
            assertNotSame(engine, engine = ShadowTextToSpeech.getLastTextToSpeechInstance());
            shadowOf(engine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            // Only one task runs, so the listener can be removed before any later queued task
            // reaches it.
            shadowOf(Looper.getMainLooper()).runOneTask(); // ready: speaks again, and stays silent
            engine.setOnUtteranceProgressListener(null);
            assertEquals("提示", shadowOf(engine).getLastSpokenText());
        }
        assertFalse(speak.done);
        // After two rebuilds, a third silent window answers false instead of rebuilding again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(false, speak.value);
    }

    @Test
    public void requestTakesFocusAndRingtoneRefuses() {
        // A granted request also takes a wake lock and reports the focus_granted phase to Dart.
        assertEquals(true, call("request").value);
        AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        // With this gain type, other audio may lower its volume instead of stopping.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, focus.getFocusGain());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals("focus_granted", lastToDart("audioDiagnostic").get("phase"));

        // In ringtone mode the request is refused, and Dart is told playback is suppressed, giving
        // the reason.
        audio.setMode(AudioManager.MODE_RINGTONE);
        assertEquals(false, call("request").value);
        Map<?, ?> suppression = lastToDart("playbackSuppressionChanged");
        assertEquals(true, suppression.get("suppressed"));
        assertEquals("ringtone", suppression.get("reason"));

        // in a call no focus is asked for, yet playback may go on
        audio.setMode(AudioManager.MODE_IN_CALL);
        // In a call the plugin answers true without asking for focus, and gives up the focus
        // request it held from the first call.
        assertEquals(true, call("request").value);
        assertEquals("focus_bypassed", lastToDart("audioDiagnostic").get("phase"));
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest());
    }

    @Test
    public void losingFocusOrBecomingNoisyInterruptsDart() {
        call("request");
        AudioFocusRequest focus = shadowOf(audio).getLastAudioFocusRequest().audioFocusRequest;
        // A transient loss ends the session: Dart gets interrupted with reason transient, focus is
        // abandoned and the wake lock is released.
        focus.getOnAudioFocusChangeListener().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle();
        Map<?, ?> interrupted = lastToDart("interrupted");
        assertEquals("transient", interrupted.get("reason"));
        assertEquals(false, interrupted.get("suppressed"));
        assertEquals(focus, shadowOf(audio).getLastAbandonedAudioFocusRequest());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        call("request");
        // A becoming-noisy broadcast interrupts the new session in the same way, with its own
        // reason.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals("becoming_noisy", lastToDart("interrupted").get("reason"));
        // the receiver went with the released session
        int sent = dart.received(CHANNEL).size();
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertEquals(sent, dart.received(CHANNEL).size());
    }

    @Test
    public void runtimeSwitchPersistsAndWatchesTheRingtone() {
        // A call with no arguments map fails with this error code.
        assertEquals("VOICE_RUNTIME_ARGUMENT", dart.call(CHANNEL, "setRuntimeEnabled", null).errorCode);
        DartExecutor.Reply on = call("setRuntimeEnabled", "enabled", true);
        assertTrue(on.done);
        assertNull(on.errorCode);
        // The switch is stored under enabled in the voice_runtime preferences.
        assertTrue(app.getSharedPreferences("voice_runtime", 0).getBoolean("enabled", false));
        // no session: the location service is not told
        assertNull(shadowOf(app).getNextStartedService());
        // Enabling the runtime starts a mode watcher, so a ringtone alone produces a mode_observed
        // diagnostic and a suppression message, with no request call.
        audio.setMode(AudioManager.MODE_RINGTONE);
        idle();
        assertEquals("mode_observed", lastToDart("audioDiagnostic").get("phase"));
        assertEquals("ringtone", lastToDart("playbackSuppressionChanged").get("reason"));
    }

    @Test
    public void runtimeSwitchWithLiveSessionMakesTheServiceBindVoiceRuntime() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        // A recording session plus a running location service make the session live.
        TrackingSession session = NativeLocationDatabase.getInstance(app).startOrResumeSession("s1", "t1", null, null, 7L, "RECORDING");
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class,
            new Intent(app, LocationService.class).setAction(LocationService.ACTION_ENSURE_ACTIVE_SESSION)
                .putExtra("nativeSessionId", "s1").putExtra("sessionGeneration", session.generation)).create().startCommand(0, 1);
        // With a live session, enabling sends the location service an update intent carrying the
        // new value.
        assertNull(call("setRuntimeEnabled", "enabled", true).errorCode);
        Intent update = shadowOf(app).getNextStartedService();
        assertEquals(LocationService.ACTION_UPDATE_VOICE_RUNTIME, update.getAction());
        assertTrue(update.getBooleanExtra("voiceRuntimeEnabled", false));
        // Delivering that intent to the running service makes it start the voice runtime service.
        service.withIntent(update).startCommand(0, 2);
        Intent bind = shadowOf(app).getNextStartedService();
        assertEquals(VoiceRuntimeService.class.getName(), bind.getComponent().getClassName());

        // the bound service ties itself back to the tracking service, serves its binder, stops on a plain start
        ServiceController<VoiceRuntimeService> voice = Robolectric.buildService(VoiceRuntimeService.class, bind).create();
        // On create, the voice service starts the location service again.
        assertEquals(LocationService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(voice.get().onBind(bind) instanceof LocalBinder);
        // A start without a bind makes the voice service stop itself.
        voice.startCommand(0, 1);
        assertTrue(shadowOf(voice.get()).isStoppedBySelf());
        voice.destroy();
        // Destroying the voice service unbinds its own connection.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(voice.get().connection));
    }

    @Test
    public void offRouteAlertVibratesThreeTimes() {
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        call("vibrateAlert", "offRoute", true);
        // The shadow reports 1900 ms for the off-route alert and 500 ms for the plain one.
        assertEquals(1900, shadowOf(vibrator).getMilliseconds());
        call("vibrateAlert", "offRoute", false);
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }
}
