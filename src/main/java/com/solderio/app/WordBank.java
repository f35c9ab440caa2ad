/*
 * Loads the words.json asset once, in the constructor, into sections of words and three lookup
 * structures: the ordered list of every word, an id-to-word map and an id-to-section-key map.
 * After construction the methods only read these collections, and scopeForLabel picks one
 * section's words by its display label.
 */
package com.solderio.app;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 词库：从 assets/words.json 读出各分区和词（按词库顺序）。
 */
public class WordBank {

    private static final String ASSET = "words.json";

    /**
     * Words in file order across all sections; scopeForLabel returns this same list object for the
     * whole bank, so callers share it.
     */
    public final List<Word> allWords = new ArrayList<>();
    /** wordId → 所在分区的 key；出题时同组的词优先做干扰项 */
    public final Map<Integer, String> groupOf = new HashMap<>();
    /**
     * A repeated id keeps the later word here, while allWords holds both.
     */
    private final Map<Integer, Word> byId = new HashMap<>();
    private final List<Section> sections = new ArrayList<>();

    public WordBank(Context ctx) {
        try (InputStream in = ctx.getAssets().open(ASSET)) {
            // The whole asset is read into memory first, because the JSON parser works on one
            // string.
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) buf.write(b, 0, n);
            // The top level must hold a sections array. Each section needs key, label and words,
            // and each word needs i, w and zh, while ph, ex and exZh default to empty strings.
            JSONArray secs = new JSONObject(buf.toString(StandardCharsets.UTF_8.name()))
                    .getJSONArray("sections");
            for (int s = 0; s < secs.length(); s++) {
                JSONObject so = secs.getJSONObject(s);
                Section sec = new Section();
                sec.key = so.getString("key");
                sec.label = so.getString("label");
                JSONArray words = so.getJSONArray("words");
                for (int k = 0; k < words.length(); k++) {
                    JSONObject o = words.getJSONObject(k);
                    Word w = new Word();
                    w.i = o.getInt("i");
                    w.w = o.getString("w");
                    w.ph = o.optString("ph", "");
                    w.zh = o.getString("zh");
                    w.ex = o.optString("ex", "");
                    w.exZh = o.optString("exZh", "");
                    sec.words.add(w);
                    allWords.add(w);
                    byId.put(w.i, w);
                    groupOf.put(w.i, sec.key);
                }
                sections.add(sec);
            }
        } catch (Exception e) {
            // Any read or parse failure, including a missing required field, ends construction
            // with IllegalStateException, so no partly loaded bank is returned.
            throw new IllegalStateException("词库读取失败：" + ASSET, e);
        }
    }

    /** 按编号查词；没有返回 null */
    public Word wordById(int id) {
        return byId.get(id);
    }

    /** 分区显示名对应的词：null 或空为全库，未知分区为空列表 */
    public List<Word> scopeForLabel(String label) {
        // Labels match exactly, and if two sections share a label the first one wins.
        if (label == null || label.isEmpty()) return allWords;
        for (Section s : sections) {
            if (label.equals(s.label)) return s.words;
        }
        // An unknown label gives a new empty list, not null.
        return new ArrayList<>();
    }
}
