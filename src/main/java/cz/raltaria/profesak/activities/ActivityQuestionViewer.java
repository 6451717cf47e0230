/*
 * Shows a list of questions in a swipeable pager, in one of three modes: taking a timed test,
 * reviewing a finished test, or browsing questions. onCreate builds questionArr from the intent
 * extras. For a test it reads the questions from the database; for a review it parses a Test from
 * JSON; for browsing it builds id-only entries. The pager, the seek bar and the prev/next buttons
 * share the index questionPos, and every change of it goes through onQuestionSelected. In test
 * mode a Timer counts down and the finished test is written to the database in the background,
 * then returned to the caller as JSON.
 */
package cz.raltaria.profesak.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.dlgs.MessageDlg;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.frag.QuestionViewFrag;
import cz.raltaria.profesak.frag.QuestionViewPagerAdapter;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.Test;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

/* ActivityQuestionViewer
 * Shows questions in one of three view types:
 * 1/ RUN_TEST - the user takes a timed test
 * 2/ VIEW_TEST - the user reviews the questions of a finished test
 * 3/ VIEW_QUESTIONS - the user browses questions and can switch how correct answers are shown
 */
public class ActivityQuestionViewer extends FragmentActivity {
    /**
     * Result extras filled by dismissActivity when leaving browse mode: the position and the
     * database id of the last shown question.
     */
    public static final String LAST_ID_KEY = "ActivityQuestionViewer.lastId";
    public static final String LAST_ORDER_KEY = "ActivityQuestionViewer.lastOrder";
    /**
     * Carries a comma-separated id list, in the format built by getQuestionArrayString and read by
     * createQuestionArr or readQuestionArrFromDatabase.
     */
    public static final String QUESTIONS_KEY = "ActivityQuestionViewer.questions";
    /**
     * Carries a Test serialized to JSON, parsed by createTestQuestionArr.
     */
    public static final String VIEW_TEST_KEY = "ActivityQuestionViewer.test";
    public static final String VIEW_TYPE_KEY = "ActivityQuestionViewer.viewType";
    /**
     * Preference key under which the cycled answer-display mode is stored, so the next launch
     * starts in the same mode.
     */
    private static final String VIEW_QUESTION_MODE_KEY = "ActivityQuestionViewer.viewQuestionMode";
    public static final String QUESTION_POS_KEY = "ActivityQuestionViewer.questionPos";

    /**
     * Values of the VIEW_TYPE_KEY extra, which selects how questionArr is built and which controls
     * are shown.
     */
    public static final int RUN_TEST = 0;
    public static final int VIEW_TEST = 1;
    public static final int VIEW_QUESTIONS = 2;
    /**
     * Answer-display modes for browsing. onSetViewQuestionModePressed cycles them TEST, then
     * HIGHLIGHT, then HIDE_BAD, then back to TEST.
     */
    public static final int VIEW_QUESTION_MODE_TEST = 0;
    public static final int VIEW_QUESTION_MODE_HIGHLIGHT = 1;
    public static final int VIEW_QUESTION_MODE_HIDE_BAD = 2;


    public static final int ACTIVITY_IMAGE_VIEW = 10300;

    private int viewType = VIEW_QUESTIONS;
    private int category = 0;
    private int groupCode = -1;
    private int viewQuestionMode = VIEW_QUESTION_MODE_TEST; // last question view mode
    /**
     * Index into questionArr shared by the pager, the seek bar and the buttons. It stays within 0
     * to questionArr.length - 1.
     */
    private int questionPos = 0;
    /**
     * The same array object is handed to pageAdapter and to test.questionArr, so answers stored in
     * it also reach the adapter and the saved test.
     */
    private Question[] questionArr = null;
    private Test test = new Test();
    private QuestionViewPagerAdapter pageAdapter = null;

