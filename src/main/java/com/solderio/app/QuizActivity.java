/*
 * Runs a multiple-choice quiz over a word scope taken from the launch intent: an explicit id list
 * if one is given, otherwise a section label. Three panels take turns: start (scope and best
 * scores), question, and result. Phase 0 asks the generated questions. If any were missed, phase 1
 * asks one fresh question per missed word, and then the result is recorded. Every answer in either
 * phase grades the word through ProgressStore, but only phase-0 answers affect the score. phase,
 * qIdx and answered are shared between showQuestion, answer and next, and current() uses phase to
 * choose between questions and retests.
 */
package com.solderio.app;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 测试页 —— phase 0 主测（10/20/固定题数），答错的词集中重测一遍（phase 1）；每题都按对错应用间隔重复（SRS）评分。
 */
public class QuizActivity extends AppCompatActivity {

    // ---- 启动参数 ----
    public static final String EXTRA_SECTION_LABEL = "section_label";  // 单词分区模式的范围
    public static final String EXTRA_WORD_IDS = "word_ids";            // 错题本模式：词 id 列表
    public static final String EXTRA_FIXED_COUNT = "fixed_count";      // 固定题数(0=显示 10/20 题按钮)

    private WordBank bank;
    private ProgressStore store;
    private final Random rng = new Random();

    /**
     * Replaced wholesale in section mode, and filled from the id list in wrong-book mode.
     */
    private List<Word> scopeWords = new ArrayList<>();
    private String scopeDesc = "全部";
    private int fixedCount = 0;   // 0 = 10/20 题模式；>0 = 固定题数

    private List<QuizGen.Question> questions = new ArrayList<>();
    /**
     * Words missed in phase 0, in the order they were missed. Each one becomes exactly one retest
     * question.
     */
    private final List<Word> wrongFirst = new ArrayList<>();
    private List<QuizGen.Question> retests = new ArrayList<>();
    /**
     * qTotal is the number of generated questions. It can be lower than the requested count when
     * the word bank is small.
     */
    private int qTotal = 0, qCorrect = 0;
    private int phase = 0; // 0 主测 1 重测
    private int qIdx = 0;
    /**
     * Stops a second tap on the same question from grading and scoring again.
     */
    private boolean answered = false;

    private LinearLayout llStart, llQ, llResult;
    private TextView tvScope, tvBest, tvProgress, tvQMain, tvQSub, tvFeedback, tvScore, tvComment;
    private Button[] optBtns = new Button[4];
    private Button btnNext;

    private static final int GREEN = Color.parseColor("#2E7D32");
    private static final int RED = Color.parseColor("#C62828");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        bank = new WordBank(this);
        store = new ProgressStore(this);

        Intent in = getIntent();
        int[] wordIds = in.getIntArrayExtra(EXTRA_WORD_IDS);
        fixedCount = in.getIntExtra(EXTRA_FIXED_COUNT, 0);
        // A non-empty id list takes precedence over the label. Ids the bank does not know are
        // dropped, so the scope can be smaller than the array.
        if (wordIds != null && wordIds.length > 0) {
            for (int id : wordIds) {
                Word w = bank.wordById(id);
                if (w != null) scopeWords.add(w);
            }
            scopeDesc = "错题本";
        } else {
            String label = in.getStringExtra(EXTRA_SECTION_LABEL);
            // A null label is passed through to scopeForLabel unchanged; only the description
            // falls back to the default text.
            scopeWords = bank.scopeForLabel(label);
            scopeDesc = (label == null || label.isEmpty()) ? "全部" : label;
        }

        llStart = findViewById(R.id.llQuizStart);
        llQ = findViewById(R.id.llQuizQ);
        llResult = findViewById(R.id.llQuizResult);
        tvScope = findViewById(R.id.tvQuizScope);
        tvBest = findViewById(R.id.tvQuizBest);
        tvProgress = findViewById(R.id.tvQProgress);
        tvQMain = findViewById(R.id.tvQMain);
        tvQSub = findViewById(R.id.tvQSub);
        tvFeedback = findViewById(R.id.tvQFeedback);
        tvScore = findViewById(R.id.tvScore);
        tvComment = findViewById(R.id.tvComment);

