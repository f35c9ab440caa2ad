/*
 * Checks QuizGen question building on the shipped bank and on a small hand-built list. generate is
 * expected to ask scope words first and then fill from the rest of the bank, to alternate
 * English-to-Chinese and Chinese-to-English, and to give four distinct options whose distractors
 * come from the question word's group. questionFor is checked for falling back to other groups and
 * for dropping options whose text repeats.
 */
package com.solderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizGenTest {

    @Test
    public void scopeFirstThenTheBankWithAlternatingDirectionsAndSameGroupDistractors() {
        WordBank bank = new WordBank(RuntimeEnvironment.getApplication());
        List<Word> scope = bank.scopeForLabel("事物");
        List<QuizGen.Question> qs =
                QuizGen.generate(scope, bank.allWords, bank.groupOf, 10, new Random(1));
        assertEquals(10, qs.size());
        Set<Integer> ids = new HashSet<>();
        for (int j = 0; j < qs.size(); j++) {
            QuizGen.Question q = qs.get(j);
            assertTrue(ids.add(q.word.i));
            // 事物 has 6 words, so questions 0 to 5 come from it and questions 6 to 9 from the rest
            // of the bank.
            assertEquals(j < 6, scope.contains(q.word));
            // Even positions ask English-to-Chinese.
            assertEquals(j % 2 == 0, q.enToZh);
            assertEquals(q.enToZh ? q.word.zh : q.word.w, q.correctText());
            assertEquals(4, new HashSet<>(q.options).size());
            for (String t : q.options) {
                for (Word w : bank.allWords) {
                    // Any option that names another word must name one from the question word's
                    // group.
                    if (w != q.word && t.equals(q.enToZh ? w.zh : w.w)) {
                        assertEquals(bank.groupOf.get(q.word.i), bank.groupOf.get(w.i));
                    }
                }
            }
        }
        // Asking for 30 questions gives 24, because the count is capped at the number of words in
        // the bank.
        assertEquals(24, QuizGen.generate(scope, bank.allWords, bank.groupOf, 30, new Random(1)).size());
    }

    private static Word word(int i, String w, String zh) {
        Word x = new Word();
        x.i = i; x.w = w; x.zh = zh;
        return x;
    }

    @Test
    public void distractorsFallBackToOtherGroupsAndSkipRepeatedTexts() {
        Word a = word(1, "a", "甲");
        // Words 2 and 3 share 乙 and word 5 repeats 甲, while only words 1 and 2 are in group g.
        List<Word> all = Arrays.asList(a, word(2, "b", "乙"), word(3, "c", "乙"),
                word(4, "d", "丙"), word(5, "e", "甲"));
        Map<Integer, String> groupOf = new HashMap<>();
        groupOf.put(1, "g"); groupOf.put(2, "g");
        for (int seed = 0; seed < 20; seed++) {
            QuizGen.Question q = QuizGen.questionFor(a, all, groupOf, true, new Random(seed));
            // Only three distinct texts exist, so for every seed the question has three options
            // rather than four, and correctIndex points at 甲.
            assertEquals(new HashSet<>(Arrays.asList("甲", "乙", "丙")), new HashSet<>(q.options));
            assertEquals(3, q.options.size());
            assertEquals("甲", q.options.get(q.correctIndex));
        }
    }
}
