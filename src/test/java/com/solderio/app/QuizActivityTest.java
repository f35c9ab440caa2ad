/*
 * Drives QuizActivity under Robolectric against the shipped word bank, answering questions by
 * clicking option buttons as a user would. It checks that the launcher opens the quiz on the whole
 * bank, a section quiz with three misses followed by a retest of those words and a saved score, a
 * wrong-book scope built from word ids, and a fixed-count start. Every test reads on-screen texts
 * by view id and compares them with the exact strings the activity shows.
 */
package com.solderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuizActivityTest {

    private static final int[] OPTS = {R.id.btnOpt0, R.id.btnOpt1, R.id.btnOpt2, R.id.btnOpt3};
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Loaded from the same asset the activity uses, so on-screen text can be mapped back to words.
     */
    private final WordBank bank = new WordBank(ctx);

    private Activity open(Intent in) {
        return Robolectric.buildActivity(QuizActivity.class, in).setup().get();
    }

    private Intent quiz() {
        return new Intent(ctx, QuizActivity.class);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Answers the question on screen, rightly or wrongly, as a person would; returns its word. */
    private Word answer(Activity a, boolean right) {
        // The prompt is either a word's English or its Chinese, and the correct option is the
        // other side of that word.
        String main = text(a, R.id.tvQMain);
        for (Word w : bank.allWords) {
            if (!main.equals(w.w) && !main.equals(w.zh)) continue;
            String correct = main.equals(w.w) ? w.zh : w.w;
            for (int id : OPTS) {
                Button b = a.findViewById(id);
                // Clicks the first visible button whose text equals the correct answer when right
                // is true, or differs from it when false.
                if (b.isShown() && b.getText().toString().equals(correct) == right) {
                    b.performClick();
                    // The feedback line confirms that the click was graded as intended.
                    assertEquals(right ? "✓ 答对了！" : "✗ 答错了，正确的是：" + correct,
                            text(a, R.id.tvQFeedback));
                    return w;
                }
            }
        }
        // Reached when the prompt matches no word, or when no visible button fits the wanted
        // answer.
        throw new AssertionError("no word for " + main);
    }

    @Test
    public void launcherOpensOnTheWholeBank() throws Exception {
        Activity a = Launch.start();
        assertTrue(a instanceof QuizActivity);
        assertEquals("范围：全部（" + bank.allWords.size() + " 词）", text(a, R.id.tvQuizScope));
        assertEquals("还没有测试记录，来测第一次吧！", text(a, R.id.tvQuizBest));
    }

    @Test
    public void sectionQuizRetestsTheMissedWordsAndKeepsTheScore() {
        // The 动作 section has 6 words, so a 10-question quiz has to take 4 questions from outside
        // it.
        Activity a = open(quiz().putExtra(QuizActivity.EXTRA_SECTION_LABEL, "动作"));
        List<Word> section = bank.scopeForLabel("动作");
        assertEquals("范围：动作（6 词）", text(a, R.id.tvQuizScope));
        a.findViewById(R.id.btnStart10).performClick();

        List<Word> missed = new ArrayList<>();
        for (int q = 0; q < 10; q++) {
            assertEquals("第 " + (q + 1) + "/10 题", text(a, R.id.tvQProgress));
            // Questions 0 to 2 are answered wrongly and the rest rightly, which gives 7 of 10.
            Word w = answer(a, q >= 3);
            // The first six questions come from the section, and the remaining four come from the
            // rest of the bank.
            if (q < 6) assertTrue(section.contains(w));
            if (q < 3) missed.add(w);
            if (q == 0) {
                // After the first, wrong answer, exactly these two ColorDrawable colours appear
                // among the option backgrounds.
                Set<Integer> colours = new HashSet<>();
                for (int id : OPTS) {
                    if (a.findViewById(id).getBackground() instanceof ColorDrawable) {
                        colours.add(((ColorDrawable) a.findViewById(id).getBackground()).getColor());
                    }
                }
                assertEquals(new HashSet<>(Arrays.asList(Color.parseColor("#2E7D32"),
                        Color.parseColor("#C62828"))), colours);
            }
            a.findViewById(R.id.btnNext).performClick();
        }
        List<Word> retested = new ArrayList<>();
        // The missed words are asked again in the order they were missed, and on the last retest
        // the next button reads 看成绩.
        for (int q = 0; q < 3; q++) {
            assertEquals("错题重考 " + (q + 1) + "/3", text(a, R.id.tvQProgress));
            retested.add(answer(a, true));
            assertEquals(q == 2 ? "看成绩" : "下一题", text(a, R.id.btnNext));
            a.findViewById(R.id.btnNext).performClick();
        }
        assertEquals(missed, retested);
        // The retest leaves the score as it was: 7 of 10 right, 70%.
        assertEquals("答对 7/10 · 正确率 70%", text(a, R.id.tvScore));
        assertEquals("不错，继续加油！", text(a, R.id.tvComment));

        List<Integer> missedIds = new ArrayList<>();
        for (Word w : missed) missedIds.add(w.i);
        // wrongBookIds comes back sorted, so the missed ids are sorted before the comparison.
        missedIds.sort(null);
        assertEquals(missedIds, new ProgressStore(ctx).wrongBookIds());

        // Back on the start screen, the best score for 10 questions shows 70% with one quiz taken.
        a.findViewById(R.id.btnAgain).performClick();
        assertEquals("10 题最佳正确率 70% · 已测 1 次", text(a, R.id.tvQuizBest));
    }

    @Test
    public void wrongBookScopeSkipsUnknownIds() {
        // Id 999 is not in the bank and is dropped, leaving 2 words.
        Activity a = open(quiz().putExtra(QuizActivity.EXTRA_WORD_IDS, new int[]{3, 999, 7}));
        assertEquals("范围：错题本（2 词）", text(a, R.id.tvQuizScope));
        a.findViewById(R.id.btnStart10).performClick();
        Set<Integer> first = new HashSet<>();
        // With only two words in scope, the first two questions cover exactly ids 3 and 7, in
        // either order.
        for (int q = 0; q < 2; q++) {
            first.add(answer(a, true).i);
            a.findViewById(R.id.btnNext).performClick();
        }
        assertEquals(new HashSet<>(Arrays.asList(3, 7)), first);
    }

    @Test
    public void fixedCountShowsOnlyItsButtonAndAsksThatMany() {
        // A fixed count hides the 10 and 20 buttons and labels its own button with the count.
        Activity a = open(quiz().putExtra(QuizActivity.EXTRA_FIXED_COUNT, 5));
        assertEquals(View.GONE, a.findViewById(R.id.btnStart10).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnStart20).getVisibility());
        assertEquals("开始测试（5 题）", text(a, R.id.btnStartFixed));
        a.findViewById(R.id.btnStartFixed).performClick();
        assertEquals("第 1/5 题", text(a, R.id.tvQProgress));
    }
}