        optBtns[0] = findViewById(R.id.btnOpt0);
        optBtns[1] = findViewById(R.id.btnOpt1);
        optBtns[2] = findViewById(R.id.btnOpt2);
        optBtns[3] = findViewById(R.id.btnOpt3);
        btnNext = findViewById(R.id.btnNext);

        for (int k = 0; k < 4; k++) {
            final int idx = k;
            // idx is captured once per button, so each listener reports its own option position.
            optBtns[k].setOnClickListener(v -> answer(idx));
        }
        btnNext.setOnClickListener(v -> next());

        findViewById(R.id.btnStart10).setOnClickListener(v -> startQuiz(10));
        findViewById(R.id.btnStart20).setOnClickListener(v -> startQuiz(20));
        // Uses the count read from the intent. startQuiz ignores a count of 0, so this button only
        // does something in fixed mode.
        findViewById(R.id.btnStartFixed).setOnClickListener(v -> startQuiz(fixedCount));
        // Only switches panels back. Quiz state is reset later, when startQuiz runs.
        findViewById(R.id.btnAgain).setOnClickListener(v -> showStart());
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        showStart();
    }

    private void showStart() {
        llStart.setVisibility(View.VISIBLE);
        llQ.setVisibility(View.GONE);
        llResult.setVisibility(View.GONE);

        tvScope.setText("范围：" + scopeDesc + "（" + scopeWords.size() + " 词）");

        StringBuilder best = new StringBuilder();
        // quizBest returns -1 for no record, so the >= 0 checks hide sizes never played while
        // still showing a genuine 0% best.
        int b10 = store.quizBest(10), b20 = store.quizBest(20), cnt = store.quizCount();
        if (b10 >= 0) best.append("10 题最佳正确率 ").append(b10).append("%");
        if (b20 >= 0) {
            if (best.length() > 0) best.append(" · ");
            best.append("20 题最佳正确率 ").append(b20).append("%");
        }
        if (cnt > 0) {
            if (best.length() > 0) best.append(" · ");
            best.append("已测 ").append(cnt).append(" 次");
        }
        tvBest.setText(best.length() > 0 ? best.toString() : "还没有测试记录，来测第一次吧！");

        // 固定题数模式：只露一个固定题数按钮；否则露 10/20 两个
        findViewById(R.id.btnStart10).setVisibility(fixedCount > 0 ? View.GONE : View.VISIBLE);
        findViewById(R.id.btnStart20).setVisibility(fixedCount > 0 ? View.GONE : View.VISIBLE);
        Button btnFixed = findViewById(R.id.btnStartFixed);
        btnFixed.setVisibility(fixedCount > 0 ? View.VISIBLE : View.GONE);
        if (fixedCount > 0) btnFixed.setText("开始测试（" + fixedCount + " 题）");
    }

    private void startQuiz(int qty) {
        // With nothing to ask, the start panel simply stays visible.
        if (qty <= 0 || scopeWords.isEmpty()) return;
        // Asking for more questions than the scope holds makes QuizGen fill the rest from the
        // whole bank.
        questions = QuizGen.generate(scopeWords, bank.allWords, bank.groupOf, qty, rng);
        qTotal = questions.size();
        // retests is replaced so a previous run's retest questions cannot be reused.
        qCorrect = 0; wrongFirst.clear(); retests = new ArrayList<>();
        phase = 0; qIdx = 0;
        llStart.setVisibility(View.GONE);
        llResult.setVisibility(View.GONE);
        llQ.setVisibility(View.VISIBLE);
        showQuestion();
    }

    private QuizGen.Question current() {
        // qIdx indexes whichever list the current phase selects, so it must be in range for that
        // list.
        return (phase == 0 ? questions : retests).get(qIdx);
    }

    private void showQuestion() {
        QuizGen.Question q = current();
        answered = false;

        // In phase 1 the progress counts against the retest list size, not qTotal.
        if (phase == 0) tvProgress.setText("第 " + (qIdx + 1) + "/" + qTotal + " 题");
        else tvProgress.setText("错题重考 " + (qIdx + 1) + "/" + retests.size());

        if (q.enToZh) {
            tvQMain.setText(q.word.w);
            tvQSub.setText((q.word.ph == null || q.word.ph.isEmpty()) ? "" : "/" + q.word.ph + "/");
        } else {
            tvQMain.setText(q.word.zh);
            tvQSub.setText("选出正确的英文单词");
        }

        for (int k = 0; k < 4; k++) {
            Button b = optBtns[k];
            // A question can have fewer than 4 options when the bank lacks enough distinct texts;
            // the spare buttons are hidden. Background and text colour are reset here because
            // answer() replaces them.
            if (k < q.options.size()) {
                b.setVisibility(View.VISIBLE);
                b.setText(q.options.get(k));
                b.setEnabled(true);
                b.setBackgroundResource(R.drawable.bg_btn_outline);
                b.setTextColor(Color.parseColor("#263238"));
            } else b.setVisibility(View.GONE);
        }
        tvFeedback.setVisibility(View.GONE);
        btnNext.setVisibility(View.GONE);
    }

    private void answer(int idx) {
        if (answered) return;
        answered = true;
        QuizGen.Question q = current();
        boolean correct = idx == q.correctIndex;

        // All buttons are disabled before colouring, so no further taps reach them until the next
        // question.
        for (Button b : optBtns) b.setEnabled(false);
        // The correct button always turns green. The tapped button turns red only when it is
        // wrong.
        Button right = optBtns[q.correctIndex];
        right.setBackground(new ColorDrawable(GREEN));
        right.setTextColor(Color.WHITE);
        if (!correct) {
            Button chosen = optBtns[idx];
            chosen.setBackground(new ColorDrawable(RED));
            chosen.setTextColor(Color.WHITE);
        }

        // 间隔重复：答对=复习一次，答错=重新记牢
        store.applyGrade(q.word.i, correct ? Srs.Grade.GOOD : Srs.Grade.BAD,
                ProgressStore.todayEpochDay());

        // The grading above runs in both phases. Only phase 0 changes qCorrect and wrongFirst, so
        // a retest answer never alters the score.
        if (phase == 0) {
            if (correct) qCorrect++;
            else wrongFirst.add(q.word);
        }

        tvFeedback.setText(correct ? "✓ 答对了！" : "✗ 答错了，正确的是：" + q.correctText());
        tvFeedback.setTextColor(correct ? GREEN : RED);
        tvFeedback.setVisibility(View.VISIBLE);

        // Decides the button label. In phase 0 the last question ends the quiz only if nothing was
        // missed. With 10 questions and 2 misses, question 10 still shows "下一题" and 2 retests
        // follow.
        boolean last = (phase == 1 && qIdx == retests.size() - 1)
                || (phase == 0 && qIdx == qTotal - 1 && wrongFirst.isEmpty());
        btnNext.setText(last ? "看成绩" : "下一题");
        btnNext.setVisibility(View.VISIBLE);
    }

    private void next() {
        if (phase == 0) {
            if (qIdx < qTotal - 1) {
                qIdx++;
                showQuestion();
            } else if (!wrongFirst.isEmpty()) {
                // Moving into the retest phase builds one question per missed word, each with a
                // random direction.
                phase = 1; qIdx = 0;
                retests = new ArrayList<>();
                for (Word w : wrongFirst) {
                    retests.add(QuizGen.questionFor(w, bank.allWords, bank.groupOf,
                            rng.nextBoolean(), rng));
                }
                showQuestion();
            } else {
                finishQuiz();
            }
        } else {
            if (qIdx < retests.size() - 1) {
                qIdx++;
                showQuestion();
            } else {
                finishQuiz();
            }
        }
    }

    private void finishQuiz() {
        // The percentage uses phase-0 results only: 7/10 gives 70, 13/20 gives 65, and a
        // 0-question quiz gives 0.
        int pct = qTotal == 0 ? 0 : Math.round(qCorrect * 100f / qTotal);
        // Records the actual question count, not the requested one. A 10-question request that
        // produced only 8 questions, or a fixed count of 15, raises the count but stores no best.
        store.recordQuiz(qTotal, pct);

        llQ.setVisibility(View.GONE);
        llStart.setVisibility(View.GONE);
        llResult.setVisibility(View.VISIBLE);
        tvScore.setText("答对 " + qCorrect + "/" + qTotal + " · 正确率 " + pct + "%");
        // Thresholds are checked from the top: exactly 100, then at least 80, then at least 60,
        // then anything lower.
        String comment = pct == 100 ? "太棒了，全对！"
                : pct >= 80 ? "很棒，继续保持！"
                : pct >= 60 ? "不错，继续加油！" : "没关系，错题已经收进错题本啦";
        tvComment.setText(comment);
    }
}
