/*
 * Checks that ProgressStore keeps SRS states for a new store on the same context, lists due and
 * wrong-book word ids, and keeps quiz best scores per question count. Each test writes through one
 * store and reads the results back.
 */
package com.solderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProgressStoreTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void statesSurviveARestart() {
        ProgressStore store = new ProgressStore(ctx);
        store.applyGrade(4, Srs.Grade.GOOD, 100);
        store.setStarred(4, true, 100);
        // A second store must read the saved state: one GOOD on day 100 gives level 1, due day 101
        // and streak 1.
        Srs.State s = new ProgressStore(ctx).stateOf(4);
        assertEquals(1, s.lvl);
        assertEquals(101, s.dueDay);
        assertEquals(1, s.streak);
        assertTrue(s.starred);
    }

    @Test
    public void dueAndWrongBookIds() {
        ProgressStore store = new ProgressStore(ctx);
        // Starring a word that was never graded still gives it a state due on the day passed in.
        store.setStarred(7, true, 100);            // ungraded: due today
        store.applyGrade(3, Srs.Grade.BAD, 100);
        store.applyGrade(1, Srs.Grade.GOOD, 100);
        store.applyGrade(5, Srs.Grade.VAGUE, 100);
        assertEquals(100, store.stateOf(7).dueDay);
        // Due on day 100 are word 3, which got BAD and so stays due today, and starred word 7;
        // words 1 (GOOD) and 5 (VAGUE) are due on day 101.
        assertEquals(2, store.dueCount(100));
        assertEquals(Arrays.asList(3, 7), store.dueWordIds(100));
        // Ids come back in ascending order, not in the order they were written.
        assertEquals(Arrays.asList(1, 3, 5, 7), store.dueWordIds(101));
        // The wrong book holds missed word 3 and starred word 7; words 1 and 5 have no misses.
        assertEquals(Arrays.asList(3, 7), store.wrongBookIds());
    }

    @Test
    public void quizBestsPerCountAndTheTotal() {
        ProgressStore store = new ProgressStore(ctx);
        // -1 means no record for that question count.
        assertEquals(-1, store.quizBest(10));
        store.recordQuiz(10, 0);
        assertEquals(0, store.quizBest(10));
        store.recordQuiz(10, 80);
        store.recordQuiz(10, 60);
        store.recordQuiz(20, 50);
        store.recordQuiz(5, 100);
        assertEquals(80, store.quizBest(10));
        assertEquals(50, store.quizBest(20));
        // 5-question quizzes keep no best score, yet they still count toward quizCount's total of
        // 5.
        assertEquals(-1, store.quizBest(5));
        assertEquals(5, store.quizCount());
    }
}
