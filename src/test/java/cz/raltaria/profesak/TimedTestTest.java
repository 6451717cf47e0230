/*
 * Drives the timed test screen from its Start button. It covers answering, paging, the seek bar
 * and the confirmed jump to the first unanswered question, then the countdown, evaluation, and
 * what evaluation writes to the database and the licence counter. It also covers quitting and
 * timing out, which must write nothing. Further tests check answer shuffling on a bare Question
 * and a write and read-back through Database. The static helpers startTest, questions, page and
 * answerAll are shared with TestResultTest.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.activities.ActivityRunTest;
import cz.raltaria.profesak.activities.ActivityViewTestResult;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class TimedTestTest {

	@Before
	public void setUp() {
		// Paused AsyncTasks keep the database write from running until flush is called.
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void answeredTestIsEvaluatedWrittenAndOpensTheResult() {
		ActivityRunTest run = GroupTest.openRunTest(0);
		ActivityController<ActivityQuestionViewer> controller = startTest(run);
		ActivityQuestionViewer viewer = controller.get();
		Question[] questions = questions(viewer);
		assertEquals("Test", GroupTest.text(viewer, R.id.titleName));
		// The position text shows the current question, the total and, after the dash, how many
		// are answered so far, as the change to "- 1" after one click shows.
		assertEquals("1 / 80 - 0", GroupTest.text(viewer, R.id.questionPos));
		assertEquals(View.INVISIBLE, viewer.findViewById(R.id.prevButton).getVisibility());
		// At least one of the 80 questions must have an answer order other than 0 to 4, which
		// shows that starting a test mixes the answers.
		assertTrue(Arrays.stream(questions).anyMatch(q -> !Arrays.equals(new int[]{0, 1, 2, 3, 4}, q.answerOrder)));
		View page = page(viewer);
		for (int k = 1; k <= 3; k++)
			assertEquals(questions[0].getMixed_vText(k - 1), ((TextView) page.findViewById(GroupTest.id("textAnswer" + k))).getText().toString());

		page.findViewById(R.id.rowAnswer2).performClick();
		assertEquals(2, questions[0].userAnswer);
		assertTrue(page.findViewById(R.id.rowAnswer2).isActivated());
		// The chosen row is activated, but its icon stays the hidden one, so right or wrong is not
		// revealed during the test.
		assertEquals(R.drawable.answer_icon_hidden, shadowOf(page.findViewById(R.id.iconAnswer2).getBackground()).getCreatedFromResId());
		assertEquals("1 / 80 - 1", GroupTest.text(viewer, R.id.questionPos));
		TestApp.click(viewer, "onNextPressed");
		assertEquals("2 / 80 - 1", GroupTest.text(viewer, R.id.questionPos));
		TestApp.click(viewer, "onPrevPressed");
		assertEquals(0, ((ViewPager) viewer.findViewById(R.id.viewPager)).getCurrentItem());
		SeekBar seekBar = viewer.findViewById(R.id.seekBar);
		seekBar.setProgress(79);
		// The listener's onStopTrackingTouch is called by hand because no real touch happens.
		// Progress 79 is the zero-based index of question 80.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		assertEquals("80 / 80 - 1", GroupTest.text(viewer, R.id.questionPos));
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.showFirstQuestion).getVisibility());
		TestApp.click(viewer, "onShowFirstQuestionPressed");
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		// Only question 1 has an answer, so the confirmed jump lands on question 2.
		assertEquals("2 / 80 - 1", GroupTest.text(viewer, R.id.questionPos));

		// Sixty-five seconds pass on the main looper; 90:00 minus 1:05 is 88:55. waitForTimer then
		// gives the display real time to reach that text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
		waitForTimer(viewer, "88:55");

		answerAll(viewer, 0);
		assertEquals(View.VISIBLE, viewer.findViewById(R.id.evaluateButton).getVisibility());
		TestApp.click(viewer, "onEvaluateTestPressed");
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		TestApp.flush();
		assertTrue(viewer.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
		// One evaluated test raises the licence test count to 1; the quitting test below expects
		// it to stay 0.
		assertEquals(1, Licence.loadTestNum(viewer));
		try (SQLiteDatabase db = GroupTest.openDatabase()) {
			// The query packs four checks into one string: a single test row, 80 questions, 80
			// correct, and 1 when the stored duration is at least the 65 000 ms that passed and a
			// whole number of seconds.
			assertEquals("1 80 80 1", DatabaseUtils.stringForQuery(db, "SELECT count(*) || ' ' || test_question_num || ' ' || test_correct_questions"
					+ " || ' ' || (test_duration >= 65000 AND test_duration % 1000 = 0) FROM test_tabname", null));
			assertEquals(80, DatabaseUtils.queryNumEntries(db, "testq_tabname"));
			// Each of the 80 questions has its in-test counter raised to 1.
			assertEquals(80, DatabaseUtils.queryNumEntries(db, "quest_tabname", "otazka_in_test_num = 1"));
		}
		controller.destroy();

		shadowOf(run).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		Intent result = shadowOf(run).getNextStartedActivity();
		assertEquals(ActivityViewTestResult.class.getName(), result.getComponent().getClassName());
		// The result activity receives the evaluated test as JSON under KEY_TEST_JSON, with all 80
		// answers correct.
		assertTrue(result.getStringExtra(ActivityViewTestResult.KEY_TEST_JSON).contains("\"totalCorrectQuestions\":80"));
	}

	@Test
	public void quittingOrRunningOutOfTimeWritesNothing() {
		ActivityRunTest run = GroupTest.openRunTest(1);
		// questions that do not load: the viewer leaves at once, with no dialog
		TestApp.click(run, "onStartTestPressed");
		// The extra is overwritten on the very intent the Start button produced, so the rest of
		// the launch stays as the app made it. Comparing the count of shown dialogs before and
		// after proves that none appeared.
		Intent unknown = shadowOf(run).getNextStartedActivity().putExtra(ActivityQuestionViewer.QUESTIONS_KEY, "0");
		int dialogs = ShadowDialog.getShownDialogs().size();
		assertTrue(Robolectric.buildActivity(ActivityQuestionViewer.class, unknown).setup().get().isFinishing());
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

		ActivityController<ActivityQuestionViewer> controller = startTest(run);
		ActivityQuestionViewer viewer = controller.get();
		page(viewer).findViewById(R.id.rowAnswer1).performClick();
		TestApp.click(viewer, "onNextPressed");
		TestApp.click(viewer, "onNextPressed");
		TestApp.click(viewer, "onBackButtonPressed");
		// Cancel on the quit dialog keeps the test open, with its one answer still counted.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonCancel).performClick();
		assertEquals("2 / 80 - 1", GroupTest.text(viewer, R.id.questionPos));
		// The system back press leads to the quit dialog too, and OK there finishes the viewer.
		viewer.onBackPressed();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		assertTrue(viewer.isFinishing());
		controller.destroy();

		controller = startTest(run);
		// Ninety minutes of looper time, the whole limit, run the countdown to 0:00 and bring up
		// the timeout dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(90));
		waitForTimer(controller.get(), "0:00");
		Dialog timeout = ShadowDialog.getLatestDialog();
		assertEquals(run.getString(R.string.timeout), ((TextView) timeout.findViewById(R.id.titleName)).getText().toString());
		timeout.findViewById(R.id.buttonOK).performClick();
		assertTrue(controller.get().isFinishing());
		controller.destroy();
		TestApp.flush();
		// Neither the quit nor the timeout evaluated anything: the licence count stays 0, and
		// there are no test rows.
		assertEquals(0, Licence.loadTestNum(run));
		try (SQLiteDatabase db = GroupTest.openDatabase()) {
			assertEquals(0, DatabaseUtils.queryNumEntries(db, "test_tabname"));
			// Adding the two counters catches a raise in either of them.
			assertEquals(0, DatabaseUtils.queryNumEntries(db, "quest_tabname", "otazka_in_test_num + otazka_in_test_bad > 0"));
		}
	}

	@Test
	public void shuffleMovesOnlyFilledAnswersAndKeepsTheCorrectOneOneBased() {
		Question q = new Question();
		// Only the first three answers have content, two texts and one image; the empty ones must
		// not move.
		q.vText = new String[]{"a", "b", "", "", ""};
		q.vFile = new String[]{"", "", "c.png", "", ""};
		q.spravne[0] = 2;
		// Before any mix, the mixed correct index equals spravne[0], one-based.
		assertEquals(2, q.getMixed_spravne());
		Set<String> orders = new HashSet<>();
		// Two hundred mixes of three filled answers must produce all 3! = 6 orders of 0 to 2, with
		// 3 and 4 always in place.
		for (int i = 0; i < 200; i++) {
			q.mixAnswerOrder();
			orders.add(q.serializeAnswerOrder());
			assertEquals("b", q.getMixed_vText(q.getMixed_spravne() - 1));
			q.userAnswer = q.getMixed_spravne();
			assertTrue(q.isAnswerCorrect());
			// userAnswer % 3 + 1 maps 1 to 2, 2 to 3 and 3 to 1, so it always picks another filled
			// answer, which must be judged wrong.
			assertFalse(q.isAnswerCorrect(q.userAnswer % 3 + 1));
		}
		assertEquals(new HashSet<>(Arrays.asList("0,1,2,3,4", "0,2,1,3,4", "1,0,2,3,4", "1,2,0,3,4", "2,0,1,3,4", "2,1,0,3,4")), orders);
	}

	@Test
	public void writtenTestReadsBackWithItsAnswersAndCounters() {
		// startApp imports the bundled questions, so the filter has rows to return.
		TestApp.startApp();
		QuestionFilter filter = new QuestionFilter();
		// With groupCode 2 and isForTest, the filter yields the 80 questions that the read-back
		// expects.
		filter.groupCode = 2;
		filter.isForTest = true;
		Database database = new Database();
		assertTrue(database.open(false, TestApp.context()));
		cz.raltaria.profesak.json.Test test = new cz.raltaria.profesak.json.Test();
		test.groupCode = 2;
		test.startTime = 1234567;
		test.duration = 61000;
		test.questionArr = database.getArrayListOfQuestions(database.getQuestionCursor(filter)).toArray(new Question[0]);
		for (int i = 0; i < test.questionArr.length; i++) {
			Question q = test.questionArr[i];
			q.mixAnswerOrder();
			// Every twentieth question (i = 0, 20, 40, 60) gets a wrong answer. x % 2 + 1 gives 2
			// for odd x and 1 for even x, never x itself, so 76 stay right.
			q.userAnswer = i % 20 == 0 ? q.getMixed_spravne() % 2 + 1 : q.getMixed_spravne();
		}
		test.calculateResults();
		// Raising the in-test counters before the write is what the read-back checks: inTestBad is
		// 1 only on the wrong questions, and inTestNum is 1 on the right ones.
		test.incrementInTestQuestions();
		assertTrue(database.writeTestToDatabase(test));

		Cursor cursor = database.getAllTestCursor();
		cursor.moveToFirst();
		cz.raltaria.profesak.json.Test back = database.getTest(cursor, false);
		cursor.close();
		// The test row gives no questions by itself; loadTestQuestions fills questionArr, and
		// calculateResults is run again so the totals come from the stored answers.
		assertTrue(database.loadTestQuestions(back));
		back.calculateResults();
		assertEquals(test.id, back.id);
		assertEquals(76, back.totalCorrectQuestions);
		assertEquals(test.resultCode, back.resultCode);
		assertEquals("2 1234567 61000 80", back.groupCode + " " + back.startTime + " " + back.duration + " " + back.questionNum);
		for (int i = 0; i < 80; i++) {
			Question q = back.questionArr[i];
			assertEquals(test.questionArr[i].questionId, q.questionId);
			// The mixed order is stored with each question, so the read-back order matches the
			// written one.
			assertEquals(test.questionArr[i].serializeAnswerOrder(), q.serializeAnswerOrder());
			assertEquals(i % 20 != 0, q.isAnswerCorrect());
			assertEquals(i % 20 != 0 ? 0 : 1, q.inTestBad);
			if (i % 20 != 0) assertEquals(1, q.inTestNum);
		}
		database.close();
	}

	/** Presses Start on the test description and opens the viewer it starts. */
	static ActivityController<ActivityQuestionViewer> startTest(ActivityRunTest run) {
		TestApp.click(run, "onStartTestPressed");
		Intent intent = shadowOf(run).getNextStartedActivity();
		// Under Robolectric the Start press only records the intent, so the viewer is built from
		// it here.
		return Robolectric.buildActivity(ActivityQuestionViewer.class, intent).setup();
	}

	static Question[] questions(ActivityQuestionViewer viewer) {
		// The private questionArr field is read by reflection. Its Question objects change as
		// answers are clicked, which the test relies on after clicking.
		return ReflectionHelpers.getField(viewer, "questionArr");
	}

	/** The view of the page the viewer shows. */
	static View page(ActivityQuestionViewer viewer) {
		ViewPager pager = viewer.findViewById(R.id.viewPager);
		// The adapter hands back the fragment for the current page, and its view holds the answer
		// rows.
		return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
	}

	/** Answers every question from the first on, the first wrong ones of category 26 wrongly. */
	static void answerAll(ActivityQuestionViewer viewer, int wrong) {
		ViewPager pager = viewer.findViewById(R.id.viewPager);
		while (pager.getCurrentItem() > 0) TestApp.click(viewer, "onPrevPressed");
		Question[] questions = questions(viewer);
		for (int i = 0; i < questions.length; i++) {
			int answer = questions[i].getMixed_spravne();
			// wrong is counted down only on category-26 questions, so only the first wrong of them
			// get another answer: 1 becomes 2, and anything else becomes 1.
			if (questions[i].kategorie == 26 && wrong-- > 0) answer = answer == 1 ? 2 : 1;
			page(viewer).findViewById(GroupTest.id("rowAnswer" + answer)).performClick();
			// The last question has no next page, so no Next press follows it.
			if (i < questions.length - 1) TestApp.click(viewer, "onNextPressed");
		}
	}

	private static void waitForTimer(ActivityQuestionViewer viewer, String expected) {
		// Polls up to 200 times, each a 50 ms real sleep and a looper idle, about 10 s in all, and
		// the final assert then reports the text actually shown.
		for (int i = 0; i < 200 && !expected.equals(GroupTest.text(viewer, R.id.timeText)); i++) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException ignored) {
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(expected, GroupTest.text(viewer, R.id.timeText));
	}
}
