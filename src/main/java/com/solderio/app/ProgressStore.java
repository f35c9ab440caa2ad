/*
 * Keeps each word's spaced-repetition state in an in-memory map that is read once, at
 * construction, from a single JSON string in private SharedPreferences. Every change rewrites that
 * whole JSON string. Quiz statistics are stored as separate int entries instead: best percentage
 * for 10- and 20-question quizzes and a total quiz count. The due, wrong-book and count queries
 * all scan the map in memory without touching storage.
 */
package com.solderio.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 学习进度的简单持久化：
 *   · 掌握度：把每个 wordId 的 Srs.State 整体序列化成一段 JSON 存进 SharedPreferences
 *   · 测试成绩：10/20 题的最好分 / 总次数
 */
public class ProgressStore {

    private static final String PREFS = "ogden_progress";
    private static final String KEY_STATE_JSON = "state_json";
    private static final String KEY_BEST10 = "quiz_best10";
    private static final String KEY_BEST20 = "quiz_best20";
    private static final String KEY_COUNT = "quiz_count";

    private final SharedPreferences prefs;
    /**
     * Keyed by word id. allStates hands out this same map, so changes made through it reach
     * storage only when a later applyGrade or setStarred call runs persist.
     */
    private final Map<Integer, Srs.State> states = new HashMap<>();

    public ProgressStore(Context ctx) {
        prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        load();
    }

    // ---- 日期工具 ----
    public static int todayEpochDay() {
        // Days since 1970-01-01 in the device's default time zone. This is the unit stored as each
        // state's due day and compared against it.
        return (int) LocalDate.now().toEpochDay();
    }

    // ---- 掌握度 ----
    private void load() {
        states.clear();
        String json = prefs.getString(KEY_STATE_JSON, null);
        // A missing or empty string means there is no progress yet, so the map stays empty.
        if (json == null || json.isEmpty()) return;
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String k = keys.next();
                JSONObject s = obj.getJSONObject(k);
                Srs.State st = new Srs.State(
                        s.optInt("lvl", 0), s.optInt("due", 0), s.optInt("wrong", 0),
                        s.optInt("streak", 0), s.optBoolean("star", false));
                // Keys are the decimal word ids that persist writes. A non-numeric key or a
                // non-object value throws and lands in the catch.
                states.put(Integer.parseInt(k), st);
            }
        } catch (Exception ignored) {
            // Any parse failure discards whatever was already loaded, so a partly damaged blob
            // gives no progress at all rather than a partial set.
            states.clear();
        }
    }

    private void persist() {
        try {
            JSONObject root = new JSONObject();
            for (Map.Entry<Integer, Srs.State> e : states.entrySet()) {
                Srs.State s = e.getValue();
                JSONObject o = new JSONObject();
                o.put("lvl", s.lvl);
                o.put("due", s.dueDay);
                o.put("wrong", s.wrongTotal);
                o.put("streak", s.streak);
                o.put("star", s.starred);
                root.put(String.valueOf(e.getKey()), o);
            }
            // The whole map is serialised on every call, so the cost grows with the number of
            // tracked words. apply() queues the write asynchronously.
            prefs.edit().putString(KEY_STATE_JSON, root.toString()).apply();
        } catch (Exception ignored) {
            // 存储失败不影响主流程
        }
    }

    public Srs.State stateOf(int wordId) {
        // Returns null for a word that has never been graded or starred.
        return states.get(wordId);
    }

    public Map<Integer, Srs.State> allStates() {
        return states;
    }

    /** 评分并持久化，返回新状态 */
    public Srs.State applyGrade(int wordId, Srs.Grade grade, int today) {
        // The previous state goes to Srs.apply as is, which is null for a word with no record yet.
        Srs.State next = Srs.apply(states.get(wordId), grade, today);
        states.put(wordId, next);
        persist();
        return next;
    }

    public void setStarred(int wordId, boolean starred, int today) {
        Srs.State st = states.get(wordId);
        if (st == null) {
            // An unseen word gets a fresh record with today in the position that load fills from
            // "due". Starring it therefore adds it to the due list today.
            st = new Srs.State(0, today, 0, 0, false);
            states.put(wordId, st);
        }
        st.starred = starred;
        persist();
    }

    public int dueCount(int today) {
        int n = 0;
        // The test is inclusive, so words that fell due on earlier days and were not reviewed
        // still count.
        for (Srs.State s : states.values()) if (s.dueDay <= today) n++;
        return n;
    }

    public List<Integer> dueWordIds(int today) {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Srs.State> e : states.entrySet()) {
            if (e.getValue().dueDay <= today) out.add(e.getKey());
        }
        // sort(null) uses natural Integer order. HashMap iteration order is unspecified, so
        // without this the id order would vary.
        out.sort(null);
        return out;
    }

    public List<Integer> wrongBookIds() {
        List<Integer> out = new ArrayList<>();
        for (Map.Entry<Integer, Srs.State> e : states.entrySet()) {
            if (Srs.inWrongBook(e.getValue())) out.add(e.getKey());
        }
        out.sort(null);
        return out;
    }

    // ---- 测试成绩 ----
    public int quizBest(int qty) {
        // -1 means no score has been recorded for that size. Only sizes 10 and 20 are tracked.
        if (qty == 10) return prefs.getInt(KEY_BEST10, -1);
        if (qty == 20) return prefs.getInt(KEY_BEST20, -1);
        return -1;
    }

    public int quizCount() {
        return prefs.getInt(KEY_COUNT, 0);
    }

    public void recordQuiz(int qty, int pct) {
        SharedPreferences.Editor ed = prefs.edit();
        // The count goes up for every quiz of any size, but a best is kept only for sizes 10 and
        // 20. The comparison is strict: with best10 = 70, a 70 leaves it alone and an 80 stores
        // 80. All changes go through one editor and one apply.
        ed.putInt(KEY_COUNT, quizCount() + 1);
        if (qty == 10 && pct > quizBest(10)) ed.putInt(KEY_BEST10, pct);
        if (qty == 20 && pct > quizBest(20)) ed.putInt(KEY_BEST20, pct);
        ed.apply();
    }
}
