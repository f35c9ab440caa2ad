/*
 * Plays a list of tracks in order, each either a media URI played through a fresh MediaPlayer or
 * Chinese text spoken by the TextToSpeech engine. The index idx moves forward when a track
 * completes, fails or cannot start, and startCurrent then starts the next one until the list runs
 * out, when complete() stops and tells the listener. TTS callbacks come in on the engine's thread
 * and are posted to the main looper. Each utterance id carries the generation counter, and stop,
 * pause and each new utterance raise it, so late callbacks are dropped. playQueue starts playback
 * and release shuts the engine down.
 */
package com.solderio.app;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.List;
import java.util.Locale;

/**
 * 音频队列播放器 — 按顺序播放一组音轨（URI 或 TTS 文本）
 * 支持播放/暂停/停止/倍速，完毕后回调
 */
public class AudioQueuePlayer {

    /**
     * Holds either a URI or TTS text, and isTts tells them apart by whether ttsText is non-null;
     * wordPos and seg are only handed back to the listener through onTrackStart.
     */
    public static class Track {
        public final Uri uri;
        public final String ttsText;
        public final int wordPos;
        public final String seg;
        public Track(Uri uri, int wordPos, String seg) {
            this.uri = uri; this.wordPos = wordPos; this.seg = seg; this.ttsText = null;
        }
        public Track(int wordPos, String seg, String ttsText) {
            this.uri = null; this.wordPos = wordPos; this.seg = seg; this.ttsText = ttsText;
        }
        public boolean isTts() { return ttsText != null; }
    }

    /**
     * onPlayStateChanged(false) fires on every stop(), including the one at the start of playQueue
     * and the one just before onQueueComplete.
     */
    public interface Listener {
        void onTrackStart(Track t);
        void onQueueComplete();
        void onPlayStateChanged(boolean playing);
    }

    private final Context ctx;
    private final Listener listener;
    private MediaPlayer mp;
    private List<Track> tracks;
    /**
     * Position of the current track; it equals tracks.size() once the queue has run out.
     */
    private int idx = 0;
    private boolean playing = false;
    /**
     * Applied to each new MediaPlayer when it is prepared and to the TTS speech rate; 1.0 is
     * normal speed.
     */
    private float rate = 1.0f;
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 例句中文 TTS
    private TextToSpeech tts;
    private boolean ttsReady = false;
    private int ttsGen = 0;   // 世代号，防止旧语句的延迟回调错误推进队列

