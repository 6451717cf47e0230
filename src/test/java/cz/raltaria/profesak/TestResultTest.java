/*
 * Exercises the test result in two ways. A full group C test is driven through the UI with a
 * chosen number of category-26 answers wrong, and its result screen is checked: texts, progress
 * bars and category rows, the all-questions and wrong-questions viewers, and sharing, which writes
 * a PNG to the external cache and offers it through a chooser with a content URI. Separately,
 * calculateResults is run on tests built in code to pin the pass rule. finishTest and graded
 * produce the tests, and the static helpers of GroupTest and TimedTestTest open activities and
 * read views.
 */
package cz.raltaria.profesak;

import static cz.raltaria.profesak.json.Test.FULFILLED;
import static cz.raltaria.profesak.json.Test.NOT_FULFILLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.activities.ActivityRunTest;
import cz.raltaria.profesak.activities.ActivityViewTestResult;
import cz.raltaria.profesak.json.Question;

@RunWith(RobolectricTestRunner.class)
public class TestResultTest {

	@Before
	public void setUp() {
		// With AsyncTasks paused, TestApp.flush decides when background work such as the test
		// write runs.
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void resultFailsOnACategoryMinimumAndOpensAllOrWrongQuestions() {
		// Four wrong answers in category 26 of 80 one-point questions give 76 of 80, well above
		// the 56 needed, so the failure must come from category 26 alone, whose row shows 60 %.
		ActivityViewTestResult result = finishTest(4);
		assertEquals("Test nesplněn", GroupTest.text(result, R.id.resultInfo));
		assertFalse(result.findViewById(R.id.resultInfo).isActivated());
		assertEquals("K úspěchu je potřeba alespoň 56 správných odpovědí.", GroupTest.text(result, R.id.pointsNeeded));
		assertEquals("76 z 80", GroupTest.text(result, R.id.totalPointsText));
		assertEquals("76 z 80", GroupTest.text(result, R.id.totalAnswersText));
		assertEquals(76, ((ProgressBar) result.findViewById(R.id.totalAnswers)).getProgress());
		// The run takes only seconds of test time, so the elapsed text reads 00:0x. The time bar,
		// whose maximum is 5400 s, still stays above 5390.
		assertTrue(GroupTest.text(result, R.id.totalTimeText).matches("00:0\\d"));
		ProgressBar time = result.findViewById(R.id.totalTime);
		assertEquals(5400, time.getMax());
		assertTrue(time.getProgress() > 5390);
		int error = result.getColor(R.color.textView_text_error);
		// A group C test uses eight categories, so rows 9 to 12 must be hidden. Only row 1, the
		// one holding the wrong answers, is drawn in the error colour.
		for (int i = 1; i <= 12; i++) {
			TextView label = result.findViewById(GroupTest.id("textCat" + i));
			assertEquals(i <= 8, label.getVisibility() == View.VISIBLE);
			assertEquals(i <= 8, result.findViewById(GroupTest.id("layoutCat" + i)).getVisibility() == View.VISIBLE);
			if (i > 8) continue;
			assertEquals(i == 1, label.getCurrentTextColor() == error);
			assertEquals(i == 1 ? "60 %" : "100 %", GroupTest.text(result, GroupTest.id("progressTextCat" + i)));
			assertEquals(i == 1 ? 60 : 100, ((ProgressBar) result.findViewById(GroupTest.id("progressCat" + i))).getProgress());
		}

		ActivityQuestionViewer all = GroupTest.open(result, "onViewQuestionPressed", ActivityQuestionViewer.class);
		assertEquals("Prohlížení testu", GroupTest.text(all, R.id.titleName));
		assertEquals("1 / 80", GroupTest.text(all, R.id.questionPos));
		// The wrong-questions viewer is opened with the VIEW_TEST view type and holds only the
		// four wrong answers, all of them in category 26.
		ActivityQuestionViewer wrong = GroupTest.open(result, "onViewWrongQuestionPressed", ActivityQuestionViewer.class);
		assertEquals(ActivityQuestionViewer.VIEW_TEST, wrong.getIntent().getIntExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, -1));
		assertEquals("1 / 4", GroupTest.text(wrong, R.id.questionPos));
		for (Question q : TimedTestTest.questions(wrong)) {
			assertEquals(26, q.kategorie);
			assertFalse(q.isAnswerCorrect());
		}
		Question first = TimedTestTest.questions(wrong)[0];
		View page = TimedTestTest.page(wrong);
		// In review, the user's wrong choice shows the mistake icon and the right answer shows the
		// correct icon. icon() reads the drawable resource each row's background was created from.
		assertEquals(R.drawable.answer_icon_mistake, icon(page, first.userAnswer));
		assertEquals(R.drawable.answer_icon_correct, icon(page, first.getMixed_spravne()));
	}

