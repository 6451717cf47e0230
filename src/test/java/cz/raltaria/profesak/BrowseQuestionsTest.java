/*
 * Robolectric tests for browsing questions. openList starts the app, enters the group screen and
 * opens a category list. openViewer taps a list row and builds ActivityQuestionViewer from the
 * started intent, and page finds the pager fragment currently shown. One test walks through
 * answers, the explanation dialog, favourites, next and seek-bar moves, the view-mode cycle and
 * the position returned to the list. The other test checks that tapped pictures reach the external
 * cache and ActivityImageView. Async tasks are paused before each test, and every action that
 * loads a page is followed by TestApp.flush before asserting.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import cz.raltaria.profesak.activities.ActivityImageView;
import cz.raltaria.profesak.activities.ActivityQuestionList;
import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.utils.OtherUtils;

@RunWith(RobolectricTestRunner.class)
public class BrowseQuestionsTest {

	/**
	 * These are the answer row ids in order, so index i is answer i+1; the reopened check
	 * subtracts one from spravne[0] to pick its row.
	 */
	private static final int[] ROWS = {R.id.rowAnswer1, R.id.rowAnswer2, R.id.rowAnswer3};

	@Before
	public void setUp() {
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void browsingPagesAnswersSwitchesModesAndReturnsToTheLastQuestion() {
		ActivityQuestionList list = openList(R.id.buttonCat1);
		ActivityQuestionViewer viewer = openViewer(list, 2);
		// Row 2 of the category list is question 2603, shown as the third of twelve.
		assertPage(viewer, 2603, "3 / 12");
		View page = page(viewer);
		page.findViewById(R.id.infoButton).performClick();
		// The info button's dialog must show the list item's vysvetleni text; OK closes it before
		// the answer is tapped.
		assertEquals(question(list, 2).vysvetleni, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
		// Tapping the first answer must mark that row and set the icons: the first as a mistake,
		// the third as the correct answer.
		page.findViewById(R.id.rowAnswer1).performClick();
		assertTrue(page.findViewById(R.id.rowAnswer1).isActivated());
		assertEquals(R.drawable.answer_icon_mistake, background(page, R.id.iconAnswer1));
		assertEquals(R.drawable.answer_icon_correct, background(page, R.id.iconAnswer3));
		page.findViewById(R.id.favouriteButton).performClick();
		assertTrue(page.findViewById(R.id.favouriteButton).isActivated());
		// Favourite state is checked in storage through QuestionListTest.isFavourite, not only on
		// the button; a second tap must remove it.
		assertTrue(QuestionListTest.isFavourite(2603));
		page.findViewById(R.id.favouriteButton).performClick();
		assertFalse(QuestionListTest.isFavourite(2603));

		viewer.findViewById(R.id.nextButton).performClick();
		// flush runs the posted paging work, so the next page's fragment exists before page()
		// searches.
		TestApp.flush();
		assertPage(viewer, 2604, "4 / 12");
		assertEquals(View.GONE, page(viewer).findViewById(R.id.infoButton).getVisibility());
		SeekBar seekBar = viewer.findViewById(R.id.seekBar);
		seekBar.setProgress(2);
		// setProgress alone does not end a drag, so the stop-tracking callback is called directly.
		// Progress 2 is the zero-based position of 2603.
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
		TestApp.flush();
		assertPage(viewer, 2603, "3 / 12");

		// Each press advances the mode. The four presses show: all rows with the correct one
		// marked, only the correct row, all rows unmarked with a neutral icon, then the first
		// state again.
		assertMode(viewer, true, new boolean[]{true, true, true}, new boolean[]{false, false, true});
		assertMode(viewer, true, new boolean[]{false, false, true}, new boolean[]{false, false, true});
		assertMode(viewer, false, new boolean[]{true, true, true}, new boolean[]{false, false, false});
		assertMode(viewer, true, new boolean[]{true, true, true}, new boolean[]{false, false, true});

		// Opening row 11, the last, shows 2612 as "12 / 12".
		ActivityQuestionViewer reopened = openViewer(list, 11);
		assertPage(reopened, 2612, "12 / 12");
		assertTrue(page(reopened).findViewById(ROWS[question(list, 11).spravne[0] - 1]).isActivated());
		reopened.findViewById(R.id.prevButton).performClick();
		TestApp.flush();
		assertPage(reopened, 2611, "11 / 12");
		reopened.findViewById(R.id.backButton).performClick();
		assertTrue(reopened.isFinishing());
		Intent back = shadowOf(reopened).getResultIntent();
		// LAST_ORDER_KEY carries the zero-based position left on: 10 after stepping back from 11.
		assertEquals(10, back.getIntExtra(ActivityQuestionViewer.LAST_ORDER_KEY, -1));
		ListView rows = list.findViewById(R.id.list);
		// The list has not yet scrolled to row 10, so the final check proves that receiving the
		// result brings it into view.
		assertTrue(rows.getLastVisiblePosition() < 10);
		shadowOf(list).receiveResult(reopened.getIntent(), shadowOf(reopened).getResultCode(), back);
		TestApp.flush();
		assertTrue(rows.getFirstVisiblePosition() <= 10 && rows.getLastVisiblePosition() >= 10);
	}

	@Test
	public void tappedPicturesAreCopiedToTheCacheAndShownInTheImageViewer() throws Exception {
		ActivityQuestionList list = openList(R.id.buttonAll);
		// position() finds each question's row in the full list; 2811 has a single picture and
		// 3011 has answer pictures.
		assertZoom(openViewer(list, position(list, 2811)), R.id.singlePic, "single/q2811.png");
		assertZoom(openViewer(list, position(list, 3011)), R.id.answerPic1, "tripple/a3011_1.png");
		File dir = TestApp.context().getCacheDir();
		// Although it is asked for q2811.jpg, copyImageFromAssets returns q2811.png and writes
		// that file into the cache dir.
		assertEquals("q2811.png", OtherUtils.copyImageFromAssets(TestApp.context(), "single", "q2811.jpg", dir.getPath()));
		assertTrue(new File(dir, "q2811.png").exists());
	}

	/**
	 * Clicking the picture must start ActivityImageView with the external cache dir as KEY_PATH
	 * and the asset's file name without its folder as KEY_NAME. The copied file must equal the
	 * asset byte for byte. The built image activity must load an index.html from that dir whose
	 * src names the file.
	 */
	private static void assertZoom(ActivityQuestionViewer viewer, int picture, String asset) throws Exception {
		assertNotNull(((ImageView) page(viewer).findViewById(picture)).getDrawable());
		page(viewer).findViewById(picture).performClick();
		Intent zoom = shadowOf(viewer).getNextStartedActivity();
		String path = zoom.getStringExtra(ActivityImageView.KEY_PATH);
		String name = zoom.getStringExtra(ActivityImageView.KEY_NAME);
		assertEquals(viewer.getExternalCacheDir().getCanonicalPath(), path);
		assertEquals(asset.substring(asset.indexOf('/') + 1), name);
		try (InputStream in = TestApp.context().getAssets().open(asset)) {
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(new File(path, name).toPath()));
		}
		Activity image = Robolectric.buildActivity(ActivityImageView.class, zoom).setup().get();
		assertEquals("file://" + path + "/index.html", shadowOf((WebView) image.findViewById(R.id.webView)).getLastLoadedUrl());
		assertTrue(new String(Files.readAllBytes(new File(path, "index.html").toPath()), "UTF-8").contains("src=\"" + name + "\""));
	}

	/** Presses the view-mode button and checks the answer rows of the shown question: which are visible, which are marked. */
	private static void assertMode(ActivityQuestionViewer viewer, boolean highlight, boolean[] visible, boolean[] activated) {
		viewer.findViewById(R.id.setViewQuestionModeMenu).performClick();
		TestApp.flush();
		View page = page(viewer);
		for (int i = 0; i < ROWS.length; i++) {
			assertEquals(visible[i], page.findViewById(ROWS[i]).getVisibility() == View.VISIBLE);
			assertEquals(activated[i], page.findViewById(ROWS[i]).isActivated());
		}
		// The mode indicator's background is the correct-answer icon in highlight mode and the
		// neutral icon otherwise.
		assertEquals(highlight ? R.drawable.answer_icon_correct : R.drawable.answer_icon_neutral, background(viewer.getWindow().getDecorView(), R.id.setCorrectAnswersImage));
	}

	private static void assertPage(ActivityQuestionViewer viewer, int questionId, String position) {
		// The expected text is read straight from Database by question id, so a wrong page fails
		// even if the label is right.
		Question question = new Question();
		Database db = new Database();
		assertTrue(db.open(false, viewer));
		assertTrue(db.loadQuestion(question, questionId));
		db.close();
		assertEquals(question.zadaniText, ((TextView) page(viewer).findViewById(R.id.question)).getText().toString());
		assertEquals(position, ((TextView) viewer.findViewById(R.id.questionPos)).getText().toString());
	}

	/** The view of the page the pager shows. */
	private static View page(FragmentActivity viewer) {
		// The pager also keeps neighbouring pages as fragments; only the one with the user-visible
		// hint set counts as shown.
		for (Fragment fragment : viewer.getSupportFragmentManager().getFragments())
			if (fragment.getUserVisibleHint()) return fragment.getView();
		throw new AssertionError("no page shown");
	}

	private static int background(View root, int id) {
		// getCreatedFromResId gives the drawable resource the background was loaded from, which is
		// compared with R.drawable ids.
		return shadowOf(root.findViewById(id).getBackground()).getCreatedFromResId();
	}

	private static Question question(ActivityQuestionList list, int position) {
		return (Question) ((ListView) list.findViewById(R.id.list)).getItemAtPosition(position);
	}

	private static int position(ActivityQuestionList list, int questionId) {
		ListView rows = list.findViewById(R.id.list);
		for (int i = 0; i < rows.getCount(); i++)
			if (question(list, i).questionId == questionId) return i;
		throw new AssertionError("question " + questionId + " not listed");
	}

	private static ActivityQuestionViewer openViewer(ActivityQuestionList list, int position) {
		ListView rows = list.findViewById(R.id.list);
		// getView builds a detached row and its frame is clicked. The list's handler starts the
		// viewer, whose intent is taken from the shadow, built and flushed.
		rows.getAdapter().getView(position, null, rows).findViewById(R.id.frame).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		ActivityQuestionViewer viewer = Robolectric.buildActivity(ActivityQuestionViewer.class, intent).setup().get();
		TestApp.flush();
		return viewer;
	}

	private static ActivityQuestionList openList(int button) {
		return QuestionListTest.openList(QuestionListTest.openGroup(TestApp.startApp().get(), "onPressedGroupC"), button).get();
	}
}
