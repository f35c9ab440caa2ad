/*
 * Drives AudioQueuePlayer under Robolectric with shadow MediaPlayer clips and a shadow
 * TextToSpeech engine, recording each listener callback in events so their order can be checked.
 * player() builds the player and completes TTS init, and clip() registers a URI that either opens
 * as a 500 ms clip or throws when opened. The tests check queue order with a failing track
 * skipped, that late TTS callbacks after pause or stop do not advance the queue, and that an
 * engine finishing on another thread still reports on the main thread.
 */
package com.solderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.solderio.app.AudioQueuePlayer.Track;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioQueuePlayerTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in order; any callback made off the main looper gets an " off main" suffix, so a
     * threading slip shows up as a list mismatch.
     */
    private final List<String> events = new ArrayList<>();
    private TextToSpeech tts;

    /** A player whose Chinese TTS engine has come up, as on a device. */
    private AudioQueuePlayer player() {
        // Simplified Chinese is marked available in the shadow engine before init is reported.
        ShadowTextToSpeech.addLanguageAvailability(Locale.SIMPLIFIED_CHINESE);
        AudioQueuePlayer p = new AudioQueuePlayer(ctx, new AudioQueuePlayer.Listener() {
            @Override public void onTrackStart(Track t) { log("start " + t.seg); }
            @Override public void onQueueComplete() { log("complete"); }
            @Override public void onPlayStateChanged(boolean playing) { log(playing ? "play" : "pause"); }
        });
        tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Fires init SUCCESS on the engine instance the player just created, as a device would
        // once its engine is ready.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return p;
    }

    private void log(String e) { events.add(Looper.myLooper() == Looper.getMainLooper() ? e : e + " off main"); }

    /** A half-second clip the device can play, or one it fails to open. */
    private Uri clip(String name, boolean fails) {
        Uri u = Uri.parse("file:///audio/" + name + ".mp3");
        DataSource ds = DataSource.toDataSource(ctx, u);
        // A registered IOException makes the shadow player fail when this URI is set. Otherwise
        // MediaInfo(500, 0) gives a 500 ms duration with no preparation delay.
        if (fails) ShadowMediaPlayer.addException(ds, new IOException("unreadable"));
        else ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(500, 0));
        return u;
    }

    @Test
    public void playsUriAndTtsTracksInOrderSkippingAFailingOne() {
        AudioQueuePlayer p = player();
        p.playQueue(Arrays.asList(new Track(clip("en", false), 0, "en"), new Track(clip("zh", true), 0, "zh"),
                new Track(0, "exZh", "我看见一只鸟。"), new Track(clip("ex", false), 0, "ex")));
        // Runs the posted work up to the first clip, which is then playing.
        shadowMainLooper().idle();
        assertTrue(p.isPlaying());
        p.pause();
        assertFalse(p.isPlaying());
        p.resume();
        // Five seconds covers both 500 ms clips, the failing clip and the spoken sentence.
        shadowMainLooper().idleFor(Duration.ofSeconds(5));
        // The expected list reads: playQueue reports pause then play, en starts, then come the
        // manual pause and resume, zh still reports a start even though it fails to open, then
        // exZh and ex start, and the end of the queue reports pause before complete.
        assertEquals(Arrays.asList("pause", "play", "start en", "pause", "play",
                "start zh", "start exZh", "start ex", "pause", "complete"), events);
        // Only the TTS track reaches the engine; the URI tracks are never spoken.
        assertEquals(Arrays.asList("我看见一只鸟。"), shadowOf(tts).getSpokenTextList());
        assertFalse(p.isPlaying());
    }

    @Test
    public void ttsCallbacksAfterPauseOrStopDoNotMoveTheQueue() {
        AudioQueuePlayer p = player();
        p.playQueue(Arrays.asList(new Track(0, "exZh", "你好"), new Track(clip("en", false), 0, "en")));
        // Pausing before idling leaves the sentence's onDone to arrive while the player is paused.
        p.pause();
        shadowMainLooper().idle();   // the paused sentence's late onDone
        p.resume();                  // says the sentence again
        p.stop();
        shadowMainLooper().idle();   // its late onDone after stop
        // No "start en" appears, so neither late onDone moved the queue on; resume re-speaks the
        // sentence without a second start event.
        assertEquals(Arrays.asList("pause", "play", "start exZh", "pause", "play", "pause"), events);
        assertEquals(Arrays.asList("你好", "你好"), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void engineFinishingOnItsOwnThreadMovesTheQueueOnTheMainThread() {
        AudioQueuePlayer p = player();
        // Keeps the player's own listener so the wrapper below can forward to it.
        UtteranceProgressListener player = shadowOf(tts).getUtteranceProgressListener();
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {   // a device engine's thread
            @Override public void onStart(String id) { player.onStart(id); }
            @Override public void onDone(String id) {
                // onDone runs on a separate thread that is joined, so the player is told of the
                // finish only off the main thread.
                Thread engine = new Thread(() -> player.onDone(id));
                engine.start();
                try { engine.join(); } catch (InterruptedException e) { throw new AssertionError(e); }
            }
            @Override public void onError(String id) { player.onError(id); }
        });
        p.playQueue(Arrays.asList(new Track(0, "exZh", "你好")));
        // Idling the main looper runs whatever the player posted from the engine thread.
        shadowMainLooper().idle();
        // No entry carries the " off main" suffix, so every callback reached the listener on the
        // main thread.
        assertEquals(Arrays.asList("pause", "play", "start exZh", "pause", "complete"), events);
    }
}
