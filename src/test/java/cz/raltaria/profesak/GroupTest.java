/*
 * Robolectric tests for the group screens and test setup. open clicks the view bound to an
 * android:onClick handler, checks the started intent's class and builds that activity, and
 * openRunTest chains main screen, group screen and test description. The tests check each group's
 * categories and trial area, the description and the 80 question ids handed to the viewer, and the
 * trial refusal once the count is used up. They also check the Database test query per choice
 * mode, group and purchase, reading question rows straight from the SQLite file in the files dir.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.activities.ActivityRunTest;
import cz.raltaria.profesak.activities.ChooseActionActivity;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class GroupTest {

	@Before
	public void setUp() {
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void eachGroupOpensItsScreenWithCategoriesAndPurchaseArea() {
		ActivityMain main = TestApp.startApp().get();
		String[] handlers = {"onPressedGroupC", "onPressedGroupD", "onPressedGroupCD"};
		String[] titles = {"C", "D", "CD"};
		int[] icons = {R.drawable.group_logo_c, R.drawable.group_logo_d, R.drawable.group_logo_cd};
		for (int g = 0; g < 3; g++) {
			ChooseActionActivity group = open(main, handlers[g], ChooseActionActivity.class);
			assertEquals(titles[g], text(group, R.id.titleName));
			assertEquals(icons[g], shadowOf(((ImageView) group.findViewById(R.id.groupIcon)).getDrawable()).getCreatedFromResId());
			for (int i = 1; i <= 12; i++) {
				TextView b = group.findViewById(id("buttonCat" + i));
				// Twelve category buttons exist, but only the first eight are visible, labelled
				// category26 to category33 (25 + i).
				assertEquals(i <= 8, b.getVisibility() == View.VISIBLE);
				if (i <= 8) assertEquals(group.getString(stringId("category" + (25 + i))), b.getText().toString());
			}
			assertEquals(View.VISIBLE, group.findViewById(R.id.buttonAll).getVisibility());
			assertEquals(View.VISIBLE, group.findViewById(R.id.purchaseButton).getVisibility());
			// With no test run yet and nothing purchased, the trial shows 3 remaining tests on
			// every group.
			assertEquals("Zbývající zkušební testy: 3", text(group, R.id.remainingTests));
			assertEquals("pro skupiny C, D, CD", text(group, R.id.groupsToBuy));
		}
	}

	@Test
	public void runTestDescribesTheTestAndStartLoadsFreeQuestionsOrOffersThePurchase() {
		ActivityRunTest run = openRunTest(0);
		assertEquals("C", text(run, R.id.titleName));
		assertEquals("Skupina C – nákladní doprava\nTest obsahuje 80 otázek.", text(run, R.id.groupDescription));
		assertEquals("Počet otázek: 80", text(run, R.id.questionNumber));
		assertEquals("Časový limit: 90 min", text(run, R.id.timeLimit));
		assertEquals(View.GONE, run.findViewById(R.id.maxPoints).getVisibility());
		assertEquals("Potřebný počet správných odpovědí: 56", text(run, R.id.necessaryPoints));
		String structure = text(run, R.id.catStructure);
		// Categories 26 to 33 each give 10 questions, so 8 × 10 makes the 80 stated above.
		for (int c = 26; c <= 33; c++)
			assertTrue(structure, structure.contains(run.getString(stringId("category" + c)) + ": 10 otázek za 1 bod (alespoň 7 správných odpovědí)"));

		TestApp.click(run, "onStartTestPressed");
		Intent viewer = shadowOf(run).getNextStartedActivity();
		assertEquals(ActivityQuestionViewer.class.getName(), viewer.getComponent().getClassName());
		assertEquals(ActivityQuestionViewer.RUN_TEST, viewer.getIntExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, -1));
		// QUESTIONS_KEY carries the chosen question ids as one comma-separated string.
		String[] ids = viewer.getStringExtra(ActivityQuestionViewer.QUESTIONS_KEY).split(",");
		assertEquals(80, ids.length);
		try (SQLiteDatabase db = openDatabase()) {
			for (int i = 0; i < 80; i++) {
				String row = DatabaseUtils.stringForQuery(db, "SELECT otazka_kategorie || ' ' || otazka_placena || ' ' || otazka_skupina"
						+ " FROM quest_tabname WHERE otazka_id = ?", new String[]{ids[i]});
				// Ids come in category order: i / 10 gives the category offset, so ids 0–9 are
				// category 26 and ids 70–79 category 33. Each row must have otazka_placena 0 and
				// otazka_skupina 1 or 3.
				assertTrue(row, row.matches((26 + i / 10) + " 0 [13]"));
			}
		}

		// A stored count of 3 uses up the trial. Start then opens no activity and shows a dialog,
		// and its cancel finishes the description screen.
		PreferenceManager.getDefaultSharedPreferences(run).edit().putInt(Licence.KEY_TEST_NUM, 3).commit();
		TestApp.click(run, "onStartTestPressed");
		assertNull(shadowOf(run).getNextStartedActivity());
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertTrue(dlg.isShowing());
		assertTrue(((TextView) dlg.findViewById(R.id.message)).getText().toString().startsWith("Zbývající zkušební testy: 0"));
		dlg.findViewById(R.id.buttonCancel).performClick();
		assertTrue(run.isFinishing());
	}

	@Test
	public void testQueryFollowsTheSetupChoiceTheGroupAndThePurchase() {
		// The purchase string is stored before the app starts, so the app reads this purchase
		// state on startup.
		PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit().putString("LicenceInAppBilling.purchasedItemscs", "1;0;0").commit();
		// questionChoose is a static field; the finally block restores it so later tests see the
		// value this test found.
		int choice = cz.raltaria.profesak.json.Test.questionChoose;
		try {
			TestApp.startApp();
			try (SQLiteDatabase db = openDatabase()) {
				// These updates change otazka_in_test_bad and otazka_in_test_num on chosen rows,
				// so the choice modes below yield predictable ids.
				db.execSQL("UPDATE quest_tabname SET otazka_in_test_bad = 5 WHERE otazka_placena = 1 OR otazka_skupina <> 3");
				db.execSQL("UPDATE quest_tabname SET otazka_in_test_num = 4 WHERE otazka_question_id IN (2701, 2702)");
			}
			cz.raltaria.profesak.json.Test.questionChoose = 2;
			// Choice 2 with group 0 must include every listed id and exclude 3015 and 3113; group
			// 1 must hold the opposite kinds of ids.
			String paidC = testQuestions(0);
			for (String id : new String[]{"2613", "2614", "2813", "2814", "2815", "3013", "3014", "3213"})
				assertTrue(id, paidC.contains(id));
			assertFalse(paidC.contains("3015") || paidC.contains("3113"));
			String unpaidD = testQuestions(1);
			assertTrue(unpaidD.contains("3015") && unpaidD.contains("3114"));
			assertFalse(unpaidD.contains("2613") || unpaidD.contains("3214") || unpaidD.contains("2815") || unpaidD.contains("2913"));

			cz.raltaria.profesak.json.Test.questionChoose = 1;
			String leastUsed = testQuestions(1);
			assertFalse(leastUsed.contains("2701") || leastUsed.contains("2702"));
			// Choice 1 leaves out 2701 and 2702, whose otazka_in_test_num was raised, and still
			// returns 80 ids.
			assertEquals(80, leastUsed.split(" ").length);
		} finally {
			cz.raltaria.profesak.json.Test.questionChoose = choice;
			PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit().clear().commit();
			// Rerunning Licence's setup on the cleared preferences drops the purchase recorded at
			// startup, so other tests do not inherit it.
			new Licence().onCreate(TestApp.context());
		}
	}

	/** The question ids the app's test query picks for the group, space separated. */
	private static String testQuestions(int group) {
		QuestionFilter filter = new QuestionFilter();
		filter.groupCode = group;
		filter.isForTest = true;
		Database database = new Database();
		assertTrue(database.open(false, TestApp.context()));
		StringBuilder ids = new StringBuilder();
		for (Question q : database.getArrayListOfQuestions(database.getQuestionCursor(filter)))
			ids.append(q.questionId).append(' ');
		database.close();
		// Ids are joined with spaces and the trailing space is trimmed, so split(" ") counts
		// exactly the returned questions.
		return ids.toString().trim();
	}

	/** Starts the app, picks the group (0 C, 1 D, 2 CD) and opens its test description. */
	static ActivityRunTest openRunTest(int group) {
		ActivityMain main = TestApp.startApp().get();
		String[] handlers = {"onPressedGroupC", "onPressedGroupD", "onPressedGroupCD"};
		return open(open(main, handlers[group], ChooseActionActivity.class), "onStartTestPressed", ActivityRunTest.class);
	}

	static SQLiteDatabase openDatabase() {
		// This opens the cs database file read-write; callers close it with try-with-resources
		// after querying or updating it.
		return SQLiteDatabase.openDatabase(new File(TestApp.context().getFilesDir(), "Database/database_cs").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
	}

	/** Clicks the view whose android:onClick names handler and builds the activity it starts. */
	static <T extends Activity> T open(Activity from, String handler, Class<T> cls) {
		TestApp.click(from, handler);
		Intent next = shadowOf(from).getNextStartedActivity();
		// Checking the class name first makes a wrong screen fail with a clear message before the
		// activity is built.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(cls, next).setup().get();
	}

	static int id(String name) {
		// getIdentifier returns 0 for an unknown name, so a missing view makes the following
		// lookup yield null.
		return TestApp.context().getResources().getIdentifier(name, "id", TestApp.context().getPackageName());
	}

	private static int stringId(String name) {
		return TestApp.context().getResources().getIdentifier(name, "string", TestApp.context().getPackageName());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
