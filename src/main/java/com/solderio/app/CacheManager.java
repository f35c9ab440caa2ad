/*
 * Maps a word index and a type (en, zh or ex) to an mp3 file under the app's external files audio
 * folder and to a remote URL under base. resolveUri prefers a non-empty local file. Downloads run
 * on a shared pool of ten threads: cacheAll submits three per word and posts progress to the main
 * thread, and ensureCached submits one while using inFlight to avoid duplicates. Both go through
 * downloadIfMissing, which skips files already present and writes through a per-thread temp file
 * that is renamed into place.
 */
package com.solderio.app;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 音频缓存管理
 * - 线上地址: {BASE}{en|zh|ex}/{index}.mp3
 * - 本地缓存: /Android/data/com.solderio.app/files/audio/{type}/{i}.mp3
 */
public class CacheManager {
    private static final String BASE = "https://audio-host.example/h5/audio/";
    /**
     * Indexed 0, 1 and 2 by the type slot of each cacheAll task.
     */
    private static final String[] TYPES = {"en", "zh", "ex"};

    private final Context ctx;
    private final File root;
    private final String base;
    private final ExecutorService pool = Executors.newFixedThreadPool(10);
    private final Handler ui = new Handler(Looper.getMainLooper());

    // 正在下载的文件集合，防重复
    private final Set<String> inFlight = new HashSet<>();

    public interface Progress {
        void onProgress(int done, int total);
        void onDone(int total);
    }

    public CacheManager(Context c) {
        this.ctx = c;
        this.root = new File(c.getExternalFilesDir(null), "audio");
        // The audio host; the system property audio.base points it elsewhere (e.g. a local host).
        this.base = System.getProperty("audio.base", BASE);
    }

    /** 某个音频的本地文件 */
    public File fileFor(int i, String type) {
        return new File(new File(root, type), i + ".mp3");
    }

    public boolean isCached(int i, String type) {
        File f = fileFor(i, type);
        // A zero-length file counts as not cached.
        return f.exists() && f.length() > 0;
    }

    /** 取音频 URI：优先本地，没有就返回线上 URL */
    public Uri resolveUri(int i, String type) {
        File f = fileFor(i, type);
        if (f.exists() && f.length() > 0) {
            return Uri.fromFile(f);
        }
        // For i = 5 and type "zh" this gives base + "zh/5.mp3".
        return Uri.parse(base + type + "/" + i + ".mp3");
    }

    /** 是否已完整缓存（846 词 × 3 类型 = 2538 文件） */
    public boolean isFullyCached() {
        for (int i = 0; i < 846; i++) {
            if (!isCached(i, "en") || !isCached(i, "zh") || !isCached(i, "ex")) return false;
        }
        return true;
    }

    /** 缓存给定词的全部音频（后台线程池），带进度回调 */
    public void cacheAll(List<Word> words, Progress cb) {
        // Each task is a pair {word index, type index}.
        List<int[]> tasks = new ArrayList<>();
        for (Word w : words) {
            tasks.add(new int[]{w.i, 0});  // en
            tasks.add(new int[]{w.i, 1});  // zh
            tasks.add(new int[]{w.i, 2});  // ex
        }
        // An empty word list creates no tasks, so neither callback is ever called.
        int total = tasks.size();
        AtomicInteger done = new AtomicInteger(0);
        for (int[] t : tasks) {
            int wordIdx = t[0];
            String type = TYPES[t[1]];
            pool.submit(() -> {
                downloadIfMissing(wordIdx, type);
                // Counted whether or not the download succeeded; because the increment is atomic,
                // exactly one task sees d == total.
                int d = done.incrementAndGet();
                // With 60 tasks, progress is posted at 25, 50 and 60, and onDone follows after 60.
                if (d % 25 == 0 || d == total) {
                    ui.post(() -> cb.onProgress(d, total));
                }
                if (d == total) ui.post(() -> cb.onDone(total));
            });
        }
    }

    /** 确保预取：单个音频走背景缓存 */
    public void ensureCached(int wordIdx, String type) {
        File f = fileFor(wordIdx, type);
        if (f.exists() && f.length() > 0) return;
        String key = wordIdx + "_" + type;
        // Checking and adding under one lock stops two callers from both submitting the same file.
        synchronized (inFlight) {
            if (inFlight.contains(key)) return;
            inFlight.add(key);
        }
        pool.submit(() -> {
            // The key is removed even if the download throws, so a later call can try again.
            try { downloadIfMissing(wordIdx, type); }
            finally { synchronized (inFlight) { inFlight.remove(key); } }
        });
    }

    private void downloadIfMissing(int wordIdx, String type) {
        File out = fileFor(wordIdx, type);
        if (out.exists() && out.length() > 0) return;
        out.getParentFile().mkdirs();
        String url = base + type + "/" + wordIdx + ".mp3";
        // 写临时文件再 rename 原子性; each thread writes its own temp file
        File tmp = new File(out.getParentFile(), wordIdx + ".mp3." + Thread.currentThread().getId() + ".tmp");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(30000);
            conn.connect();
            // A non-200 response returns before any temp file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
            try (InputStream in = conn.getInputStream();
                 FileOutputStream outStream = new FileOutputStream(tmp)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) outStream.write(buf, 0, n);
            }
            // An empty body is never renamed into place, so isCached stays false for it.
            if (tmp.length() > 0) {
                tmp.renameTo(out);
            }
        } catch (Exception e) {
            // Removes a partly written temp file after a network or write failure.
            tmp.delete();
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
