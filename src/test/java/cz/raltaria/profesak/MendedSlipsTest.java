/*
 * Checks four app behaviours through the screens that use them. The first is the default question
 * choice on a fresh install, and the second is a three-question test that is evaluated and then
 * runs out of time. The third is the result screen's category label for questions that were all
 * answered correctly. The fourth is that tapping an answer picture zooms the picture shown in that
 * same row. rowIds maps question ids to row ids with SQL on the bundled Czech database, and
 * runTest builds ActivityQuestionViewer directly from a run-test intent. Pictures are compared by
 * the colour of their centre pixel, which is why the picture test runs in native graphics mode.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.activities.ActivityViewTestResult;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.json.Question;

/**
 * Four rules that are easy to get wrong, each checked where the app uses it: the default question
 * choice, evaluating a short test, the category of a result row and the picture an answer zooms.
 */
@RunWith(RobolectricTestRunner.class)
public class MendedSlipsTest {

	@Before
	public void setUp() {
		TestApp.pauseAsyncTasks();
		// Started before each test, so every check sees the state the app has after a launch.
		TestApp.startApp();
	}

	@Test
	public void aFreshInstallChoosesTestQuestionsAtRandom() {
		assertEquals(cz.raltaria.profesak.json.Test.RANDOM_CHOICE, cz.raltaria.profesak.json.Test.questionChoose);
	}

	@Test
	public void aFullyAnsweredShortTestCanBeEvaluatedAndEndsWhenTimeRunsOut() throws Exception {
		ActivityQuestionViewer viewer = runTest(rowIds("2601,2602,2603"));
		for (int pos = 0; pos < 3; pos++) {
			// Picks answer 1 on each page and then moves to the next page, so all three questions
			// are answered before evaluating.
			answerView(viewer, pos, R.id.rowAnswer1).performClick();
			viewer.findViewById(R.id.nextButton).performClick();
		}
		viewer.findViewById(R.id.evaluateButton).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals(viewer.getString(R.string.test_Show_results), ((TextView) dialog.findViewById(R.id.titleName)).getText());
		// Cancel declines to show the results, so the test keeps running until its time is up.
		dialog.findViewById(R.id.buttonCancel).performClick();

		// Moves the main looper 91 minutes of simulated time ahead.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(91));
		// Waits up to 200 rounds of 50 ms, about 10 seconds of real time, for the activity to
		// finish.
		for (int i = 0; i < 200 && !viewer.isFinishing(); i++) {      // the test's timer ticks on its own thread
			Thread.sleep(50);
			TestApp.flush();
		}
		assertTrue(viewer.isFinishing());
		// Ending on time out still gives RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(viewer).getResultCode());
	}

	@Test
	public void aResultRowIsMarkedByItsOwnCategory() {
		Database db = new Database();
		db.open(false, TestApp.context());
		// Ten questions of category 27, loaded by their row ids.
		ArrayList<Question> questions = db.getArrayListOfQuestions(db.getQuestionCursorFromIdArray(rowIds("2701,2702,2703,2704,2705,2706,2707,2708,2709,2710")));
		db.close();
		cz.raltaria.profesak.json.Test test = new cz.raltaria.profesak.json.Test();
		test.groupCode = Question.GROUP_C;
		test.questionArr = questions.toArray(new Question[0]);
		for (Question question : test.questionArr)
			question.userAnswer = question.getMixed_spravne();

		Intent intent = new Intent(TestApp.context(), ActivityViewTestResult.class);
		// The result screen receives the test as JSON under this extra key.
		intent.putExtra("ActivityViewTestResult.testJson", new Gson().toJson(test));
		ActivityViewTestResult result = Robolectric.buildActivity(ActivityViewTestResult.class, intent).setup().get();
		TextView row = result.findViewById(R.id.textCat1);
		// The first category row names category 27, the category of all ten questions.
		assertEquals(result.getString(R.string.category27), row.getText().toString());
		assertNotEquals(result.getColor(R.color.textView_text_error), row.getCurrentTextColor());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void anAnswerPictureZoomsThePictureShownInItsRow() throws Exception {
		// The answers are shuffled at random: look until the rows show another order than stored.
		ActivityQuestionViewer viewer;
		// Repeats until row 0's centre pixel differs from stored picture 1. After that, a match
		// below can only come from the row's own shuffled picture.
		do {
			viewer = runTest(rowIds("3011"));
		} while (centre(shownPicture(viewer, 0)) == centre(asset("a3011_1.png")));

		for (int row = 0; row < 3; row++) {
			int picId = new int[]{R.id.answerPic1, R.id.answerPic2, R.id.answerPic3}[row];
			answerView(viewer, 0, picId).performClick();
			// The zoom screen receives the directory and file name of a copy of the tapped
			// picture.
			Intent zoom = shadowOf(viewer).getNextStartedActivity();
			File copied = new File(zoom.getStringExtra("ActivityImageView.path"), zoom.getStringExtra("ActivityImageView.fileName"));
			// The copy's centre pixel must match the picture shown in the same row.
			assertEquals(centre(shownPicture(viewer, row)), centre(decode(Files.readAllBytes(copied.toPath()))));
		}
	}

	/** The database ids of the bundled questions with the given question ids. */
	private static String rowIds(String questionIds) {
		File file = new File(TestApp.context().getFilesDir(), "Database/database_cs");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			 Cursor cursor = db.rawQuery("SELECT group_concat(otazka_id) FROM quest_tabname WHERE otazka_question_id IN (" + questionIds + ")", null)) {
			cursor.moveToFirst();
			// An aggregate query returns one row, holding null when no question id matched.
			return cursor.getString(0);
		}
	}

	private static ActivityQuestionViewer runTest(String ids) {
		Intent intent = new Intent(TestApp.context(), ActivityQuestionViewer.class);
		intent.putExtra("ChooseActionActivity.groupCode", Question.GROUP_C);
		intent.putExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, ActivityQuestionViewer.RUN_TEST);
		intent.putExtra(ActivityQuestionViewer.QUESTIONS_KEY, ids);
		ActivityQuestionViewer viewer = Robolectric.buildActivity(ActivityQuestionViewer.class, intent).setup().get();
		TestApp.flush();
		return viewer;
	}

	private static android.view.View answerView(ActivityQuestionViewer viewer, int pos, int id) {
		ViewPager pager = viewer.findViewById(R.id.viewPager);
		// Asks the adapter for the page fragment at pos and looks the view up inside that page.
		Fragment page = (Fragment) pager.getAdapter().instantiateItem(pager, pos);
		return page.getView().findViewById(id);
	}

	private static Bitmap shownPicture(ActivityQuestionViewer viewer, int row) {
		int picId = new int[]{R.id.answerPic1, R.id.answerPic2, R.id.answerPic3}[row];
		return ((BitmapDrawable) ((ImageView) answerView(viewer, 0, picId)).getDrawable()).getBitmap();
	}

	private static Bitmap asset(String name) throws Exception {
		// Answer pictures are read from the tripple folder of the assets.
		try (InputStream in = TestApp.context().getAssets().open("tripple/" + name)) {
			return decode(in.readAllBytes());
		}
	}

	private static Bitmap decode(byte[] png) {
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	private static int centre(Bitmap bitmap) {
		// The centre pixel stands for the whole picture in every comparison here.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}
}
