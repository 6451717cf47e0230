/*
 * Describes the exam for one group and starts a test run. onCreate reads the group code and fills
 * the texts: question count, time limit, the points or question threshold, and a per-category
 * structure built as HTML. Starting a test first checks the licence; a trial with no remaining
 * tests opens a purchase dialog instead. Otherwise the test questions are loaded through
 * GetQuestionListAsync and passed as a string to the question viewer in RUN_TEST mode. When the
 * viewer returns RESULT_OK, its test JSON is forwarded to the result activity. Choosing to
 * purchase returns a result with purchase extras to the caller and closes.
 */
package cz.raltaria.profesak.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.GetQuestionListAsync;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.dlgs.MessageDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

import java.util.ArrayList;

public class ActivityRunTest extends FragmentActivity {
	
	/**
	 * Request code for the result view; onActivityResult does not act on returns carrying it.
	 */
	private static final int ACTIVITY_VIEW_TEST = 1400;

	private int groupCode		= -1;
	
    /**
     * Метод вызывается при первом открывании окна.
     * 
     * @param savedInstanceState состояние сохранения
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_run_test);
        
		readPreferences();
		LanguageHelper.onCreate(this);
		
		Intent intent = getIntent();
		// Assumes the intent carries extras; a missing key gives a group code of 0.
		groupCode = intent.getExtras().getInt(ChooseActionActivity.KEY_GROUP_CODE);
		
		setTexts();
    }
	
	/** Определить нажатие кнопки "Назад" */
	public void onBackPressed()
	{
		dismissActivity();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// The viewer is started with ActivityQuestionList's request code, so that code is matched
		// here.
		if (requestCode == ActivityQuestionList.ACTIVITY_QUESTION_VIEWER && resultCode == RESULT_OK)
			openTestResults(data);
	}

	/** Определить нажатие кнопки "Назад" */
	public void onBackButtonPressed(View v)
	{
		dismissActivity();
	}
	
	/** Определить нажатие кнопки "Start Test" */
	public void onStartTestPressed(View v)
	{
		QuestionFilter filter = new QuestionFilter();
		filter.groupCode = groupCode;
		// The filter holds only the group and the test flag; the category is left at its default.
		filter.isForTest = true;

		// A full version skips the trial count. Otherwise a remaining count of 0 or less opens the
		// purchase dialog and no questions are loaded.
		if (!Licence.isFullVersion(groupCode) && Licence.getRemainingTestNum(this, groupCode) <= 0) {
			openPurchaseDlg();
			return;
		}
		
		new GetQuestionListAsync(ActivityRunTest.this, filter, new OkCancelListener(){

			@SuppressWarnings("unchecked")
			public void onOK(Result result) {

				// The result data is cast unchecked to a question list.
				ArrayList<Question> testQuestions = (ArrayList<Question>) result.getData();
				
				try {

					Intent intent = new Intent(ActivityRunTest.this, ActivityQuestionViewer.class);
					
					intent.putExtra(ChooseActionActivity.KEY_CATEGORY, Question.CAT_ALL);
					intent.putExtra(ChooseActionActivity.KEY_GROUP_CODE, groupCode);
					intent.putExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, ActivityQuestionViewer.RUN_TEST);
					// The questions travel as one string built by getQuestionArrayString, and the
					// viewer starts at position 0.
					intent.putExtra(ActivityQuestionViewer.QUESTIONS_KEY, ActivityQuestionViewer.getQuestionArrayString(testQuestions));
					intent.putExtra(ActivityQuestionViewer.QUESTION_POS_KEY, 0);

					startActivityForResult(intent, ActivityQuestionList.ACTIVITY_QUESTION_VIEWER);
					
				} catch (Exception e) {
					
					e.printStackTrace();
				}
			}

			public void onCancel(Result result) {

				// A failed load shows a toast, but the activity stays open so the user can retry.
				OtherUtils.toast(ActivityRunTest.this, getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
			}
			
		}).execute();
		
	}
	