    public AudioQueuePlayer(Context c, Listener l) {
        this.ctx = c; this.listener = l;
        try {
            // Engine setup is asynchronous, so ttsReady stays false until this callback succeeds,
            // and TTS tracks queued before then are skipped.
            tts = new TextToSpeech(c, status -> {
                if (status != TextToSpeech.SUCCESS) return;
                try {
                    int r = tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
                    // Only missing data or an unsupported language count as unusable; any other
                    // setLanguage result marks the engine ready.
                    ttsReady = (r != TextToSpeech.LANG_MISSING_DATA && r != TextToSpeech.LANG_NOT_SUPPORTED);
                    if (ttsReady) {
                        // The engine reports on its own thread; the queue moves on the main thread.
                        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                            @Override public void onStart(String utteranceId) {}
                            @Override public void onDone(String utteranceId) { ui.post(() -> onTtsFinished(utteranceId)); }
                            @Override public void onError(String utteranceId) { ui.post(() -> onTtsFinished(utteranceId)); }
                        });
                    }
                } catch (Exception ignored) { ttsReady = false; }
            });
        } catch (Exception e) { tts = null; ttsReady = false; }
    }

    /** 设置要播放的音轨列表，并立即开始 */
    public void playQueue(List<Track> tracks) {
        // Tears down any earlier playback first; a null or empty list then leaves the player
        // stopped without calling onQueueComplete.
        stop();
        this.tracks = tracks;
        this.idx = 0;
        if (tracks == null || tracks.isEmpty()) return;
        playing = true;
        listener.onPlayStateChanged(true);
        startCurrent();
    }

    private void startCurrent() {
        if (tracks == null || idx >= tracks.size()) {
            complete();
            return;
        }
        Track t = tracks.get(idx);
        listener.onTrackStart(t);

        if (t.isTts()) {
            speakCurrentTts(t);
            return;
        }

        try {
            // Every URI track gets its own MediaPlayer, and the previous one is released first.
            if (mp != null) { mp.release(); mp = null; }
            mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build());
            mp.setDataSource(ctx, t.uri);
            mp.setOnPreparedListener(p -> {
                // Speed is set before start; if setting it throws, the track plays at normal
                // speed.
                try { p.setPlaybackParams(new PlaybackParams().setSpeed(rate)); } catch (Exception ignored) {}
                p.start();
            });
            mp.setOnCompletionListener(p -> { idx++; startCurrent(); });
            // Returning true marks the error as handled, so the completion listener does not also
            // fire and advance idx a second time.
            mp.setOnErrorListener((p, what, extra) -> {
                idx++; startCurrent(); return true;
            });
            mp.prepareAsync();
        } catch (Exception e) {
            // A synchronous failure, such as an unreadable data source, skips straight to the next
            // track.
            idx++; startCurrent();
        }
    }

    private void speakCurrentTts(Track t) {
        if (tts == null || !ttsReady) {
            // TTS 不可用，跳过
            idx++; startCurrent(); return;
        }
        try {
            ttsGen++;                         // 递增世代号，旧语句的过期回调会被忽略
            tts.setSpeechRate(rate);
            // With ttsGen at 3 the id is "ogden_exzh_3", which onTtsFinished parses back to
            // compare.
            String id = "ogden_exzh_" + ttsGen;
            // QUEUE_FLUSH drops anything the engine still had queued before speaking this text.
            int r = tts.speak(t.ttsText, TextToSpeech.QUEUE_FLUSH, null, id);
            if (r != TextToSpeech.SUCCESS) {
                idx++; startCurrent();
            }
            // 成功：继续播放，等待 onDone 回调推进（带世代校验）
        } catch (Exception e) {
            idx++; startCurrent();
        }
    }

    private void onTtsFinished(String utteranceId) {
        // 只认当前世代的回调：被停止 / 切换曲目后，旧语句的延迟 onDone 必须忽略
        try {
            // An id of "ogden_exzh_4" arriving after a pause has raised ttsGen to 5 is ignored,
            // and so is any id whose suffix is not a number.
            int gen = Integer.parseInt(utteranceId.substring("ogden_exzh_".length()));
            if (gen != ttsGen) return;
        } catch (Exception e) { return; }
        idx++; startCurrent();
    }

    public void pause() {
        // The MediaPlayer branch applies only while it is actually playing; otherwise pausing is
        // possible only while the current track is TTS, by stopping speech.
        if (mp != null && mp.isPlaying()) {
            mp.pause(); playing = false; listener.onPlayStateChanged(false);
        } else if (tts != null && playing && tracks != null && idx < tracks.size() && tracks.get(idx).isTts()) {
            ttsGen++;                         // 暂停：丢弃旧语句延迟回调，避免误推进
            try { tts.stop(); } catch (Exception ignored) {}
            playing = false; listener.onPlayStateChanged(false);
        }
    }

    public void resume() {
        // A TTS track restarts its whole sentence on resume, because speakCurrentTts speaks the
        // full text again.
        if (tracks != null && idx < tracks.size() && tracks.get(idx).isTts()) {
            // TTS 暂停/继续：直接重说当前句（TTS 无暂停概念）
            if (!playing) {
                playing = true; listener.onPlayStateChanged(true);
                speakCurrentTts(tracks.get(idx));
            }
            return;
        }
        // playing and the listener are updated only if start() does not throw.
        if (mp != null && !mp.isPlaying()) {
            try { mp.start(); playing = true; listener.onPlayStateChanged(true); }
            catch (Exception ignored) {}
        }
    }

    public void stop() {
        ttsGen++;                             // 停止：旧语句的延迟 onDone 必须被忽略
        if (tts != null) { try { tts.stop(); } catch (Exception ignored) {} }
        if (mp != null) {
            try { mp.stop(); } catch (Exception ignored) {}
            mp.release(); mp = null;
        }
        playing = false;
        // Listeners are notified even when nothing was playing.
        listener.onPlayStateChanged(false);
    }

    /** 停止播放并释放 TTS 引擎 */
    public void release() {
        stop();
        // tts is nulled, so a player reused after release skips every TTS track.
        if (tts != null) { try { tts.shutdown(); } catch (Exception ignored) {} tts = null; ttsReady = false; }
    }

    private void complete() {
        stop();
        listener.onQueueComplete();
    }

    public void setRate(float r) {
        this.rate = r;
        // A player that is still preparing reads the new rate when it becomes prepared; a paused
        // one keeps its earlier speed.
        if (mp != null && mp.isPlaying()) {
            try { mp.setPlaybackParams(new PlaybackParams().setSpeed(rate)); } catch (Exception ignored) {}
        }
        if (tts != null && ttsReady) {
            try { tts.setSpeechRate(rate); } catch (Exception ignored) {}
        }
    }

    /**
     * Reports the internal flag, not the MediaPlayer's own state.
     */
    public boolean isPlaying() { return playing; }
}
