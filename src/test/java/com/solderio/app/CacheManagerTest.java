package com.solderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import audiohost.AudioHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheManagerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Clears audio.base after each test so a later CacheManager does not use a closed server's
     * address.
     */
    @After
    public void clearHost() {
        System.clearProperty("audio.base");
    }

    private static void write(File f, String content) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    private static Word word(int i) {
        Word w = new Word();
        w.i = i;
        return w;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static void await(BooleanSupplier done) throws Exception {
        // 500 rounds of 20 ms make the ten seconds, and each round idles the main looper so
        // callbacks posted there run.
        for (int k = 0; k < 500 && !done.getAsBoolean(); k++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the condition never held within the limit.
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void cachesAWordListAndSingleFilesFromTheHost() throws Exception {
        File served = tmp.newFolder("host");
        for (String type : new String[]{"en", "zh", "ex"}) {
            // Each served file holds its type and id as text, for example zh/1.mp3 contains zh1,
            // so the cached bytes can be checked.
            for (int i = 0; i < 3; i++) write(new File(served, type + "/" + i + ".mp3"), type + i);
        }
        try (AudioHost host = new AudioHost(served)) {
            System.setProperty("audio.base", host.base());
            CacheManager cm = new CacheManager(ctx);
            // Before caching, a file resolves to its URL on the host: the base followed by
            // type/id.mp3.
            assertEquals(host.base() + "zh/1.mp3", cm.resolveUri(1, "zh").toString());

            List<String> calls = new ArrayList<>();
            // The total is 3 words times 3 types = 9 even though the host has no files for id 7;
            // the expected calls are a single 9/9 progress report and then done.
            cm.cacheAll(Arrays.asList(word(0), word(1), word(7)), new CacheManager.Progress() {
                @Override public void onProgress(int done, int total) {
                    // Progress must arrive on the main thread.
                    assertTrue(Looper.myLooper() == Looper.getMainLooper());
                    calls.add(done + "/" + total);
                }
                @Override public void onDone(int total) { calls.add("done " + total); }
            });
            await(() -> calls.contains("done 9"));
            assertEquals(Arrays.asList("9/9", "done 9"), calls);
            for (String type : new String[]{"en", "zh", "ex"}) {
                assertTrue(cm.isCached(0, type) && cm.isCached(1, type));
                assertFalse(cm.isCached(7, type));
            }
            // Once cached, resolveUri gives the local file's URI instead of the host URL.
            assertEquals(Uri.fromFile(cm.fileFor(1, "zh")), cm.resolveUri(1, "zh"));
            assertEquals("zh1", new String(Files.readAllBytes(cm.fileFor(1, "zh").toPath()),
                    StandardCharsets.UTF_8));

            // Id 2 exists on the host but was not in the list; ensureCached fetches it in the
            // background.
            cm.ensureCached(2, "ex");
            await(() -> cm.isCached(2, "ex"));
        }
    }

    @Test
    public void fullyCachedOnlyWithEveryNonEmptyFile() throws Exception {
        CacheManager cm = new CacheManager(ctx);
        // Writes 846 ids times 3 types straight into the cache locations, so no host is needed.
        for (int i = 0; i < 846; i++) {
            for (String type : new String[]{"en", "zh", "ex"}) write(cm.fileFor(i, type), "x");
        }
        // A single empty file is enough to make the cache count as incomplete.
        write(cm.fileFor(845, "ex"), "");
        assertFalse(cm.isFullyCached());
        write(cm.fileFor(845, "ex"), "x");
        assertTrue(cm.isFullyCached());
    }
}