	/**
	 * Метод, считывающий настройки сохранения состояния экрана.
	 */
	private void readPreferences() {
		
		ActivityMain.setKeepScreenOn(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ActivityMain.keepScreenOn", false));
	}
	
	/**
	 * Метод вызова закрытия окна.
	 */
	private void dismissActivity() {
		
		finish();
	}

	/********************************************************************************************************
	 * Метод установки текстов.
	 * 
	 ********************************************************************************************************/
	private void setTexts() {
		
		((TextView) findViewById(R.id.titleName)).setText(Question.getGroupNameShortString(this, groupCode));
		// The same count feeds both the plural-aware description and the question number line.
		int questionNum = Question.getTestQuestionNum(groupCode);
		String questionsNumString = String.format(getString(R.string.group_description_format), 
				Question.getGroupNameString(this, groupCode), 
				getResources().getQuantityString(R.plurals.runTestQuestions, questionNum, questionNum));
		((TextView) findViewById(R.id.groupDescription)).setText(Html.fromHtml(questionsNumString));
		
		((TextView) findViewById(R.id.questionNumber)).setText(String.format(getString(R.string.run_test_quest_num), questionNum));
		((TextView) findViewById(R.id.timeLimit)).setText(String.format(getString(R.string.run_test_time_limit), Question.getTestTimeLimit(groupCode)));
		int necessaryPoint = Question.getTestNecessaryPoints(groupCode);
		// The sign of the value chooses the display. A positive value is a points threshold shown
		// next to the maximum points. Zero or a negative value hides the maximum points and shows
		// the negated value as a question count; for example, -20 displays 20.
		if (necessaryPoint > 0) {
			
			((TextView) findViewById(R.id.maxPoints)).setText(String.format(getString(R.string.run_test_max_points), Question.getTestMaxcPoints(groupCode)));
			((TextView) findViewById(R.id.necessaryPoints)).setText(String.format(getString(R.string.run_test_necessary_points), necessaryPoint));
		} else {
			
			((TextView) findViewById(R.id.maxPoints)).setVisibility(View.GONE);
			((TextView) findViewById(R.id.necessaryPoints)).setText(String.format(getString(R.string.run_test_necessary_questions), -necessaryPoint));
		}
		
		displayCatDescription();
	}
	
	/********************************************************************************************************
	 * Метод отображения структуры категорий экзамена.
	 * 
	 ********************************************************************************************************/
	private void displayCatDescription() {
		
		// One formatted chunk per category is appended here, then the whole buffer is parsed as
		// HTML.
		StringBuffer mensageBuffer = new StringBuffer(512);
		int[] categories = Question.getUsedCategories(groupCode);
		// With no categories the structure text is left unchanged.
		if (categories == null)
			return;
		
		String format = getString(R.string.run_test_cat);
		for (int n = 0; n < categories.length; n++) {
			
			int catQuestionNum = Question.getQuestionNumInTest(groupCode, categories[n]);
			String questionNum = getResources().getQuantityString(R.plurals.runTestQuestions, catQuestionNum, catQuestionNum);
			
			int catPointsNum = Question.getPointsNumOfOneQuestion(categories[n]);
			String pontsNum = getResources().getQuantityString(R.plurals.for_x_points, catPointsNum, catPointsNum);
			
			int catNecessaryAnswers = Question.getTestNecessaryAnswers(groupCode, categories[n]);
			// Zero or a negative value passes an empty string, so the format's fourth slot stays
			// blank.
			String necessaryAnswers = (catNecessaryAnswers > 0) ? getResources().getQuantityString(R.plurals.min_cat_corect_answers, catNecessaryAnswers, catNecessaryAnswers) : "";
			
			mensageBuffer.append(String.format(format, Question.getCategoryString(this, categories[n]), questionNum, pontsNum, necessaryAnswers));
		}
		
		((TextView) findViewById(R.id.catStructure)).setText(Html.fromHtml(mensageBuffer.toString()));
	}
	
	/********************************************************************************************************
	 * Метод отображения результатов теста.
	 * 
	 ********************************************************************************************************/
	private void openTestResults(Intent intent) {
		
		try {
			Intent newintent = new Intent(ActivityRunTest.this, ActivityViewTestResult.class);
			// Only the test JSON string is forwarded; an intent without extras throws, and the
			// exception is caught and printed.
			newintent.putExtra(ActivityViewTestResult.KEY_TEST_JSON, intent.getExtras().getString(ActivityViewTestResult.KEY_TEST_JSON));
			startActivityForResult(newintent, ACTIVITY_VIEW_TEST);

		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}
	
	/********************************************************************************************************
	 * Метод, открывающий диалог покупки полной версии.
	 * 
	 ********************************************************************************************************/
	private void openPurchaseDlg() {
	
		// No closes this activity, and Yes hands the purchase over to the caller.
		MessageDlg trialDlg = new MessageDlg(ActivityRunTest.this, new MessageDlg.CancelListener () {
		
			public void cancelPressed() {
				dismissActivity();
			}
		}, new MessageDlg.OKListener() {
			
			public void okPressed(String message) {
				purchaseApp();
			}
		});
		
		trialDlg.setTitle(R.string.trialDlg_Title);
		// The message shows the remaining trial count followed by the price placed in the purchase
		// prompt.
		trialDlg.setMessage(getString(R.string.remaining_tests) + " " + Licence.getRemainingTestNum(this, groupCode) + "\n\n" +
				String.format(getString(R.string.menu_purchase) + "?", Licence.getPriceString()));
		trialDlg.setCancelButtonText(R.string.button_no);
		trialDlg.setOkButtonText(R.string.button_yes);
		trialDlg.show();
	}

	/********************************************************************************************************
	 * Метод покупки полной версии.
	 * 
	 ********************************************************************************************************/
	private void purchaseApp() {
		
		Intent intent = new Intent();
		// These extras tell the caller to start a purchase for this group; the result is set
		// before finish() so the caller receives it.
		intent.putExtra("ActivityMain.purchase", true);
		intent.putExtra("ActivityMain.groupCode", groupCode);
		setResult(RESULT_OK, intent);
		
		dismissActivity();
	}
}
