/*
 * Shows the outcome of one finished test that arrives as JSON: onCreate decodes it, has Test
 * compute its results, and showTest fills in the pass/fail label, points, correct answers, elapsed
 * time and one row per used category. The decoded test is the state every handler reads, so it
 * must be set before showTest and checkSendedTestsForSending run. From here the user can open the
 * questions in the viewer (all, or only the wrong ones, re-serialized to JSON), upload unsent
 * tests after entering credentials, or share a PNG snapshot of the results layout by email through
 * ShareResultsAsync. A successful upload marks the test as sent and sets RESULT_OK with
 * KEY_ALL_TEST_SENT for the caller.
 */
package cz.raltaria.profesak.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.SendTestsAsync;
import cz.raltaria.profesak.dlgs.SendTestsDlg;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;
import cz.raltaria.profesak.json.Test;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

import java.io.File;
import java.io.FileOutputStream;

public class ActivityViewTestResult extends FragmentActivity {

    /**
     * Request code viewQuestion passes to startActivityForResult when it opens the question
     * viewer.
     */
    public static final int ACTIVITY_QUESTION_VIEWER = 1800;
    /**
     * Intent extra holding the test as Gson JSON; onCreate reads it without a fallback, so callers
     * must always supply it.
     */
    public static final String KEY_TEST_JSON = "ActivityViewTestResult.testJson";

