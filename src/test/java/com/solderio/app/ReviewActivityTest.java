/*
 * Runs ReviewActivity over words made due in ProgressStore and checks the flip-then-grade card
 * flow, the summary and the saved due days, and also the empty view when nothing is due. Each test
 * seeds the store, launches the activity, clicks its buttons and reads views by id.
 */
package com.solderio.app;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void reviewFlipsAndGradesEachDueWord() {
        int today = ProgressStore.todayEpochDay();
        ProgressStore store = new ProgressStore(ctx);
        store.applyGrade(2, Srs.Grade.BAD, today);
        store.applyGrade(9, Srs.Grade.BAD, today);
        store.setStarred(20, true, today);
        // Two BAD words and one starred word are due today; the GOOD word is due tomorrow, so
        // three cards are expected.
        store.applyGrade(12, Srs.Grade.GOOD, today);   // not due today
        WordBank bank = new WordBank(ctx);
        Activity a = Robolectric.buildActivity(ReviewActivity.class).setup().get();

        Srs.Grade[] grades = {Srs.Grade.GOOD, Srs.Grade.VAGUE, Srs.Grade.BAD};
        int[] buttons = {R.id.btnGood, R.id.btnVague, R.id.btnBad};
        int[] graded = new int[3];
        for (int k = 0; k < 3; k++) {
            assertEquals((k + 1) + "/3", text(a, R.id.tvReviewProgress));
            // Before the flip only the word is shown, and the answer and grade rows stay hidden.
            assertEquals(View.GONE, a.findViewById(R.id.llReviewAnswer).getVisibility());
            assertEquals(View.GONE, a.findViewById(R.id.llGrades).getVisibility());
            a.findViewById(R.id.btnFlip).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.llGrades).getVisibility());
            Word w = null;
            // The card is matched back to its bank word by its English text.
            for (Word x : bank.allWords) if (x.w.equals(text(a, R.id.tvReviewWord))) w = x;
            // The phonetic is shown between slashes, which the stored ph does not contain.
            assertEquals("/" + w.ph + "/", text(a, R.id.tvReviewPh));
            assertEquals(w.zh, text(a, R.id.tvReviewZh));
            assertEquals(w.ex, text(a, R.id.tvReviewEx));
            assertEquals(w.exZh, text(a, R.id.tvReviewExZh));
            graded[k] = w.i;
            // Cards get GOOD, VAGUE and BAD in turn, so the summary counts one of each.
            a.findViewById(buttons[k]).performClick();
        }
        assertEquals(View.VISIBLE, a.findViewById(R.id.llReviewDone).getVisibility());
        assertEquals("复习完成！认识 1 · 模糊 1 · 不认识 1", text(a, R.id.tvReviewSummary));

        ProgressStore after = new ProgressStore(ctx);
        for (int k = 0; k < 3; k++) {
            // Every card starts at level 0, so GOOD and VAGUE both give tomorrow, while BAD keeps
            // today.
            int due = grades[k] == Srs.Grade.BAD ? today : today + 1;
            assertEquals(due, after.stateOf(graded[k]).dueDay);
        }
    }

    @Test
    public void nothingDueShowsTheEmptyView() {
        // With nothing due, the card and the flip button are hidden and the counter reads 0/0.
        Activity a = Robolectric.buildActivity(ReviewActivity.class).setup().get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.llReviewEmpty).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.llReviewCard).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.btnFlip).getVisibility());
        assertEquals("0/0", text(a, R.id.tvReviewProgress));
    }
}
