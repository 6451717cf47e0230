/*
 * Drives the question list screen through Robolectric. A group screen is opened from the main
 * screen by its onClick handler, and a list button on it is pressed; the started intent is then
 * built into a list activity. The first test checks group C's all-questions list and each category
 * list against fixed counts. It also checks star toggling against the database, the scroll
 * position surviving a destroy and reopen, and the finish plus toast once the database file is
 * gone. The second test checks that a purchase record in preferences raises the counts for group C
 * only.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.activities.ActivityQuestionList;
import cz.raltaria.profesak.activities.ChooseActionActivity;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.json.Question;

@RunWith(RobolectricTestRunner.class)
public class QuestionListTest {

	/**
	 * Index i of this array pairs with Question.getCategoryFromOrder(i) and with
	 * FREE_IN_GROUP_C[i] in the category loop, so the two arrays must keep the same length and
	 * order.
	 */
	private static final int[] CATEGORY_BUTTONS = {R.id.buttonCat1, R.id.buttonCat2, R.id.buttonCat3, R.id.buttonCat4,
			R.id.buttonCat5, R.id.buttonCat6, R.id.buttonCat7, R.id.buttonCat8};
	/**
	 * Expected row count of each category list of group C without a purchase; the first entry, 12,
	 * is also what the second test finds for buttonCat1 before buying and 14 after.
	 */
	private static final int[] FREE_IN_GROUP_C = {12, 12, 14, 14, 12, 12, 12, 12};

	@Before
	public void setUp() {
		// Runs before each test; every step whose outcome is asserted is followed by
		// TestApp.flush.
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void questionListShowsTheGroupsFreeQuestionsWithStarsAndKeepsItsPlace() {
		ChooseActionActivity group = openGroup(TestApp.startApp().get(), "onPressedGroupC");
		ActivityController<ActivityQuestionList> all = openList(group, R.id.buttonAll);
		ListView list = all.get().findViewById(R.id.list);
		assertEquals("Všechny otázky", ((TextView) all.get().findViewById(R.id.titleName)).getText().toString());
		// The all list of an unbought group C holds 100 questions; the second test expects 108
		// once the group is bought.
		assertEquals(100, list.getCount());
		int picture = -1;
		for (int i = 0; i < list.getCount(); i++) {
			Question question = (Question) list.getItemAtPosition(i);
			assertTrue(Question.hasCategory(Question.GROUP_C, question.kategorie));
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(Question.getCategoryString(group, question.kategorie), ((TextView) row.findViewById(R.id.notes)).getText().toString());
			ImageView singlePic = row.findViewById(R.id.singlePic);
			// Question 2811 is the one row expected to show its picture, and every other row must
			// hide singlePic; picture records its position so the loop proves the row was present
			// at all.
			if (question.questionId == 2811) {
				picture = i;
				assertEquals(View.VISIBLE, singlePic.getVisibility());
				assertNotNull(singlePic.getDrawable());
			} else
				assertEquals(View.GONE, singlePic.getVisibility());
		}
		assertTrue(picture >= 0);

		// getView with a null convertView inflates a fresh row for position 3, so its star's click
		// runs the adapter's listener and isFavourite reads the result back from the database; the
		// second click must clear both the mark and the stored favourite.
		View star = list.getAdapter().getView(3, null, list).findViewById(R.id.favourite);
		int questionId = ((Question) list.getItemAtPosition(3)).questionId;
		star.performClick();
		assertTrue(star.isActivated());
		assertTrue(isFavourite(questionId));
		star.performClick();
		assertFalse(star.isActivated());
		assertFalse(isFavourite(questionId));

		// flush lets the selection settle before it is read. The controller is then fully torn
		// down, so the new list must restore position 60 from what the app stored, not from the
		// old instance.
		list.setSelection(60);
		TestApp.flush();
		assertEquals(60, list.getFirstVisiblePosition());
		all.pause().stop().destroy();
		ActivityController<ActivityQuestionList> again = openList(group, R.id.buttonAll);
		assertEquals(60, ((ListView) again.get().findViewById(R.id.list)).getFirstVisiblePosition());

		for (int i = 0; i < CATEGORY_BUTTONS.length; i++) {
			ActivityQuestionList category = openList(group, CATEGORY_BUTTONS[i]).get();
			int code = Question.getCategoryFromOrder(i);
			assertEquals(Question.getShortCategoryString(group, code), ((TextView) category.findViewById(R.id.titleName)).getText().toString());
			list = category.findViewById(R.id.list);
			assertEquals(FREE_IN_GROUP_C[i], list.getCount());
			for (int j = 0; j < list.getCount(); j++)
				assertEquals(code, ((Question) list.getItemAtPosition(j)).kategorie);
		}

		// With the database file deleted, the next list must finish itself and show the read-error
		// toast.
		assertTrue(new File(TestApp.context().getFilesDir(), "Database/database_cs").delete());
		ActivityQuestionList unreadable = openList(group, R.id.buttonAll).get();
		assertTrue(unreadable.isFinishing());
		assertEquals(group.getString(R.string.error_DatabaseReadError),
				TestApp.toastText());
	}

	@Test
	public void paidQuestionsShowOnlyOnceTheGroupIsBoughtAndOtherGroupsQuestionsNever() {
		ActivityMain main = TestApp.startApp().get();
		assertEquals(12, count(openGroup(main, "onPressedGroupC"), R.id.buttonCat1));
		assertEquals(14, count(openGroup(main, "onPressedGroupD"), R.id.buttonCat5));
		// The purchase record is written straight into preferences and the app is started again so
		// it is read. Afterwards group C's category 1 and 5 lists both hold 14 and its all list
		// 108, while group D's all list stays at 100.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("LicenceInAppBilling.purchasedItemscs", "1;0;0").commit();
		main = TestApp.startApp().get();
		ChooseActionActivity bought = openGroup(main, "onPressedGroupC");
		assertEquals(14, count(bought, R.id.buttonCat1));
		assertEquals(14, count(bought, R.id.buttonCat5));
		assertEquals(108, count(bought, R.id.buttonAll));
		assertEquals(100, count(openGroup(main, "onPressedGroupD"), R.id.buttonAll));
	}

	/** Opens a group from the main screen by the handler its view names in android:onClick. */
	static ChooseActionActivity openGroup(ActivityMain main, String handler) {
		// Robolectric does not launch the started activity itself: getNextStartedActivity takes
		// the intent the click queued, and setup drives it to the resumed state.
		TestApp.click(main, handler);
		return Robolectric.buildActivity(ChooseActionActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/**
	 * Clicks a list button on the group screen, builds the started list activity and flushes so
	 * loading has finished before the caller reads the ListView; it returns the controller so a
	 * caller can tear the activity down.
	 */
	static ActivityController<ActivityQuestionList> openList(Activity group, int button) {
		group.findViewById(button).performClick();
		Intent intent = shadowOf(group).getNextStartedActivity();
		ActivityController<ActivityQuestionList> list = Robolectric.buildActivity(ActivityQuestionList.class, intent).setup();
		TestApp.flush();
		return list;
	}

	private static int count(Activity group, int button) {
		return openList(group, button).get().<ListView>findViewById(R.id.list).getCount();
	}

	static boolean isFavourite(int questionId) {
		// Opens a separate connection on the test context, asserting the open succeeds, and closes
		// it before returning.
		Database db = new Database();
		assertTrue(db.open(false, TestApp.context()));
		boolean favourite = db.isFavourite(questionId);
		db.close();
		return favourite;
	}
}