    /**
     * Decoded in onCreate and read by every display, share and send method; setAllTestSentFinish
     * changes its sendedToServer flag.
     */
    private Test test = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_test_result);
        readPreferences();
        LanguageHelper.onCreate(this);

        Bundle extras = getIntent().getExtras();
        String testStr = extras.getString(KEY_TEST_JSON);
        Gson gson = new Gson();
        test = gson.fromJson(testStr, Test.class);
        // Runs before showTest, so the result code, totals and per-category answers that showTest
        // reads are already computed.
        test.calculateResults();

        showTest();
        // Sets the upload button's visibility from this test's sent flag and the database count of
        // unsent tests.
        checkSendedTestsForSending();
        // The share caption and logo stay hidden except while ShareResultsAsync captures the
        // layout, so they appear only in the shared image.
        findViewById(R.id.shareInfo).setVisibility(View.GONE);
        findViewById(R.id.shareLogo).setVisibility(View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Finishes without setting a result, so the caller gets one only if an upload succeeded
        // earlier.
        dismissApp();
    }

    public void onBackButtonPressed(View v) {
        dismissApp();
    }

    public void onViewQuestionPressed(View v) {
        viewQuestion(QuestionFilter.ALL);
    }

    public void onSendResultToServerPressed(View v) {
        openSendResultToServerDlg();
    }

    public void onSendResultPressed(View v) {
        // A new task is created on each press because an AsyncTask instance can be executed only
        // once.
        ShareResultsAsync shareResultsAsync = new ShareResultsAsync();
        shareResultsAsync.execute();
    }

    private void openSendResultToServerDlg() {
        // The dialog only collects the credentials; the upload itself runs in
        // sendTestsToServerAsync once sendPressed fires.
        SendTestsDlg sendTestsDlg = new SendTestsDlg(this, new SendTestsDlg.OKListener() {
            @Override
            public void sendPressed(final String login, final String password) {
                sendTestsToServerAsync(login, password);
            }
        });
        sendTestsDlg.show();
    }

    public void onViewWrongQuestionPressed(View v) {
        // WRONG is the only filter besides ALL that getJsonFromTest handles. It builds the
        // viewer's test with new Test(test, QuestionFilter.WRONG).
        viewQuestion(QuestionFilter.WRONG);
    }

    /**
     * Opens the question viewer in test mode at position 0, with the questions taken from the JSON
     * that getJsonFromTest builds for the filter. Any exception while building or starting the
     * intent is printed and otherwise ignored.
     */
    private void viewQuestion(int questionFilter) {
        try {
            Intent i = new Intent(this, ActivityQuestionViewer.class);
            // The category extra is always CAT_ALL here. The selection made by the questionFilter
            // argument travels inside the test JSON instead.
            i.putExtra(ChooseActionActivity.KEY_CATEGORY, Question.CAT_ALL);
            i.putExtra(ChooseActionActivity.KEY_GROUP_CODE, test.groupCode);
            i.putExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, ActivityQuestionViewer.VIEW_TEST);
            String testJson = getJsonFromTest(questionFilter);
            i.putExtra(ActivityQuestionViewer.VIEW_TEST_KEY, testJson);
            i.putExtra(ActivityQuestionViewer.QUESTION_POS_KEY, 0);
            startActivityForResult(i, ACTIVITY_QUESTION_VIEWER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void readPreferences() {
        // Reads the shared keep-screen-on preference, defaulting to false, and applies it to this
        // window through ActivityMain.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        boolean keepScreenOn = sharedPref.getBoolean("ActivityMain.keepScreenOn", false);
        ActivityMain.setKeepScreenOn(this, keepScreenOn);
    }

    private void dismissApp() {
        finish();
    }

    private void showTest() {
        TextView resultInfo = (TextView) findViewById(R.id.resultInfo);
        // A pass hides the hint line; a fail keeps it and fills it with what was still needed.
        if (test.resultCode == Test.FULFILLED) {
            resultInfo.setText(R.string.fulfilled);
            resultInfo.setActivated(true);
            TextView pointsNeeded = (TextView) findViewById(R.id.pointsNeeded);
            pointsNeeded.setVisibility(View.GONE);
        } else {
            resultInfo.setText(R.string.not_fulfilled);
            resultInfo.setActivated(false);
            // A positive value is a point count for point_needed, otherwise its negation is a
            // question count for question_needed; e.g. 40 gives the point text with 40 and -5
            // gives the question text with 5.
            int necessaryPoints = Question.getTestNecessaryPoints(test.groupCode);
            String remaining = necessaryPoints > 0
                    ? String.format(getString(R.string.point_needed), necessaryPoints)
                    : String.format(getString(R.string.question_needed), -necessaryPoints);
            TextView pointsNeeded = (TextView) findViewById(R.id.pointsNeeded);
            pointsNeeded.setText(remaining);
        }

        TextView totalPointsText = (TextView) findViewById(R.id.totalPointsText);
        // Both totals are shown as text through formatOutOf and as a progress bar scaled to the
        // possible maximum.
        totalPointsText.setText(formatOutOf(test.totalReachedPoints, R.string.correct_from, test.totalPossiblePoints));
        ProgressBar pb = (ProgressBar) findViewById(R.id.totalPoints);
        pb.setMax(test.totalPossiblePoints);
        pb.setProgress(test.totalReachedPoints);

        TextView totalAwnsersText = (TextView) findViewById(R.id.totalAnswersText);
        totalAwnsersText.setText(formatOutOf(test.totalCorrectQuestions, R.string.correct_from, test.questionNum));
        pb = (ProgressBar) findViewById(R.id.totalAnswers);
        pb.setMax(test.questionNum);
        pb.setProgress(test.totalCorrectQuestions);
        // With every question correct the WRONG filter would have nothing to show, so its button
        // is hidden.
        if (test.totalCorrectQuestions == test.questionNum) {
            TextView viewWrongQuestions = (TextView) findViewById(R.id.displayWrongQuestionsButton);
            viewWrongQuestions.setVisibility(View.GONE);
        }

        // duration is in milliseconds; e.g. 754321 ms truncates to 754 s and is shown as 12:34.
        int sec = (int) (test.duration / 1000);
        String timeStr = String.format("%02d:%02d", sec / 60, sec % 60);
        TextView totalTimeText = (TextView) findViewById(R.id.totalTimeText);
        totalTimeText.setText(timeStr);

        // The time bar shows time left, not time used: with a 1800 s limit and 754 s elapsed it
        // shows 1046 of 1800, and an overrun is clamped to 0.
        int remainTime = Question.getGroupTimeLimitSeconds(test.groupCode) - sec;
        if (remainTime < 0) remainTime = 0;
        pb = (ProgressBar) findViewById(R.id.totalTime);
        pb.setMax(Question.getGroupTimeLimitSeconds(test.groupCode));
        pb.setProgress(remainTime);

        showProgress();
    }

    /**
     * Hides every category label and row; showProgress uses it when the group has no category
     * list.
     */
    private void hideAll() {
        for (int i = 0; i < Question.MAX_CATEGORIES_IN_GROUP; i++) {
            TextView tv = (TextView) findViewById(getLabelResId(i));
            RelativeLayout rl = (RelativeLayout) findViewById(getRelativeLayoutResId(i));
            tv.setVisibility(View.GONE);
            rl.setVisibility(View.GONE);
        }
    }

    /**
     * Fills one row per used category, up to MAX_CATEGORIES_IN_GROUP rows, and hides the rest. A
     * category whose correct answers fall below its required count gets an error-coloured label;
     * an exception in that check is printed and the row is still drawn.
     */
    private void showProgress() {
        int[] usedCat = test.getUsedCategories(test.groupCode);
        if (usedCat == null) {
            hideAll();
            return;
        }
        for (int i = 0; i < Question.MAX_CATEGORIES_IN_GROUP; i++) {
            TextView tv = (TextView) findViewById(getLabelResId(i));
            RelativeLayout rl = (RelativeLayout) findViewById(getRelativeLayoutResId(i));
            if (i < usedCat.length) {
                tv.setText(Question.getCategoryString(this, usedCat[i]));
                try {
                    Test.AnswersByCat answersByCat = test.getAnswersByCat(usedCat[i]);
                    int necessaryAnswers = Question.getTestNecessaryAnswers(test.groupCode, usedCat[i]);
                    if (answersByCat.correctAnswers < necessaryAnswers) {
                        tv.setTextColor(getResources().getColor(R.color.textView_text_error));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                showProgress(i, usedCat[i]);
            } else {
                tv.setVisibility(View.GONE);
                rl.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Joins two counts around the correct_from text, on one line when that text has at most two
     * characters and on three lines otherwise; e.g. with a two-character text X, 18 and 20 give
     * "18 X 20".
     */
    private String formatOutOf(int val1, int strIdOutOf, int val2) {
        String strOutOf = getString(R.string.correct_from);
        String textScore;
        if (strOutOf.length() <= 2) {
            textScore = "" + val1 + " " + strOutOf + " " + val2;
        } else {
            textScore = "" + val1 + "\n" + strOutOf + "\n" + val2;
        }
        return textScore;
    }

    /**
     * Correct answers as a percentage of the questions this category puts into a test, rounded
     * half up and clamped to 0..100; e.g. 7 of 9 is 77.8, plus 0.5 truncates to 78. If questionNum
     * is 0 the double division gives Infinity, cast to Integer.MAX_VALUE and clamped to 100, or
     * NaN, which casts to 0.
     */
    private void showProgress(int row, int category) {
        Test.AnswersByCat answersByCat = test.getAnswersByCat(category);
        int questionNum = Question.getQuestionNumInTest(test.groupCode, category);
        int progress = (int)(((double) answersByCat.correctAnswers / questionNum) * 100 + 0.5);
        if (progress < 0) progress = 0;
        if (progress > 100) progress = 100;
        ProgressBar pb = (ProgressBar) findViewById(getProgressBarResId(row));
        pb.setProgress(progress);
        TextView t = (TextView) findViewById(getProgressTextResId(row));
        t.setText(String.format("%d %%", progress));
    }

    private String getJsonFromTest(int questionFilter) {
        Gson gson;
        GsonBuilder gsonBuilder = new GsonBuilder();
        // serializeNulls writes null fields explicitly into the JSON the viewer reads back.
        gsonBuilder.serializeNulls();
        gson = gsonBuilder.create();
        String result;
        switch (questionFilter) {
            case QuestionFilter.ALL:
                result = gson.toJson(test);
                break;
            case QuestionFilter.WRONG:
                Test test2 = new Test(test, QuestionFilter.WRONG);
                result = gson.toJson(test2);
                break;
            // Filters other than ALL and WRONG yield an empty string.
            default:
                result = "";
        }
        return result;
    }

    private void sendTestsToServerAsync(final String login, final String password) {
        // SendTestsAsync gets this activity, null, the credentials and a listener; both outcomes
        // refresh the upload button, and only success marks this test sent and sets the activity
        // result.
        SendTestsAsync sendTestsAsync = new SendTestsAsync(ActivityViewTestResult.this, null,
                login, password, new OkCancelListener() {
            @Override
            public void onOK(Result result) {
                checkSendedTestsForSending();
                setAllTestSentFinish();
            }

            @Override
            public void onCancel(Result result) {
                checkSendedTestsForSending();
            }
        });
        sendTestsAsync.execute();
    }

    /**
     * Changes the in-memory flag and sets the result Intent; the caller reads KEY_ALL_TEST_SENT
     * once this activity finishes.
     */
    private void setAllTestSentFinish() {
        test.sendedToServer = Test.SENDED_TO_SERVER;
        Intent result = new Intent();
        result.putExtra(ActivityResultsList.KEY_ALL_TEST_SENT, "Sent all OK");
        setResult(Activity.RESULT_OK, result);
    }

    // The send button is shown only while this test is unsent and unsent tests exist
    private void checkSendedTestsForSending() {
        Database database = new Database();
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        int visibility = View.INVISIBLE;
        if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER) {
            // If the database cannot be opened the button stays invisible; close is called only
            // after a successful open.
            if (database.open(false, this)) {
                if (database.getUnsentTestNum() > 0) {
                    visibility = View.VISIBLE;
                }
                database.close();
            }
        }
        LinearLayout l = (LinearLayout) findViewById(R.id.sendButtonToServer);
        l.setVisibility(visibility);
    }

    /**
     * Maps row index 0..11 to that row's category label id and any other index to -1; the three
     * helpers below use the same index range.
     */
    private int getLabelResId(int num) {
        int resId = -1;
        switch (num) {
            case 0:
                resId = R.id.textCat1;
                break;
            case 1:
                resId = R.id.textCat2;
                break;
            case 2:
                resId = R.id.textCat3;
                break;
            case 3:
                resId = R.id.textCat4;
                break;
            case 4:
                resId = R.id.textCat5;
                break;
            case 5:
                resId = R.id.textCat6;
                break;
            case 6:
                resId = R.id.textCat7;
                break;
            case 7:
                resId = R.id.textCat8;
                break;
            case 8:
                resId = R.id.textCat9;
                break;
            case 9:
                resId = R.id.textCat10;
                break;
            case 10:
                resId = R.id.textCat11;
                break;
            case 11:
                resId = R.id.textCat12;
                break;
        }
        return resId;
    }

    /**
     * Maps row index 0..11 to that row's progress bar id and any other index to -1.
     */
    private int getProgressBarResId(int num) {
        int resId = -1;
        switch (num) {
            case 0:
                resId = R.id.progressCat1;
                break;
            case 1:
                resId = R.id.progressCat2;
                break;
            case 2:
                resId = R.id.progressCat3;
                break;
            case 3:
                resId = R.id.progressCat4;
                break;
            case 4:
                resId = R.id.progressCat5;
                break;
            case 5:
                resId = R.id.progressCat6;
                break;
            case 6:
                resId = R.id.progressCat7;
                break;
            case 7:
                resId = R.id.progressCat8;
                break;
            case 8:
                resId = R.id.progressCat9;
                break;
            case 9:
                resId = R.id.progressCat10;
                break;
            case 10:
                resId = R.id.progressCat11;
                break;
            case 11:
                resId = R.id.progressCat12;
                break;
        }
        return resId;
    }

    /**
     * Maps row index 0..11 to the id of the percentage text beside that row's bar and any other
     * index to -1.
     */
    private int getProgressTextResId(int num) {
        int resId = -1;
        switch (num) {
            case 0:
                resId = R.id.progressTextCat1;
                break;
            case 1:
                resId = R.id.progressTextCat2;
                break;
            case 2:
                resId = R.id.progressTextCat3;
                break;
            case 3:
                resId = R.id.progressTextCat4;
                break;
            case 4:
                resId = R.id.progressTextCat5;
                break;
            case 5:
                resId = R.id.progressTextCat6;
                break;
            case 6:
                resId = R.id.progressTextCat7;
                break;
            case 7:
                resId = R.id.progressTextCat8;
                break;
            case 8:
                resId = R.id.progressTextCat9;
                break;
            case 9:
                resId = R.id.progressTextCat10;
                break;
            case 10:
                resId = R.id.progressTextCat11;
                break;
            case 11:
                resId = R.id.progressTextCat12;
                break;
        }
        return resId;
    }

    /**
     * Maps row index 0..11 to the id of the layout holding that row and any other index to -1.
     */
    private int getRelativeLayoutResId(int num) {
        int resId = -1;
        switch (num) {
            case 0:
                resId = R.id.layoutCat1;
                break;
            case 1:
                resId = R.id.layoutCat2;
                break;
            case 2:
                resId = R.id.layoutCat3;
                break;
            case 3:
                resId = R.id.layoutCat4;
                break;
            case 4:
                resId = R.id.layoutCat5;
                break;
            case 5:
                resId = R.id.layoutCat6;
                break;
            case 6:
                resId = R.id.layoutCat7;
                break;
            case 7:
                resId = R.id.layoutCat8;
                break;
            case 8:
                resId = R.id.layoutCat9;
                break;
            case 9:
                resId = R.id.layoutCat10;
                break;
            case 10:
                resId = R.id.layoutCat11;
                break;
            case 11:
                resId = R.id.layoutCat12;
                break;
        }
        return resId;
    }

    /**
     * Draws the results layout into a PNG in the external cache and hands the file to an email
     * share, with a progress dialog shown meanwhile. onPreExecute makes the share caption and logo
     * visible so they are part of the image, and onPostExecute hides them again.
     */
    public class ShareResultsAsync extends AsyncTask <Void, Void, Result> {

        private SimpleProgressDlg progressDlg = null;

        @Override
        protected void onPreExecute() {
            progressDlg = new SimpleProgressDlg(ActivityViewTestResult.this);
            findViewById(R.id.shareInfo).setVisibility(View.VISIBLE);
            findViewById(R.id.shareLogo).setVisibility(View.VISIBLE);
            progressDlg.show();
        }

        @Override
        protected Result doInBackground(Void... params) {
            try {
                // Waits 300 ms after onPreExecute showed the caption and logo before the layout is
                // drawn into the bitmap.
                Thread.sleep(300);
                Bitmap b = OtherUtils.createBitmapFromView(findViewById(R.id.resultsLayout));
                // The file name is fixed, so each share overwrites the previous image.
                File file = new File(getExternalCacheDir(), "test_result.png");

                FileOutputStream out = new FileOutputStream(file);
                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
                // Code 0 carries the file's absolute path as data; code 7 stands for every
                // failure, including any exception above.
                if (b != null) {
                    return new Result(0, "OK", file.getAbsolutePath());
                } else {
                    return new Result(7, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Result(7, "");
            }
        }

        @Override
        protected void onPostExecute(Result result) {
            findViewById(R.id.shareInfo).setVisibility(View.GONE);
            findViewById(R.id.shareLogo).setVisibility(View.GONE);
            // Only code 0 holds a path to share; any other code shows an internal-error toast
            // instead.
            if (result.getCode() == 0) {
                String fileName = (String) result.getData();
                OtherUtils.sendFileByEmail(ActivityViewTestResult.this, fileName,
                        ActivityViewTestResult.this.getString(R.string.testResultShareSubject),
                        ActivityViewTestResult.this.getString(R.string.testResultShareBodyText), "image/png");
            } else {
                OtherUtils.toast(ActivityViewTestResult.this,
                        ActivityViewTestResult.this.getString(R.string.error_Internal), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL);
            }
            // Errors while dismissing are swallowed so that a dialog already gone cannot break
            // this step.
            try {
                if (progressDlg.isShowing()) {
                    progressDlg.dismiss();
                }
            } catch (Exception e) {}
        }
    }

}
