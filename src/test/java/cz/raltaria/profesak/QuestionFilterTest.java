/*
 * Checks the question list filter in two ways: through ActivityQuestionList's filter dialog, and
 * directly through Database.getQuestionCursor with a QuestionFilter. The dialog test depends on
 * the bundled Czech question ids and on a favourite it marks itself. It also reopens lists to see
 * what was saved, for its own category and for other categories and groups. The query tests build
 * a group C filter whose difficulty field also takes ALL, FAVOURITE, UNANSWERED or BAD_ANSWERED.
 * Each filter also sets a category, where 0 means any, a search text and a sort order, and the
 * test compares the question ids returned.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.activities.ActivityQuestionList;
import cz.raltaria.profesak.activities.ChooseActionActivity;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;

@RunWith(RobolectricTestRunner.class)
public class QuestionFilterTest {

	@Before
	public void setUp() {
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void filterDialogNarrowsAndSortsTheListIsSavedPerCategoryAndLongPressResets() {
		ActivityMain main = TestApp.startApp().get();
		// openGroup and openList come from QuestionListTest; the list shown is group C, category
		// 1.
		ChooseActionActivity group = QuestionListTest.openGroup(main, "onPressedGroupC");
		ActivityController<ActivityQuestionList> controller = QuestionListTest.openList(group, R.id.buttonCat1);
		ActivityQuestionList list = controller.get();
		View filterImage = list.findViewById(R.id.filterImage);
		ListView rows = list.findViewById(R.id.list);
		// Rows start in id order, so row 4 is question 2605, which becomes a favourite here.
		rows.getAdapter().getView(4, null, rows).findViewById(R.id.favourite).performClick();
		// With no filter set yet, the filter icon is not activated.
		assertFalse(filterImage.isActivated());

		// Easy questions, hardest first, give 2607 then 2608.
		choose(list, R.id.cbEasy, R.id.radioOrderByDifficultyDesc, "");
		assertArrayEquals(new int[]{2607, 2608}, ids(list));
		assertTrue(filterImage.isActivated());
		// The search text has a space at both ends and still matches four questions, here ordered
		// from easiest.
		choose(list, R.id.cbAll, R.id.radioOrderByDifficultyAsc, " přestávk ");
		assertArrayEquals(new int[]{2603, 2611, 2601, 2602}, ids(list));
		assertTrue(filterImage.isActivated());
		choose(list, R.id.cbFavourite, R.id.radioOrderByDifficultyRand, "");
		assertArrayEquals(new int[]{2605}, ids(list));
		// No test has been written, so bad-answered is empty and unanswered holds all 12 questions
		// of the category.
		choose(list, R.id.cbBadAnswered, R.id.radioOrderByDifficultyRand, "");
		assertEquals(0, ids(list).length);
		choose(list, R.id.cbUnanswered, R.id.radioOrderByDifficultyRand, "");
		assertEquals(12, ids(list).length);
		choose(list, R.id.cbDifficult, R.id.radioOrderById, "");
		assertArrayEquals(new int[]{2610, 2612}, ids(list));
		// Destroying the list and opening it again proves the last choice is stored, not just kept
		// inside the activity.
		controller.pause().stop().destroy();
		list = QuestionListTest.openList(group, R.id.buttonCat1).get();
		assertArrayEquals(new int[]{2610, 2612}, ids(list));
		assertTrue(list.findViewById(R.id.filterImage).isActivated());
		// Category 2 keeps its own unfiltered state.
		ActivityQuestionList other = QuestionListTest.openList(group, R.id.buttonCat2).get();
		assertEquals(12, ids(other).length);
		assertFalse(other.findViewById(R.id.filterImage).isActivated());
		// Category 1 of group D is separate from category 1 of group C.
		other = QuestionListTest.openList(QuestionListTest.openGroup(main, "onPressedGroupD"), R.id.buttonCat1).get();
		assertEquals(12, ids(other).length);

		// A long press on the filter button resets it to all questions in id order.
		list.findViewById(R.id.filter).performLongClick();
		TestApp.flush();
		assertEquals(12, ids(list).length);
		assertFalse(list.findViewById(R.id.filterImage).isActivated());
		Dialog dialog = openFilter(list);
		assertTrue(dialog.findViewById(R.id.cbAll).isSelected() && dialog.findViewById(R.id.radioOrderById).isSelected());
	}

	@Test
	public void difficultySlicesSplitTheSortedQuestionsIntoAFifthAThreeFifthsAndAFifth() {
		TestApp.startApp();
		// All group C questions across every category, in id order.
		ArrayList<Question> all = questions(QuestionFilter.ALL, 0, "", QuestionFilter.SORT_ID);
		ArrayList<Question> joined = new ArrayList<>();
		// The three slices hold 20, 60 and 20 questions. Because they join to equal all, group C
		// holds 100.
		int[] sizes = {20, 60, 20};
		// sizes is indexed by difficulty - 1, so the loop takes EASY to DIFF as 1 to 3.
		for (int difficulty = QuestionFilter.DIFFICULTY_EASY; difficulty <= QuestionFilter.DIFFICULTY_DIFF; difficulty++) {
			ArrayList<Question> slice = questions(difficulty, 0, "", QuestionFilter.SORT_DIFF_ASC);
			assertEquals(sizes[difficulty - 1], slice.size());
			// Each slice's first difficulty is at least the previous slice's last, so the slices
			// follow each other in difficulty order.
			if (!joined.isEmpty())
				assertTrue(joined.get(joined.size() - 1).obtiznost <= slice.get(0).obtiznost);
			joined.addAll(slice);
		}
		// Sorted back by row id, the three slices together must equal the whole set.
		joined.sort((a, b) -> Long.compare(a.id, b.id));
		assertArrayEquals(ids(all), ids(joined));

		// In category 26 the easy slice holds 2608 and then 2607, in ascending order.
		assertArrayEquals(new int[]{2608, 2607}, query(QuestionFilter.DIFFICULTY_EASY, 26, "", QuestionFilter.SORT_DIFF_ASC));
		// Category 26 splits into 2 easy, 8 medium and 2 difficult questions, 12 in all.
		assertEquals(8, query(QuestionFilter.DIFFICULTY_MEDIUM, 26, "", QuestionFilter.SORT_ID).length);
		assertArrayEquals(new int[]{2603}, query(QuestionFilter.DIFFICULTY_EASY, 26, "přestávk", QuestionFilter.SORT_ID));
		assertArrayEquals(new int[]{2602}, query(QuestionFilter.DIFFICULTY_DIFF, 26, "přestávk", QuestionFilter.SORT_ID));
		assertArrayEquals(new int[]{2712}, query(QuestionFilter.DIFFICULTY_EASY, 27, "karta", QuestionFilter.SORT_ID));
	}

	@Test
	public void listFiltersFollowFavouritesTestAnswersAndTextInQuestionsAndAnswers() {
		TestApp.startApp();
		Database db = new Database();
		assertTrue(db.open(false, TestApp.context()));
		assertTrue(db.setFavourite(2605));
		// One favourite in category 26 and one in another category.
		assertTrue(db.setFavourite(2811));
		Question right = load(db, 2601);
		Question wrong = load(db, 2602);
		right.setCorrectAnswer();
		// spravne[0] % 2 + 1 turns 1 into 2 and 2 into 1, so the answer always differs from the
		// first correct one.
		wrong.userAnswer = wrong.spravne[0] % 2 + 1;
		cz.raltaria.profesak.json.Test test = new cz.raltaria.profesak.json.Test();
		test.groupCode = Question.GROUP_C;
		test.questionArr = new Question[]{right, wrong};
		// Marks both questions as having been in a test before the test is written.
		test.incrementInTestQuestions();
		assertTrue(db.writeTestToDatabase(test));
		db.close();

		assertArrayEquals(new int[]{2605}, query(QuestionFilter.FAVOURITE, 26, "", QuestionFilter.SORT_ID));
		// Category 0 spans every category, so both favourites appear.
		assertArrayEquals(new int[]{2605, 2811}, query(QuestionFilter.FAVOURITE, 0, "", QuestionFilter.SORT_ID));
		int[] unanswered = query(QuestionFilter.UNANSWERED, 26, "", QuestionFilter.SORT_ID);
		// Only 2601, answered correctly, drops out, leaving 11 of the category's 12.
		assertEquals(11, unanswered.length);
		assertFalse(contains(unanswered, 2601));
		assertArrayEquals(new int[]{2602}, query(QuestionFilter.BAD_ANSWERED, 26, "", QuestionFilter.SORT_ID));

		assertArrayEquals(new int[]{3207}, query(QuestionFilter.ALL, 0, "zotavovac", QuestionFilter.SORT_ID));
		// An upper-case search text still finds 3309.
		assertArrayEquals(new int[]{3309}, query(QuestionFilter.ALL, 0, "MIKROSP", QuestionFilter.SORT_ID));
		// A search text containing an apostrophe returns nothing rather than failing.
		assertArrayEquals(new int[0], query(QuestionFilter.ALL, 0, "řidič's", QuestionFilter.SORT_ID));
		int[] descending = query(QuestionFilter.ALL, 26, "", QuestionFilter.SORT_DIFF_DESC);
		// Sorted hardest first, 2612 and 2610 lead and 2608 comes last of the 12.
		assertArrayEquals(new int[]{2612, 2610}, new int[]{descending[0], descending[1]});
		assertEquals(2608, descending[11]);
	}

	private static Question load(Database db, int questionId) {
		Question question = new Question();
		assertTrue(db.loadQuestion(question, questionId));
		return question;
	}

	private static boolean contains(int[] ids, int id) {
		for (int each : ids) if (each == id) return true;
		return false;
	}

	private static int[] query(int difficulty, int category, String anyText, int sortBy) {
		return ids(questions(difficulty, category, anyText, sortBy));
	}

	/** The questions the database gives for group C with this filter. */
	private static ArrayList<Question> questions(int difficulty, int category, String anyText, int sortBy) {
		// Only these fields are set; the rest keep QuestionFilter's defaults.
		QuestionFilter filter = new QuestionFilter();
		filter.groupCode = Question.GROUP_C;
		filter.category = category;
		filter.difficulty = difficulty;
		filter.anyText = anyText;
		filter.sortBy = sortBy;
		Database db = new Database();
		assertTrue(db.open(false, TestApp.context()));
		ArrayList<Question> questions = db.getArrayListOfQuestions(db.getQuestionCursor(filter));
		db.close();
		return questions;
	}

	private static int[] ids(ArrayList<Question> questions) {
		int[] ids = new int[questions.size()];
		// Uses questionId, not the row id held in id.
		for (int i = 0; i < ids.length; i++) ids[i] = questions.get(i).questionId;
		return ids;
	}

	private static int[] ids(ActivityQuestionList activity) {
		ListView list = activity.findViewById(R.id.list);
		int[] ids = new int[list.getCount()];
		// Reads the list's items in display order.
		for (int i = 0; i < ids.length; i++) ids[i] = ((Question) list.getItemAtPosition(i)).questionId;
		return ids;
	}

	private static Dialog openFilter(Activity list) {
		list.findViewById(R.id.filter).performClick();
		// The dialog just opened is the latest one recorded.
		return ShadowDialog.getLatestDialog();
	}

	/** Ticks the rows holding the two marks in the filter dialog, confirms, and checks the dialog shows them when opened again. */
	private static void choose(Activity list, int show, int order, String text) {
		Dialog dialog = openFilter(list);
		((View) dialog.findViewById(show).getParent()).performClick();
		((View) dialog.findViewById(order).getParent()).performClick();
		((EditText) dialog.findViewById(R.id.anyText)).setText(text);
		dialog.findViewById(R.id.buttonOK).performClick();
		TestApp.flush();
		dialog = openFilter(list);
		assertTrue(dialog.findViewById(show).isSelected() && dialog.findViewById(order).isSelected());
		// Cancel closes the reopened dialog without changing the filter.
		dialog.findViewById(R.id.buttonCancel).performClick();
	}
}
