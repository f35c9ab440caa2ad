/*
 * Computes a word's next spaced-repetition state from a grade and today's epoch day, and decides
 * whether a state belongs in the wrong-word book. apply turns a previous State, or none for a new
 * word, into a new State. inWrongBook reads only wrongTotal, streak and starred from any State.
 */
package com.solderio.app;

/**
 * 间隔重复（SRS）规则：
 *   · 认识：等级 +1（最高 5），按等级隔 1/2/4/7/15 天再复习
 *   · 模糊：等级不变，明天再复习
 *   · 不认识：等级归零，记一次错，今天再复习
 *   · 错题本：收藏的词，或错过且还没连续答对 3 次的词
 */
public final class Srs {

    private Srs() {}

    public enum Grade { GOOD, VAGUE, BAD }

    private static final int MAX_LVL = 5;
    /**
     * Days until the next review, indexed by level minus one: level 1 waits 1 day and level 5
     * waits 15.
     */
    private static final int[] INTERVALS = {1, 2, 4, 7, 15};
    /**
     * Number of GOOD grades in a row that takes a missed word out of the wrong book.
     */
    private static final int STREAK_OUT = 3;

    public static class State {
        public final int lvl;         // 掌握等级 0..5
        public final int dueDay;      // 下次复习日（epochDay）
        public final int wrongTotal;  // 累计答错次数
        public final int streak;      // 连续答对次数
        /**
         * The only non-final field: the star can be toggled in place, while apply always builds a
         * new State.
         */
        public boolean starred;       // 收藏

        public State(int lvl, int dueDay, int wrongTotal, int streak, boolean starred) {
            this.lvl = lvl;
            this.dueDay = dueDay;
            this.wrongTotal = wrongTotal;
            this.streak = streak;
            this.starred = starred;
        }
    }

    /** 按评分算出新状态；prev 为 null 表示新词 */
    public static State apply(State prev, Grade grade, int today) {
        // A new word starts at level 0, due today, with no misses and no star, so each grade below
        // has a base to work from.
        if (prev == null) prev = new State(0, today, 0, 0, false);
        switch (grade) {
            case GOOD: {
                // After GOOD the level is at least 1, so INTERVALS[lvl - 1] stays in range: level
                // 3 becomes 4 and is due today + 7, and level 5 stays 5 and is due today + 15.
                int lvl = Math.min(prev.lvl + 1, MAX_LVL);
                return new State(lvl, today + INTERVALS[lvl - 1], prev.wrongTotal,
                        prev.streak + 1, prev.starred);
            }
            case VAGUE:
                // VAGUE breaks the streak but keeps the level and the miss count, and makes the
                // word due tomorrow.
                return new State(prev.lvl, today + 1, prev.wrongTotal, 0, prev.starred);
            // Any other grade resets level and streak, counts one miss and leaves the word due
            // today.
            default:
                return new State(0, today, prev.wrongTotal + 1, 0, prev.starred);
        }
    }

    public static boolean inWrongBook(State s) {
        // Example: after one BAD and then three GOODs, wrongTotal is 1 and streak is 3, so the
        // word leaves the book; a star keeps any word in it.
        return s.starred || (s.wrongTotal > 0 && s.streak < STREAK_OUT);
    }
}
