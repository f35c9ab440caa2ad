/*
 * Runs a flashcard review of the words due today. The due ids are read once at creation, turned
 * into words and shuffled into a queue that stays fixed for the session. Each card shows the word
 * first; the flip button reveals the answer and the three grade buttons. A grade is applied
 * through ProgressStore, added to a tally and moves on to the next card. After the last card a
 * summary of the tallies replaces the card, and an empty queue shows an empty panel instead.
 */
package com.solderio.app;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 复习页 —— 到期词闪卡：看答案 → 自评「认识/模糊/不认识」→ 评分推进复习日程。
 */
public class ReviewActivity extends AppCompatActivity {

    private ProgressStore store;
    /**
     * Grading never adds a word back, so each due word appears exactly once per session.
     */
    private final List<Word> queue = new ArrayList<>();
    private int idx = 0;
    private int cntGood = 0, cntVague = 0, cntBad = 0;

    private TextView tvProgress, tvWord, tvPh, tvZh, tvEx, tvExZh, tvSummary;
    private LinearLayout llCard, llAnswer, llGrades, llEmpty, llDone;
    private Button btnFlip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review);

        WordBank bank = new WordBank(this);
        store = new ProgressStore(this);

        int today = ProgressStore.todayEpochDay();
        for (int id : store.dueWordIds(today)) {
            // Ids that the bank cannot resolve are skipped.
            Word w = bank.wordById(id);
            if (w != null) queue.add(w);
        }
        // Shuffled with the default random source, so the order differs every time the screen
        // opens.
        Collections.shuffle(queue);

        tvProgress = findViewById(R.id.tvReviewProgress);
        tvWord = findViewById(R.id.tvReviewWord);
        tvPh = findViewById(R.id.tvReviewPh);
        tvZh = findViewById(R.id.tvReviewZh);
        tvEx = findViewById(R.id.tvReviewEx);
        tvExZh = findViewById(R.id.tvReviewExZh);
        tvSummary = findViewById(R.id.tvReviewSummary);
        llCard = findViewById(R.id.llReviewCard);
        llAnswer = findViewById(R.id.llReviewAnswer);
        llGrades = findViewById(R.id.llGrades);
        llEmpty = findViewById(R.id.llReviewEmpty);
        llDone = findViewById(R.id.llReviewDone);
        btnFlip = findViewById(R.id.btnFlip);

        // The grade buttons become reachable only through this flip, since showCard hides them for
        // each card.
        btnFlip.setOnClickListener(v -> {
            llAnswer.setVisibility(View.VISIBLE);
            llGrades.setVisibility(View.VISIBLE);
            btnFlip.setVisibility(View.GONE);
        });
        findViewById(R.id.btnGood).setOnClickListener(v -> grade(Srs.Grade.GOOD));
        findViewById(R.id.btnVague).setOnClickListener(v -> grade(Srs.Grade.VAGUE));
        findViewById(R.id.btnBad).setOnClickListener(v -> grade(Srs.Grade.BAD));
        findViewById(R.id.btnReviewFinish).setOnClickListener(v -> finish());

        // With nothing due, the card and flip button are hidden and the empty panel is shown.
        if (queue.isEmpty()) {
            llCard.setVisibility(View.GONE);
            btnFlip.setVisibility(View.GONE);
            tvProgress.setText("0/0");
            llEmpty.setVisibility(View.VISIBLE);
        } else {
            showCard();
        }
    }

    private void showCard() {
        // Requires idx to be below the queue size; grade checks this before calling.
        Word w = queue.get(idx);
        tvProgress.setText((idx + 1) + "/" + queue.size());
        tvWord.setText(w.w);
        tvPh.setText((w.ph == null || w.ph.isEmpty()) ? "" : "/" + w.ph + "/");
        tvZh.setText(w.zh);
        // A missing example sentence or translation shows as blank.
        tvEx.setText(w.ex == null ? "" : w.ex);
        tvExZh.setText(w.exZh == null ? "" : w.exZh);

        // Each new card starts with the answer hidden again.
        llAnswer.setVisibility(View.GONE);
        llGrades.setVisibility(View.GONE);
        btnFlip.setVisibility(View.VISIBLE);
    }

    private void grade(Srs.Grade g) {
        Word w = queue.get(idx);
        // The day is computed again at each tap, not taken from when the queue was built.
        store.applyGrade(w.i, g, ProgressStore.todayEpochDay());
        // Any grade other than GOOD or VAGUE is tallied as "不认识".
        if (g == Srs.Grade.GOOD) cntGood++;
        else if (g == Srs.Grade.VAGUE) cntVague++;
        else cntBad++;
        idx++;
        // After the last card the grade panel is hidden too, so no further grade can index past
        // the queue.
        if (idx < queue.size()) showCard();
        else {
            llCard.setVisibility(View.GONE);
            btnFlip.setVisibility(View.GONE);
            llGrades.setVisibility(View.GONE);
            tvSummary.setText("复习完成！认识 " + cntGood + " · 模糊 " + cntVague + " · 不认识 " + cntBad);
            llDone.setVisibility(View.VISIBLE);
        }
    }
}
