/*
 * Builds multiple-choice questions. generate picks up to qty distinct words, taking from the scope
 * first and then from the rest of the bank, and alternates the question direction. questionFor
 * builds each question's options from the correct text plus up to three distinct distractor texts,
 * preferring words from the same group, then shuffles them while tracking where the correct answer
 * ends up. The class holds no state; all randomness comes from the caller's Random.
 */
package com.solderio.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * 测试题生成：
 *   · 范围内词量 >= 题量：随机抽题；不足：范围全选 + 用全库其他词补
 *   · 方向交替：英→中（给英文选中文）/ 中→英（给中文选英文）
 *   · 干扰项优先从同组里挑，不够再用全库其他词补，最多 3 个不重复的干扰项
 *   · 正确答案随机放位置
 */
public final class QuizGen {

    /**
     * Only static methods, so it cannot be instantiated.
     */
    private QuizGen() {}

    /** 一道题：词 + 方向 + 选项 + 正确索引 */
    public static final class Question {
        public final Word word;
        public final boolean enToZh;       // true=英→中，false=中→英
        public final List<String> options; // 乱序后的选项显示文本
        public final int correctIndex;     // 正确答案在 options 里的下标

        public Question(Word word, boolean enToZh, List<String> options, int correctIndex) {
            this.word = word;
            this.enToZh = enToZh;
            this.options = options;
            this.correctIndex = correctIndex;
        }

        /**
         * Returns the text at correctIndex, which is the shown form of the correct answer.
         */
        public String correctText() { return options.get(correctIndex); }
    }

    /**
     * 生成 qty 道随机题（同一词在同一轮不重复）。
     * @param scope 出题范围的词；全库作为补充池
     */
    public static List<Question> generate(List<Word> scope, List<Word> allWords,
                                          Map<Integer, String> groupOf, int qty, Random rng) {
        List<Word> pool = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();

        // 先从范围里抽
        List<Word> shuffled = new ArrayList<>(scope);
        // A copy is shuffled, so the caller's scope list keeps its order.
        Collections.shuffle(shuffled, rng);
        for (Word w : shuffled) {
            if (pool.size() >= qty) break;
            // seen removes duplicate ids, so a word listed twice in the scope is asked once.
            if (seen.add(w.i)) pool.add(w);
        }
        // 范围不足，用全库其他词补
        if (pool.size() < qty) {
            List<Word> others = new ArrayList<>();
            for (Word w : allWords) if (!seen.contains(w.i)) others.add(w);
            Collections.shuffle(others, rng);
            for (Word w : others) {
                if (pool.size() >= qty) break;
                if (seen.add(w.i)) pool.add(w);
            }
        }

        List<Question> out = new ArrayList<>();
        for (int j = 0; j < pool.size(); j++) {
            // 偶数题英→中，奇数题中→英
            boolean enToZh = j % 2 == 0;
            out.add(questionFor(pool.get(j), allWords, groupOf, enToZh, rng));
        }
        return out;
    }

    /** 给指定词生成一道题（也用于错题重测）。 */
    public static Question questionFor(Word word, List<Word> allWords,
                                       Map<Integer, String> groupOf, boolean enToZh, Random rng) {
        // The option texts all come from the same side (Chinese or English) that the answer is
        // shown in.
        String correctText = enToZh ? word.zh : word.w;

        // 干扰项候选：同组优先
        Set<String> usedText = new HashSet<>();
        // Seeding the correct text means another word with the same translation cannot appear as a
        // duplicate option.
        usedText.add(correctText);
        List<String> distractors = new ArrayList<>();

        String selGroup = groupOf.get(word.i);
        List<Word> sameGroup = new ArrayList<>();
        List<Word> others = new ArrayList<>();
        for (Word w : allWords) {
            if (w.i == word.i) continue;
            // A word with no group, or an unmatched group, goes to others. A null group never
            // counts as shared.
            if (selGroup != null && selGroup.equals(groupOf.get(w.i))) sameGroup.add(w);
            else others.add(w);
        }
        Collections.shuffle(sameGroup, rng);
        Collections.shuffle(others, rng);

        for (Word w : sameGroup) {
            if (distractors.size() >= 3) break;
            String t = enToZh ? w.zh : w.w;
            // Duplicates are removed by text, so fewer than 3 distractors can result when texts
            // repeat or the bank is small.
            if (usedText.add(t)) distractors.add(t);
        }
        for (Word w : others) {
            if (distractors.size() >= 3) break;
            String t = enToZh ? w.zh : w.w;
            if (usedText.add(t)) distractors.add(t);
        }

        List<String> options = new ArrayList<>(distractors);
        // The correct answer starts at the end of the list, and its index is followed through the
        // shuffle below.
        int correctIndex = options.size();
        options.add(correctText);

        // Fisher-Yates，并跟踪正确答案的位置
        for (int i = options.size() - 1; i > 0; i--) {
            // j falls in 0..i inclusive, so an element can stay where it is.
            int j = rng.nextInt(i + 1);
            Collections.swap(options, i, j);
            // For [a,b,c,X] with the answer at 3: i=3, j=1 gives [a,X,c,b] and index 1; i=2, j=0
            // leaves it alone; i=1, j=0 gives index 0.
            if (correctIndex == i) correctIndex = j;
            else if (correctIndex == j) correctIndex = i;
        }
        return new Question(word, enToZh, options, correctIndex);
    }
}
