/*
 * Saves tests straight into the app's database, then opens the results list from the main screen.
 * The first test checks the rows, opening one into the result screen, and delete-all with cancel
 * and then confirm. The second removes one question row and later the database file. It checks
 * that a test's row then opens nothing and that an unreadable list comes up empty with the
 * read-error toast. saveTest builds each test from the first questions of every category the group
 * uses. row inflates fresh row views through the adapter.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.activities.ActivityResultsList;
import cz.raltaria.profesak.activities.ActivityViewTestResult;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class ResultsListTest {

	/**
	 * Milliseconds in a day; the group C test starts one day before the group D test.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Before
	public void setUp() {
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void resultsListShowsSavedTestsNewestFirstOpensOneAndDeletesAll() {
		ActivityMain main = TestApp.startApp().get();
		long now = System.currentTimeMillis();
		// Group C gets 10 questions per category, none wrong; group D gets 2 per category, 1
		// wrong. So D has 16 questions with 8 correct and C 80 with all correct, which the rows
		// show as 8 and 80 points.
		saveTest(Question.GROUP_C, now - DAY, 10, 0);
		cz.raltaria.profesak.json.Test failed = saveTest(Question.GROUP_D, now, 2, 1);

		TestApp.click(main, "onResultsPressed");
		Intent opened = shadowOf(main).getNextStartedActivity();
		ActivityResultsList results = Robolectric.buildActivity(ActivityResultsList.class, opened).setup().get();
		TestApp.flush();
		ListView list = results.findViewById(R.id.list);
		assertEquals(2, list.getCount());
		// Newest first: row 0 is the group D test started now, row 1 the group C test from a day
		// earlier.
		assertRow(results, row(list, 0), "D", now, R.drawable.answer_icon_mistake, "Správně: 8 z 16", "8");
		assertRow(results, row(list, 1), "C", now - DAY, R.drawable.answer_icon_correct, "Správně: 80 z 80", "80");

		row(list, 0).findViewById(R.id.frame).performClick();
		TestApp.flush();
		Intent view = shadowOf(results).getNextStartedActivity();
		assertEquals(ActivityViewTestResult.class.getName(), view.getComponent().getClassName());
		// The result screen receives the test as JSON under KEY_TEST_JSON; id, text, answer order
		// and user answer of all 16 questions must survive the round trip.
		cz.raltaria.profesak.json.Test shown = new Gson().fromJson(view.getStringExtra(ActivityViewTestResult.KEY_TEST_JSON), cz.raltaria.profesak.json.Test.class);
		assertEquals(failed.id, shown.id);
		assertEquals(16, shown.questionArr.length);
		for (int i = 0; i < 16; i++) {
			assertEquals(failed.questionArr[i].questionId, shown.questionArr[i].questionId);
			assertEquals(failed.questionArr[i].zadaniText, shown.questionArr[i].zadaniText);
			assertEquals(failed.questionArr[i].serializeAnswerOrder(), shown.questionArr[i].serializeAnswerOrder());
			assertEquals(failed.questionArr[i].userAnswer, shown.questionArr[i].userAnswer);
		}
		Activity result = Robolectric.buildActivity(ActivityViewTestResult.class, view).setup().get();
		// The failed group D test must be shown as not passed on the result screen.
		assertEquals("Test nesplněn", ((TextView) result.findViewById(R.id.resultInfo)).getText().toString());

		// Cancel must leave both rows. OK must empty the list and the database, including the
		// question rows stored for the deleted test.
		TestApp.click(results, "onDeleteAllPressed");
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
		TestApp.flush();
		assertEquals(2, list.getCount());
		TestApp.click(results, "onDeleteAllPressed");
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		TestApp.flush();
		assertEquals(0, list.getCount());
		Database db = new Database();
		assertTrue(db.open(false, main));
		Cursor tests = db.getAllTestCursor();
		assertEquals(0, tests.getCount());
		tests.close();
		assertEquals(0, db.getTestQuestionArr(failed.id).length);
		db.close();
	}

	@Test
	public void aTestWhoseQuestionsAreGoneDoesNotOpenAndAnUnreadableListSaysSo() {
		ActivityMain main = TestApp.startApp().get();
		saveTest(Question.GROUP_C, System.currentTimeMillis(), 1, 0);
		File file = new File(TestApp.context().getFilesDir(), "Database/database_cs");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			// After this question row is removed, clicking the saved test's row must start
			// nothing.
			db.delete("quest_tabname", "otazka_question_id = ?", new String[]{"2601"});
		}
		TestApp.click(main, "onResultsPressed");
		ActivityResultsList results = Robolectric.buildActivity(ActivityResultsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestApp.flush();
		ListView list = results.findViewById(R.id.list);
		assertEquals(1, list.getCount());
		row(list, 0).findViewById(R.id.frame).performClick();
		TestApp.flush();
		assertNull(shadowOf(results).getNextStartedActivity());

		// With the database file gone the reopened list must be empty and show the read-error
		// toast.
		assertTrue(file.delete());
		TestApp.click(main, "onResultsPressed");
		results = Robolectric.buildActivity(ActivityResultsList.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TestApp.flush();
		assertEquals(0, ((ListView) results.findViewById(R.id.list)).getCount());
		assertEquals(results.getString(R.string.error_DatabaseReadError),
				TestApp.toastText());
	}

	/** Saves a test of the group made of the first perCat questions of every category, wrongPerCat of them answered wrong. */
	private static cz.raltaria.profesak.json.Test saveTest(int groupCode, long startTime, int perCat, int wrongPerCat) {
		Database db = new Database();
		assertTrue(db.open(false, TestApp.context()));
		ArrayList<Question> questions = new ArrayList<>();
		for (int category : Question.getUsedCategories(groupCode)) {
			QuestionFilter filter = new QuestionFilter();
			filter.groupCode = groupCode;
			filter.category = category;
			ArrayList<Question> all = db.getArrayListOfQuestions(db.getQuestionCursor(filter));
			for (int i = 0; i < perCat; i++) {
				Question question = all.get(i);
				// The answer order is mixed before the answer is set, and the stored order is
				// later compared through serializeAnswerOrder.
				question.mixAnswerOrder();
				question.setCorrectAnswer();
				// x % 2 + 1 turns 1 into 2, 2 into 1 and 3 into 2, so any answer from 1 up becomes
				// a different one, marking the question wrong.
				if (i < wrongPerCat) question.userAnswer = question.userAnswer % 2 + 1;
				questions.add(question);
			}
		}
		cz.raltaria.profesak.json.Test test = new cz.raltaria.profesak.json.Test();
		test.groupCode = groupCode;
		test.startTime = startTime;
		test.questionArr = questions.toArray(new Question[0]);
		// questionNum is set from the array length before calculateResults.
		test.questionNum = test.questionArr.length;
		test.calculateResults();
		assertTrue(db.writeTestToDatabase(test));
		db.close();
		return test;
	}

	private static void assertRow(Activity activity, View row, String group, long startTime, int icon, String answers, String points) {
		assertEquals(group, ((TextView) row.findViewById(R.id.groupName)).getText().toString());
		// The shadow reports which drawable resource the icon background was created from, so
		// correct and mistake icons can be told apart.
		assertEquals(icon, shadowOf(row.findViewById(R.id.iconResult).getBackground()).getCreatedFromResId());
		// The expected text is built from the device's date and time formats joined by a space, so
		// it matches whatever format settings are in effect.
		assertEquals(DateFormat.getDateFormat(activity).format(startTime) + " " + DateFormat.getTimeFormat(activity).format(startTime),
				((TextView) row.findViewById(R.id.dateTime)).getText().toString());
		assertEquals(answers, ((TextView) row.findViewById(R.id.answersInfo)).getText().toString());
		assertEquals(points, ((TextView) row.findViewById(R.id.reachedPoints)).getText().toString());
	}

	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row, independent of which rows are
		// laid out.
		return list.getAdapter().getView(position, null, list);
	}
}
