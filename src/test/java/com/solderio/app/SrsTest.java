/*
 * Plain JUnit tests for Srs.apply and Srs.inWrongBook, with no Android runtime. They cover each
 * grade from a new word and from an existing starred state, the growth of intervals up to the
 * level cap, and how a word enters and leaves the wrong book.
 */
package com.solderio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solderio.app.Srs.Grade;
import com.solderio.app.Srs.State;

import org.junit.Test;

public class SrsTest {

    private static void assertState(State s, int lvl, int due, int wrong, int streak, boolean star) {
        assertEquals(lvl, s.lvl);
        assertEquals(due, s.dueDay);
        assertEquals(wrong, s.wrongTotal);
        assertEquals(streak, s.streak);
        assertEquals(star, s.starred);
    }

    @Test
    public void eachGradeFromANewWord() {
        assertState(Srs.apply(null, Grade.GOOD, 100), 1, 101, 0, 1, false);
        assertState(Srs.apply(null, Grade.VAGUE, 100), 0, 101, 0, 0, false);
        assertState(Srs.apply(null, Grade.BAD, 100), 0, 100, 1, 0, false);
    }

    @Test
    public void eachGradeFromAnExistingStateKeepsTheStar() {
        // GOOD takes level 3 to level 4, so the gap is INTERVALS[3] = 7 and the word is due on day
        // 107.
        State s = new State(3, 90, 2, 2, true);
        assertState(Srs.apply(s, Grade.GOOD, 100), 4, 107, 2, 3, true);
        assertState(Srs.apply(s, Grade.VAGUE, 100), 3, 101, 2, 0, true);
        assertState(Srs.apply(s, Grade.BAD, 100), 0, 100, 3, 0, true);
    }

    @Test
    public void intervalsGrowWithTheLevelUpToTheCap() {
        // The sixth GOOD stays at level 5, so the gap of 15 repeats.
        int[] gaps = {1, 2, 4, 7, 15, 15};
        State s = null;
        for (int k = 0; k < gaps.length; k++) {
            s = Srs.apply(s, Grade.GOOD, 100);
            assertEquals(Math.min(k + 1, 5), s.lvl);
            assertEquals(100 + gaps[k], s.dueDay);
        }
    }

    @Test
    public void wrongBookHoldsMissedWordsUntilThreeRightInARow() {
        assertFalse(Srs.inWrongBook(Srs.apply(null, Grade.GOOD, 0)));
        State s = Srs.apply(null, Grade.BAD, 0);
        assertTrue(Srs.inWrongBook(s));
        // Two GOODs bring the streak to 2, still under the 3 needed to clear a missed word.
        s = Srs.apply(Srs.apply(s, Grade.GOOD, 0), Grade.GOOD, 0);
        assertTrue(Srs.inWrongBook(s));
        s = Srs.apply(s, Grade.GOOD, 0);
        assertFalse(Srs.inWrongBook(s));
        // starred is mutable, and setting it puts the word back in the book.
        s.starred = true;
        assertTrue(Srs.inWrongBook(s));
    }
}