    private Timer testTimer = null;
    /**
     * Base from SystemClock.elapsedRealtime(), which is unaffected by wall-clock changes.
     * testElapsedSeconds holds the last whole second reported to checkTestTime and later gives the
     * test duration.
     */
    private long testStartTime = 0;
    private long testElapsedTime = 0;
    private long testElapsedSeconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_viewer);
        // Reads the stored display mode before any view is built, because setQuestionViewMode at
        // the end of onCreate uses it.
        readPreferences();
        LanguageHelper.onCreate(this);

        Intent intent = getIntent();
        category = intent.getExtras().getInt(ChooseActionActivity.KEY_CATEGORY);
        groupCode = intent.getExtras().getInt(ChooseActionActivity.KEY_GROUP_CODE);
        // Bundle.getInt without a default yields 0 when the key is absent, which equals RUN_TEST.
        viewType = intent.getExtras().getInt(ActivityQuestionViewer.VIEW_TYPE_KEY);
        questionPos = intent.getExtras().getInt(ActivityQuestionViewer.QUESTION_POS_KEY, 0);

        // viewType must be set before this switch, because readQuestionArrFromDatabase checks it
        // to decide whether to shuffle answers.
        switch (viewType) {
            case RUN_TEST:
                readQuestionArrFromDatabase(intent.getExtras().getString(QUESTIONS_KEY));
                break;
            case VIEW_TEST:
                createTestQuestionArr(intent.getExtras().getString(VIEW_TEST_KEY));
                break;
            case VIEW_QUESTIONS:
                createQuestionArr(intent.getExtras().getString(QUESTIONS_KEY));
                break;
        }

        // questionArr stays null when the database read fails or returns no rows. Finishing here
        // keeps the setup below from indexing into a missing array.
        if( questionArr == null) {
            finish();
            return;
        }

        testStartTime = SystemClock.elapsedRealtime();

        // Order matters here. The adapter must exist before onQuestionSelected moves the pager,
        // and initiateTest links the finished questionArr into the test.
        setPageAdapter();
        setListeners();
        setTitle();
        onQuestionSelected();
        initiateTest();
        // Only a running test gets the group-specific seek bar thumb and the countdown timer.
        if( this.viewType == RUN_TEST ) {
            setSeekBarThumb();
            initTestTimer();
        }
        ActivityMain.fixCurrentOrientation(this);

        // question view mode
        if( this.viewType == VIEW_QUESTIONS)
            setQuestionViewMode(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling the Timer stops its thread from posting checkTestTime after the activity is
        // gone.
        removeTestTimer();
    }

    @Override
    public void onBackPressed() {
        // The back key goes through dismissActivity, so a running test asks for confirmation
        // instead of closing.
        dismissActivity();
    }

    public void onBackButtonPressed(View view) {
        dismissActivity();
    }

    /**
     * In TEST mode every userAnswer is reset to -1 so no answer appears picked. The other two
     * modes start SetCorrectAnswersAsync, which loads any missing question data and refreshes the
     * adapter itself on success. The flag therefore only affects TEST mode.
     */
    private void setQuestionViewMode(boolean notifyDataSetChanged) {
        setCorrectAnswersButton();
        pageAdapter.setQuestionViewMode(viewQuestionMode);
        switch( viewQuestionMode ) {
            case VIEW_QUESTION_MODE_TEST:
                for(int i = 0; i < questionArr.length; i++) {
                    questionArr[i].userAnswer = -1;
                }
                if( notifyDataSetChanged)
                    pageAdapter.notifyDataSetChanged();
                break;
            case VIEW_QUESTION_MODE_HIGHLIGHT:
            case VIEW_QUESTION_MODE_HIDE_BAD:
                new SetCorrectAnswersAsync().execute();
                break;
        }
    }

    /**
     * commit() writes the preference synchronously before the new mode is applied.
     */
    public void onSetViewQuestionModePressed(View view) {
        switch( viewQuestionMode ) {
            case VIEW_QUESTION_MODE_TEST:
                viewQuestionMode = VIEW_QUESTION_MODE_HIGHLIGHT;
                break;
            case VIEW_QUESTION_MODE_HIGHLIGHT:
                viewQuestionMode = VIEW_QUESTION_MODE_HIDE_BAD;
                break;
            case VIEW_QUESTION_MODE_HIDE_BAD:
                viewQuestionMode = VIEW_QUESTION_MODE_TEST;
                break;
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        editor.putInt(VIEW_QUESTION_MODE_KEY, viewQuestionMode);
        editor.commit();
        setQuestionViewMode(true);
    }

    /**
     * Reflects the mode on the toggle: a tick on a neutral background for TEST, a tick on the
     * correct-answer background for HIGHLIGHT, and the correct-answer background with no icon for
     * HIDE_BAD.
     */
    private void setCorrectAnswersButton() {
        ImageView imageView = (ImageView) findViewById(R.id.setCorrectAnswersImage);
        switch( viewQuestionMode ) {
            case VIEW_QUESTION_MODE_TEST:
                imageView.setImageResource(R.drawable.icon_ok_white);
                imageView.setBackgroundResource(R.drawable.answer_icon_neutral);
                break;
            case VIEW_QUESTION_MODE_HIGHLIGHT:
                imageView.setImageResource(R.drawable.icon_ok_white);
                imageView.setBackgroundResource(R.drawable.answer_icon_correct);
                break;
            case VIEW_QUESTION_MODE_HIDE_BAD:
                imageView.setImageDrawable(null);
                imageView.setBackgroundResource(R.drawable.answer_icon_correct);
                break;
        }
    }

    public void onEvaluateTestPressed(View view) {
        if( viewType == RUN_TEST) {
            openTestFinishDlg();
        }
    }

    public void onFavouritePressed(View view) {
    }

    /**
     * Both handlers check bounds, so questionPos never leaves the array range.
     */
    public void onPrevPressed(View view) {
        if( questionPos > 0) {
            questionPos--;
            onQuestionSelected();
        }
    }

    public void onNextPressed(View view) {
        if( questionPos < questionArr.length - 1) {
            questionPos++;
            onQuestionSelected();
        }
    }

    /**
     * Asks for confirmation. Yes jumps to the first unanswered question; No does nothing.
     */
    public void onShowFirstQuestionPressed(View view) {
        MessageDlg dlg = new MessageDlg(this, new MessageDlg.CancelListener() {
            @Override
            public void cancelPressed() {
            }
        }, new MessageDlg.OKListener() {
            @Override
            public void okPressed(String editViewText) {
                showFirstUnaswerredQuestion();
            }
        });
        dlg.setTitle(R.string.dialogs_Question);
        dlg.setMessage(R.string.test_not_finished);
        dlg.setCancelButtonText(R.string.button_no);
        dlg.setOkButtonText(R.string.button_yes);
        dlg.show();
    }


    /**
     * A running test shows the finish dialog instead of leaving. Browsing returns the current
     * position and question id with result code 0. Reviewing simply closes.
     */
    private void dismissActivity() {
        switch (viewType) {
            case RUN_TEST:
                openTestFinishDlg();
                break;
            case VIEW_QUESTIONS:
                Intent intent = new Intent();
                intent.putExtra(LAST_ORDER_KEY, questionPos);
                intent.putExtra(LAST_ID_KEY, questionArr[questionPos].id);
                setResult(0, intent);
                this.finish();
                break;
            default:
                this.finish();
                break;
        }
    }

    private void readPreferences() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Applies the shared keep-screen-on setting to this activity.
        ActivityMain.setKeepScreenOn(this, sp.getBoolean("ActivityMain.keepScreenOn", false));
        viewQuestionMode = sp.getInt(VIEW_QUESTION_MODE_KEY, VIEW_QUESTION_MODE_TEST);
    }


    /**
     * Browsing shows the mode menu and removes the timer area. Reviewing hides the timer with
     * INVISIBLE, which keeps its layout space. A running test keeps the timer as the layout
     * declares it.
     */
    private void setTitle() {
        ((TextView) findViewById(R.id.groupName)).setText(Question.getGroupNameShortString(this, groupCode));
        switch( viewType) {
            case VIEW_QUESTIONS:
                findViewById(R.id.setViewQuestionModeMenu).setVisibility(View.VISIBLE);
                findViewById(R.id.time).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.titleName)).setText(Question.getShortCategoryString(this, category));
                break;
            case VIEW_TEST:
                findViewById(R.id.setViewQuestionModeMenu).setVisibility(View.GONE);
                findViewById(R.id.time).setVisibility(View.INVISIBLE);
                ((TextView) findViewById(R.id.titleName)).setText(R.string.question_view_test);
                break;
            case RUN_TEST:
                findViewById(R.id.setViewQuestionModeMenu).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.titleName)).setText(R.string.question_test);
                break;
        }

    }

    /**
     * Joins ids with commas and cuts the trailing comma, e.g. ids 12, 7, 30 give "12,7,30" and an
     * empty list gives "". The builder starts with room for five characters per id.
     */
    public static String getQuestionArrayString(ArrayList<Question> arrQuestions) {
        int elemNum = arrQuestions.size();
        StringBuilder builder = new StringBuilder(elemNum * 5);
        for(int i = 0; i < elemNum; i++) {
            builder.append(arrQuestions.get(i).id + ",");
        }
        if(builder.length() > 0) {
            builder.setLength(builder.length() - 1);
        }
        return builder.toString().trim();
    }

    /**
     * Fills only each entry's id; SetCorrectAnswersAsync later replaces entries whose questionId
     * is -1 with full records. An empty string splits into one empty part, on which
     * Integer.valueOf throws NumberFormatException, and it is not caught here.
     */
    private void createQuestionArr(String idString) {
        String[] parts = idString.split(",");
        questionArr = new Question[parts.length];
        for(int i = 0; i < parts.length; i++) {
            questionArr[i] = new Question();
            questionArr[i].id = Integer.valueOf(parts[i]);
        }
    }


    /**
     * Reads one Question per cursor row into a new array. On any failure questionArr is left null,
     * and onCreate checks the array rather than the returned boolean.
     */
    private boolean readQuestionArrFromDatabase(String idArrayString) {
        try {
            Database database = new Database();
            if( !database.open(false, this))
                return false;

            Cursor cursor = database.getQuestionCursorFromIdArray(idArrayString);
            if( cursor == null) {
                database.close();
                return false;
            }
            int num = cursor.getCount();
            // A query that matches no rows counts as a failure, so an empty test never starts.
            if( num <= 0) {
                database.close();
                return false;
            }
            questionArr = new Question[num];
            cursor.moveToFirst();
            Question question;
            int counter = 0;

            while (cursor.isAfterLast() == false) {
                question = new Question();
                if( !database.fillQuestion(cursor, question)) {
                    questionArr = null;
                    return false;
                }
                // Shuffling answer order applies only to a running test.
                if( viewType == RUN_TEST)
                    question.mixAnswerOrder();
                questionArr[counter++] = question;
                cursor.moveToNext();
            }
            cursor.close();
            database.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            questionArr = null;
            return false;
        }

        return true;
    }

    /**
     * Hides prev on the first question and next on the last, using INVISIBLE so the layout keeps
     * its slots. In a running test the last question shows the evaluate button when every question
     * is answered, and the jump-to-first-unanswered button otherwise. It also moves the seek bar
     * and refreshes the position text.
     */
    private void setButtons() {
        if( questionPos == 0) {
            findViewById(R.id.prevButton).setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.prevButton).setVisibility(View.VISIBLE);
        }

        if( questionPos == questionArr.length - 1) {
            findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
        }

        switch( viewType) {
            case RUN_TEST:
                findViewById(R.id.evaluateButton).setVisibility(View.GONE);
                findViewById(R.id.showFirstQuestion).setVisibility(View.GONE);
                if( questionPos == questionArr.length - 1) {
                    findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
                    if( getAnsweredQuestionNum() == questionArr.length)
                        findViewById(R.id.evaluateButton).setVisibility(View.VISIBLE);
                    else
                        findViewById(R.id.showFirstQuestion).setVisibility(View.VISIBLE);
                }
                else {
                    findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
                }
                break;
            default:
                findViewById(R.id.nextButton).setVisibility(View.GONE);
                findViewById(R.id.evaluateButton).setVisibility(View.GONE);
                if( questionPos == questionArr.length - 1) {
                    findViewById(R.id.nextButton).setVisibility(View.INVISIBLE);
                }
                else {
                    findViewById(R.id.nextButton).setVisibility(View.VISIBLE);
                }
                break;
        }

        ((SeekBar) findViewById(R.id.seekBar)).setProgress(questionPos);
        setQuestionPosTextView(questionPos);
    }

    /**
     * Takes the position as a parameter so seek bar dragging can preview it without changing
     * questionPos. In a test, index 2 of 20 with 5 answered shows "3 / 20 - 5". Once all questions
     * are answered, the back button turns into a tick.
     */
    private void setQuestionPosTextView(int questionPos) {
        switch( viewType) {
            case RUN_TEST:
                ((TextView)findViewById(R.id.questionPos)).setText((questionPos + 1) + " / " + questionArr.length + " - " + getAnsweredQuestionNum());
                if( getAnsweredQuestionNum() == questionArr.length)
                    setEvaluateButtonVisibility(View.VISIBLE);
                else
                    setEvaluateButtonVisibility(View.INVISIBLE);
                break;
            default:
                ((TextView) findViewById(R.id.questionPos)).setText((questionPos + 1) + " / " + questionArr.length);
                setEvaluateButtonVisibility(View.INVISIBLE);
                break;
        }
    }

    /**
     * Signals that evaluation is possible by swapping the back button icon, not by showing another
     * view.
     */
    private void setEvaluateButtonVisibility(int visibility) {
        ImageView imageView = (ImageView) findViewById(R.id.backButton);
        if( visibility == View.VISIBLE) {
            imageView.setImageResource(R.drawable.icon_ok_white);
        }
        else {
            imageView.setImageResource(R.drawable.back_white);
        }

    }

    /**
     * Central sync point after any change of questionPos: it updates the buttons and text, then
     * moves the pager.
     */
    private void onQuestionSelected() {
        if( questionArr == null)
            return;
        setButtons();
        ((ViewPager) findViewById(R.id.viewPager)).setCurrentItem(questionPos);
    }


    private void setListeners() {
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        // The maximum of length - 1 makes progress map directly to an index, e.g. 20 questions
        // give a range of 0 to 19. Dragging only updates the text; releasing the thumb commits the
        // position.
        seekBar.setMax(questionArr.length - 1);
        seekBar.setProgress(questionPos);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                questionPos = seekBar.getProgress();
                onQuestionSelected();
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                if( fromUser) {
                    setQuestionPosTextView(progress);
                }
            }
        });
    }

    /**
     * When a fragment reports an answer, the listener copies it into questionArr[questionPos].
     * This assumes the reporting page is the current one.
     */
    private void setPageAdapter() {
       pageAdapter = new QuestionViewPagerAdapter(getSupportFragmentManager(), this,
               questionArr, viewType, new QuestionViewFrag.OnDataChangedListener() {
                   @Override
                   public void dataChanged(Question question) {
                       questionArr[questionPos].userAnswer = question.userAnswer; // set test results
                       setQuestionPosTextView(questionPos);
                       setButtons();
                   }
               });
        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        // Keeps up to three pages on each side of the current one alive in the ViewPager.
        viewPager.setOffscreenPageLimit(3);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
            @Override
            public void onPageSelected(int position) {
                // A swipe commits the new page as the current question, keeping the seek bar and
                // buttons in step.
                questionPos = position;
                onQuestionSelected();
            }
            @Override
            public void onPageScrollStateChanged(int state) { }
        });
        viewPager.setAdapter(pageAdapter);
        viewPager.setCurrentItem(questionPos);
    }

    // Test timer

    private void initTestTimer() {
        // The guard keeps a second Timer from starting if one already runs.
        if( testTimer != null)
            return;
        testTimer = new Timer();
        // Ticks every 50 ms on the Timer's own thread but calls checkTestTime only when the
        // whole-second count grows. For example, 3040 ms elapsed gives 3 s, and further ticks do
        // nothing until 4000 ms.
        testTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                long now = SystemClock.elapsedRealtime();
                testElapsedTime = now - testStartTime;
                long seconds = testElapsedTime / 1000;
                if( seconds > testElapsedSeconds) {
                    testElapsedSeconds = seconds;
                    checkTestTime();
                }
            }
        }, 50, 50);
    }

    /**
     * Called from onDestroy and from checkTestTime on the UI thread. Nulling the field lets
     * initTestTimer start again.
     */
    private void removeTestTimer() {
        try {
            if (testTimer != null) {
                testTimer.cancel();
                testTimer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Formats seconds as minutes:seconds, e.g. 125 gives "2:05".
     */
    private void fillRestTime(long seconds) {
        long secondsRest = seconds % 60;
        long minutesRest = seconds / 60;
        ((TextView)findViewById(R.id.timeText)).setText(String.format("%d:%02d", minutesRest, secondsRest));
    }

    private void checkTestTime() {
        // Views may only be touched on the UI thread, so the Timer thread posts this work there.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                long testTimeLimitSec = Question.getTestTimeLimitSec(groupCode);
                // Remaining time is the group's limit minus the elapsed seconds. With a limit of
                // 1800 and 1799 elapsed, 1 remains and "0:01" is shown. At 1800 the timer stops,
                // "0:00" is shown and the test ends by time.
                long seconds = testTimeLimitSec - testElapsedSeconds;
                if (seconds <= 0) {
                    removeTestTimer();
                    fillRestTime(0);
                    finishTestByTime();
                } else {
                    fillRestTime(seconds);
                }
            }
        });
    }

    /**
     * Counts questions whose userAnswer is greater than 0 as answered.
     */
    private int getAnsweredQuestionNum() {
        if( questionArr == null)
            return 0;

        int num = 0;

        for( Question question: questionArr) {
            if( question.userAnswer > 0)
                num++;
        }

        return num;
    }

    /**
     * With every question answered it offers evaluation; otherwise it offers to quit or continue.
     */
    private void openTestFinishDlg() {
        if(getAnsweredQuestionNum() < questionArr.length)             // not all questions answered
            openTestFinishDlgQuestionsNotAnswered();
        else
            openTestFinishDlgQuestionsAllAnswered();
    }

    private void openTestFinishDlgQuestionsAllAnswered() {
        MessageDlg dlg = new MessageDlg(this, new MessageDlg.CancelListener() {
            @Override
            public void cancelPressed() {
            }
        }, new MessageDlg.OKListener() {
            @Override
            public void okPressed(String editTextResult) {
                finishTest();
            }
        });
        dlg.setTitle(R.string.test_Show_results);
        dlg.setMessage(R.string.test_Show_results_text);
        dlg.setOkButtonText(R.string.button_Evaluate);
        dlg.setCancelButtonText(R.string.button_Back);
        dlg.show();
    }

    /**
     * Continue (the cancel button) jumps to the first unanswered question. Quit (the OK button)
     * closes without writing the test or setting a result.
     */
    private void openTestFinishDlgQuestionsNotAnswered() {
        MessageDlg dlg = new MessageDlg(this,
                new MessageDlg.CancelListener() {
                        @Override
                        public void cancelPressed() {
                            showFirstUnaswerredQuestion();
                        }
                },
                new MessageDlg.OKListener() {
                    @Override
                    public void okPressed(String editTextResult) {
                        finish();
                    }
                }
        );
        dlg.setTitle(R.string.interrupt_test);
        dlg.setMessage(R.string.cancel_text);
        dlg.setCancelButtonText(R.string.button_Continue);
        dlg.setOkButtonText(R.string.button_Quit);
        dlg.show();
    }

    /**
     * Picks the first question whose userAnswer is negative. If there is none, the position stays
     * as it is. Any exception is reported with a toast.
     */
    private void showFirstUnaswerredQuestion() {
        try {
            int num = questionArr.length;
            for (int i = 0; i < num; i++) {
                if (questionArr[i].userAnswer < 0) {
                    questionPos = i;
                    onQuestionSelected();
                    break;
                }
            }
        } catch (Exception e) {
            OtherUtils.toast(this, getString(R.string.error_Internal), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
        }
    }

    /**
     * The start time uses the wall clock, while the duration comes from the elapsedRealtime-based
     * timer.
     */
    private void initiateTest() {
        test.groupCode = groupCode;
        test.questionArr = questionArr;
        test.questionNum = questionArr.length;

        Calendar calendar = Calendar.getInstance();
        test.startTime = calendar.getTimeInMillis();
    }

    private void finishTest() {
        // Uses whole seconds counted by the timer, e.g. 95 s becomes 95000 ms.
        test.duration = testElapsedSeconds * 1000;
        new WriteTestAsync().execute();
    }

    /**
     * When time runs out with every question answered, the test is saved. Otherwise a dialog is
     * shown whose OK button closes without saving.
     */
    private void finishTestByTime() {
        if(getAnsweredQuestionNum() < questionArr.length)             // not all questions answered
            openTimeOutDlg();
        else
            finishTest();
    }

    private void openTimeOutDlg() {
        MessageDlg dlg = new MessageDlg(this,
                null,
                new MessageDlg.OKListener() {
                    @Override
                    public void okPressed(String editTextResult) {
                        finish();
                    }
                }
        );
        dlg.setTitle(R.string.timeout);
        dlg.setMessage(R.string.timeout_text);
        dlg.show();
    }


    /**
     * Shows a progress dialog, writes the test on a background thread, then returns the test as
     * JSON with RESULT_OK and closes.
     */
    private class WriteTestAsync extends AsyncTask<Void, Void, Result> {
        private SimpleProgressDlg progressDlg = null;

        public WriteTestAsync() {
        }

        @Override
        protected void onPreExecute() {
            progressDlg = new SimpleProgressDlg(ActivityQuestionViewer.this);
            progressDlg.show();
        }

        @Override
        protected void onPostExecute(Result result) {
            try {
                if (progressDlg.isShowing()) {
                    progressDlg.dismiss();
                }
            } catch (Exception e) {
            }
            // Code 0 means the write succeeded. Any other code only shows a toast, and the JSON
            // result is still returned afterwards.
            switch (result.getCode()) {
                case 0:
                    break;
                default:
                    OtherUtils.toast(ActivityQuestionViewer.this, ActivityQuestionViewer.this.getString(R.string.error_DatabaseWriteError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                    break;
            }
            // serializeNulls keeps null fields in the JSON instead of leaving them out.
            Gson gson = new GsonBuilder().serializeNulls().create();
            String json = gson.toJson(test);

            Intent intent = new Intent();
            intent.putExtra(ActivityViewTestResult.KEY_TEST_JSON, json);
            setResult(RESULT_OK, intent);
            ActivityQuestionViewer.this.finish();
        }

        @Override
        protected Result doInBackground(Void... voids) {
            return writeTestToDatabase();
        }

        /**
         * Results are calculated and per-question test counts updated before the write. The
         * licence test count rises whenever the database opened, even when the write itself
         * failed.
         */
        private Result writeTestToDatabase() {

            Database database = new Database();
            if (database.open(false, ActivityQuestionViewer.this)) {
                Result result = new Result(0, "OK");
                test.calculateResults();
                test.incrementInTestQuestions();
                if( !database.writeTestToDatabase(test))
                    result = new Result(1, "Error write to database");
                database.close();
                Licence.incrementTestNum(ActivityQuestionViewer.this);
                return result;
            }
            return new Result(1, "Impossible to open database", null);
        }

    }

    /**
     * Parses JSON of the shape WriteTestAsync returns and keeps only its question array.
     */
    private void createTestQuestionArr(String testString) {
        Gson gson = new Gson();
        questionArr = gson.fromJson(testString, Test.class).questionArr;
    }

    private void setSeekBarThumb() {
        final int icon = Question.getGroupIconForSeekBarThumb(groupCode);
        setThumb(icon);
    }

    /**
     * Scales the icon to 50 dp high while keeping its aspect ratio. For example, a 200x100 image
     * at density 2 gives a height of 100 px and a width of 200 * 100 / 100 = 200 px.
     */
    private void setThumb(int drawableId) {
        Bitmap originalBitmap = BitmapFactory.decodeResource(getResources(), drawableId);
        int heightPxl = convertDpToPx( 50);
        int scaledWidth = heightPxl * originalBitmap.getWidth() / originalBitmap.getHeight();
        Bitmap output = Bitmap.createBitmap(scaledWidth, heightPxl, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(originalBitmap, new Rect(0, 0, originalBitmap.getWidth(), originalBitmap.getHeight()), new Rect(0, 0, output.getWidth(), output.getHeight()), null);
        BitmapDrawable iconDrawable = new BitmapDrawable(getResources(), output);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBar);
        seekBar.setThumb(iconDrawable);
    }

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public int convertDpToPx(float dp){
        float px = dp * getResources().getDisplayMetrics().density;
        // The cast truncates, e.g. 33 dp at density 1.5 gives 49.5, which becomes 49.
        return (int)px;
    }

    public class SetCorrectAnswersAsync extends AsyncTask<Void, Void, Result> {
        private SimpleProgressDlg progressDlg = null;

        public SetCorrectAnswersAsync() {
        }

        @Override
        protected void onPreExecute() {
            progressDlg = new SimpleProgressDlg(ActivityQuestionViewer.this);
            progressDlg.show();
        }

        @Override
        protected void onPostExecute(Result result) {
            try {
                if (progressDlg.isShowing()) {
                    progressDlg.dismiss();
                }
            } catch (Exception e) {
            }
            // Only success refreshes the pages; a failure leaves the pages unchanged.
            switch (result.getCode()) {
                case 0:
                    pageAdapter.notifyDataSetChanged();
                    break;
                default:
                    break;
            }
        }

        @Override
        protected Result doInBackground(Void... voids) {
            return setCorrectAnswers();
        }

        /**
         * Returns code 3 when there are no questions and code 1 when the database cannot be
         * opened.
         */
        private Result setCorrectAnswers() {
            if( questionArr == null)
                return new Result(3, "questionArr == null", null);

            Database database = new Database();
            if (database.open(false, ActivityQuestionViewer.this)) {
                Result result = new Result(0, "OK");
                for( int i = 0; i < questionArr.length; i++) {
                    // An entry whose questionId is -1 is replaced by the full database record,
                    // with its favourite flag read in. If no record is found, the entry is kept
                    // and setCorrectAnswer still runs on it.
                    if( questionArr[i].questionId == -1) {           // no ids => all values are empty, read them from database
                        Question question = database.getQuestion(questionArr[i].id);
                        if( question != null) {
                            questionArr[i] = question;
                            questionArr[i].isFavourite = database.isFavourite(questionArr[i].questionId);
                        }
                    }
                    questionArr[i].setCorrectAnswer();
                }
                database.close();
                return result;
            }
            return new Result(1, "Impossible to open database", null);
        }

    }

}