	@Test
	public void shareWritesThePngAndOffersItByMailThroughTheFileProvider() throws Exception {
		// With no wrong answers the test passes, and the wrong-questions button is gone.
		ActivityViewTestResult result = finishTest(0);
		assertEquals("Test splněn", GroupTest.text(result, R.id.resultInfo));
		assertEquals(View.GONE, result.findViewById(R.id.displayWrongQuestionsButton).getVisibility());
		TestApp.click(result, "onSendResultPressed");
		assertEquals(View.GONE, result.findViewById(R.id.shareInfo).getVisibility());
		Intent chooser = shadowOf(result).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(result.getString(R.string.testResultShareSubject), send.getStringExtra(Intent.EXTRA_SUBJECT));
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream URI uses the app's provider authority and the external_cache path name, and
		// it points at test_result.png in getExternalCacheDir.
		assertEquals("content://cz.raltaria.profesak.provider/external_cache/test_result.png", uri.toString());
		File png = new File(result.getExternalCacheDir(), "test_result.png");
		byte[] head = new byte[4];
		try (FileInputStream in = new FileInputStream(png)) {
			assertEquals(4, in.read(head));
		}
		// The first four bytes are read as ISO-8859-1, so each byte becomes one char, and they
		// must equal the start of the PNG signature.
		assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));
		// the picture is the results layout with the caption row, hidden again now
		View layout = result.findViewById(R.id.resultsLayout);
		Bitmap bitmap = BitmapFactory.decodeFile(png.getPath());
		assertEquals(layout.getWidth(), bitmap.getWidth());
		assertTrue(bitmap.getHeight() > layout.getHeight());
	}

	@Test
	public void passNeeds56CorrectAndSevenInEachCategoryThatHasQuestions() {
		// Worked numbers: seven right in each of eight categories is 7 × 8 = 56, exactly the total
		// needed, so it passes. Six in one category fails even with 76 right in total. With the
		// eighth category left out, 8 × 7 = 56 passes again.
		assertEquals(FULFILLED, graded(7, 7, 7, 7, 7, 7, 7, 7).resultCode);
		assertEquals(NOT_FULFILLED, graded(6, 10, 10, 10, 10, 10, 10, 10).resultCode);
		assertEquals(NOT_FULFILLED, graded(10, 10, 10, 10, 10, 10, 10, 6).resultCode);
		assertEquals(FULFILLED, graded(8, 8, 8, 8, 8, 8, 8, -1).resultCode);
		// Seventy questions in seven categories. The total is 7 + 6 × 8 = 55, one short of 56,
		// although every category has at least seven right.
		cz.raltaria.profesak.json.Test short55 = graded(7, 8, 8, 8, 8, 8, 8, -1);
		assertEquals(NOT_FULFILLED, short55.resultCode);
		assertEquals(55, short55.totalCorrectQuestions);
		assertEquals(55, short55.totalReachedPoints);
		assertEquals(70, short55.totalPossiblePoints);
		assertEquals(7, short55.getAnswersByCat(26).correctAnswers);
		// Category 26 has 7 right, 2 wrong and 1 unanswered. So mistakes counts the unanswered one
		// (3), while answerred counts only the nine with an answer.
		assertEquals(3, short55.getAnswersByCat(26).mistakes);
		assertEquals(9, short55.getAnswersByCat(26).answerred);
		// Only seven categories are used, because the eighth got no questions.
		assertEquals(7, short55.getUsedCategories(0).length);
	}

	/** A group C test of ten questions per category, the first correct[i] of category 26 + i right, the last one unanswered; -1 leaves the category out. */
	private static cz.raltaria.profesak.json.Test graded(int... correct) {
		List<Question> questions = new ArrayList<>();
		for (int c = 0; c < 8; c++)
			for (int i = 0; c < correct.length && correct[c] >= 0 && i < 10; i++) {
				Question q = new Question();
				q.kategorie = 26 + c;
				q.body = 1;
				q.spravne[0] = 1;
				// Answer 1 is the right one. Wrong answers pick 2, and the tenth question of each
				// category gets -1 and stays unanswered.
				q.userAnswer = i < correct[c] ? 1 : i < 9 ? 2 : -1;
				questions.add(q);
			}
		cz.raltaria.profesak.json.Test test = new cz.raltaria.profesak.json.Test();
		test.groupCode = 0;
		test.questionArr = questions.toArray(new Question[0]);
		test.calculateResults();
		return test;
	}

	/** Runs a group C test from the app's start, answers the first wrong ones of category 26 wrongly, and opens its result. */
	private static ActivityViewTestResult finishTest(int wrong) {
		ActivityRunTest run = GroupTest.openRunTest(0);
		ActivityController<ActivityQuestionViewer> controller = TimedTestTest.startTest(run);
		ActivityQuestionViewer viewer = controller.get();
		TimedTestTest.answerAll(viewer, wrong);
		TestApp.click(viewer, "onEvaluateTestPressed");
		// The evaluate press opens a confirmation dialog; its OK button finishes the viewer, and
		// flush runs the queued background work.
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		TestApp.flush();
		controller.destroy();
		// The viewer's result is handed to ActivityRunTest by hand, with the intent that started
		// the viewer. The result activity is then built from the intent that ActivityRunTest
		// starts in answer.
		shadowOf(run).receiveResult(viewer.getIntent(), Activity.RESULT_OK, shadowOf(viewer).getResultIntent());
		return Robolectric.buildActivity(ActivityViewTestResult.class, shadowOf(run).getNextStartedActivity()).setup().get();
	}

	private static int icon(View page, int answer) {
		// getCreatedFromResId gives the drawable resource id the background was loaded from, so
		// the icon can be compared by resource.
		return shadowOf(page.findViewById(GroupTest.id("iconAnswer" + answer)).getBackground()).getCreatedFromResId();
	}
}
