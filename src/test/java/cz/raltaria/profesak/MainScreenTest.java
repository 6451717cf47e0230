/*
 * Drives ActivityMain under Robolectric the way a user would. The tap helper finds a view by the
 * method its android:onClick names, clicks it and flushes pending work. The shown and
 * assertNoDialog helpers then inspect the dialogs that ShadowDialog recorded. Every test launches
 * through start, which first resets the recorded dialogs, so a dialog from an earlier launch in
 * the same test cannot satisfy shown. Preferences and several static fields outlive a single
 * activity: keepScreenOn, Test.questionChoose and LicenceInAppBilling's purchase state. For that
 * reason setUp records them and tearDown puts them back. Results pass between activities as
 * intents, which handBack delivers to the calling activity.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.activities.ActivityRunTest;
import cz.raltaria.profesak.activities.ChooseActionActivity;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.api.LicenceInAppBilling;
import cz.raltaria.profesak.dlgs.AboutDlg;
import cz.raltaria.profesak.dlgs.LanguageSelectDlg;
import cz.raltaria.profesak.dlgs.MessageDlg;
import cz.raltaria.profesak.dlgs.RateAppDlg;
import cz.raltaria.profesak.dlgs.TestSetupDlg;
import cz.raltaria.profesak.json.Question;

/**
 * The main screen, its side menu and the menu's dialogs, driven through the layout's
 * android:onClick handlers, the back key and the dialogs' own buttons.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/** The keys RateApplication and LicenceInAppBilling keep in the default preferences. */
	static final String FIRST_PURCHASE_TIME = "RateApplication.firstPurchaseTime2";
	static final String DIALOG_DISPLAYED_NUM = "RateApplication.dialodDisplayedNumC";
	static final String RATED_TIME = "RateApplication.ratePressedTimeC";
	static final String PURCHASED_GROUPS = "LicenceInAppBilling.purchasedItemscs";
	/**
	 * Milliseconds in one day. The L suffix makes the product a long, so multiples such as 31 *
	 * DAY stay in long arithmetic.
	 */
	static final long DAY = 24 * 60 * 60 * 1000L;

	/**
	 * Test.questionChoose as it was before the test, kept so tearDown can restore this static
	 * after testSetupSavesTheChoiceOnOkOnly changes it.
	 */
	private int questionChooseBefore;

	@Before
	public void setUp() {
		// Done before any activity is built, so it applies to everything the test starts.
		TestApp.pauseAsyncTasks();
		questionChooseBefore = cz.raltaria.profesak.json.Test.questionChoose;
	}

	/** The app keeps these in static fields: leave them as a fresh install would for other tests. */
	@After
	public void tearDown() {
		// commit writes synchronously. forgetPurchases then reloads the purchase state from these
		// emptied preferences, so the clear has to come first.
		prefs().edit().clear().commit();
		forgetPurchases();
		// A static flag survives from test to test, so it is reset here.
		ActivityMain.keepScreenOn = false;
		cz.raltaria.profesak.json.Test.questionChoose = questionChooseBefore;
	}

	@Test
	public void purchaseCheckAtStartFindsNothingBoughtAndOffersNoRating() {
		// The rating delays have passed; only the missing purchase keeps the dialog away.
		prefs().edit().putLong(FIRST_PURCHASE_TIME, System.currentTimeMillis() - 3 * DAY).commit();
		// The app is started only after the first-purchase time is stored, so the launch-time
		// check sees the passed delay.
		ActivityMain main = start();

		assertFalse(LicenceInAppBilling.isAnyGroupPurchased());
		// Starts at -1, so the check covers one value below the group codes as well as every group
		// code below GROUP_NUM.
		for (int group = -1; group < Question.GROUP_NUM; group++)
			assertFalse(Licence.isFullVersion(group));
		// Without a purchase, the number of trial tests left for group C can be at most the
		// language's limit.
		assertTrue(Licence.getRemainingTestNum(main, Question.GROUP_C) <= LanguageHelper.getTestNumLimit());
		assertNoDialog(RateAppDlg.class);
		// The display counter stays 0, which shows the dialog was never offered, rather than
		// offered and then dismissed.
		assertEquals(0, prefs().getInt(DIALOG_DISPLAYED_NUM, 0));
	}

	@Test
	public void sideMenuOpensWithVersionAndClosesByItsButtonAndTheBackKey() {
		ActivityMain main = start();
		View menu = main.findViewById(R.id.menuLayout);
		ViewSwitcher switcher = main.findViewById(R.id.switcher);
		assertEquals(View.GONE, menu.getVisibility());
		// The switcher shows child 0 while the menu is closed.
		assertEquals(0, switcher.getDisplayedChild());

		tap(main, "onMenuPressed");
		assertEquals(View.VISIBLE, menu.getVisibility());
		// Opening the menu moves the switcher to child 1; closing it moves the switcher back to 0.
		assertEquals(1, switcher.getDisplayedChild());
		assertEquals("1.0", text(main, R.id.appVersion)); // the manifest's versionName
		// The purchase row stays hidden even with the menu open.
		// purchaseFromTheMenuSaysBillingIsNotConnected clicks it directly instead.
		assertEquals(View.GONE, main.findViewById(R.id.menuPurchase).getVisibility());

		tap(main, "onMenuBackPressed");
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(0, switcher.getDisplayedChild());

		tap(main, "onMenuPressed");
		// With the menu open, back closes only the menu and does not ask about closing the app.
		pressBack(main);
		assertEquals(View.GONE, menu.getVisibility());
		assertEquals(0, switcher.getDisplayedChild());
		assertNoDialog(MessageDlg.class);

		// A second back press, now with the menu already closed, asks whether to close the app.
		pressBack(main);
		assertEquals(main.getString(R.string.close_app_title), text(shown(MessageDlg.class), R.id.titleName));
	}

	@Test
	public void keepScreenOnTogglesTheFlagAndIsReadBackOnTheNextStart() {
		ActivityMain main = start();
		assertFalse(keepsScreenOn(main));

		tap(main, "onMenuPressed");
		tap(main, "onKeepScreenOnPressed");
		// One toggle changes all four together: the static flag, the icon's selected state, the
		// window flag and the saved preference.
		assertTrue(ActivityMain.keepScreenOn);
		assertTrue(main.findViewById(R.id.menuKeepScreenOnImage).isSelected());
		assertTrue(keepsScreenOn(main));
		assertTrue(prefs().getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, false));

		// Only the static is cleared, so the next start can turn it back on only by reading the
		// preference.
		ActivityMain.keepScreenOn = false;
		ActivityMain again = start();
		assertTrue(ActivityMain.keepScreenOn);
		assertTrue(keepsScreenOn(again));
		tap(again, "onMenuPressed");
		assertTrue(again.findViewById(R.id.menuKeepScreenOnImage).isSelected());

		// The second toggle turns everything off. Using true as the default in getBoolean makes
		// the check fail if the key were missing rather than false.
		tap(again, "onKeepScreenOnPressed");
		assertFalse(again.findViewById(R.id.menuKeepScreenOnImage).isSelected());
		assertFalse(keepsScreenOn(again));
		assertFalse(prefs().getBoolean(ActivityMain.KEY_KEEP_SCREEN_ON, true));
	}

	@Test
	public void languageDialogSavesTheLanguageAndRestartsTheApp() {
		ActivityMain main = start();
		tap(main, "onMenuPressed");
		tap(main, "onLanguagePressed");
		LanguageSelectDlg dlg = shown(LanguageSelectDlg.class);
		// Czech is selected on a fresh install.
		assertTrue(dlg.findViewById(R.id.radioCzech).isSelected());

		// Clicking the row, not the radio itself, selects its radio and deselects the others.
		dlg.findViewById(R.id.rowEnglish).performClick();
		assertTrue(dlg.findViewById(R.id.radioEnglish).isSelected());
		assertFalse(dlg.findViewById(R.id.radioCzech).isSelected());

		// OK restarts the app, which asks for an exit. withExitStopped records the requested
		// status instead of letting the JVM end.
		List<Integer> exits = withExitStopped(() -> dlg.findViewById(R.id.buttonOK).performClick());
		TestApp.flush();

		// Exactly one exit was requested, with status 0.
		assertEquals(List.of(0), exits);
		assertFalse(dlg.isShowing());
		assertEquals(LanguageHelper.ENGLISH, LanguageHelper.getLanguage());
		// The chosen language is stored under this key in the default preferences.
		assertEquals(LanguageHelper.ENGLISH, prefs().getInt("LanguageHelper.selectedLanguage", 0));
		assertEquals(main.getString(R.string.app_restart), TestApp.toastText());
		Intent restart = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityMain.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.hasCategory(Intent.CATEGORY_LAUNCHER));
		// Masking with clearTask checks that both flags are set while ignoring any other flags the
		// intent carries.
		int clearTask = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
		assertEquals(clearTask, restart.getFlags() & clearTask);
	}

	@Test
	public void testSetupSavesTheChoiceOnOkOnly() {
		// The stored choice is preset to 2 so the dialog has to read it back; it opens with the
		// bad-answered row selected.
		prefs().edit().putInt(cz.raltaria.profesak.json.Test.QUESTION_CHOOSE_KEY, 2).commit();
		ActivityMain main = start();

		TestSetupDlg dlg = openTestSetup(main);
		assertTrue(dlg.findViewById(R.id.radioBadAnswered).isSelected());
		dlg.findViewById(R.id.rowUnanswered).performClick();
		assertTrue(dlg.findViewById(R.id.radioUnanswered).isSelected());
		assertFalse(dlg.findViewById(R.id.radioBadAnswered).isSelected());
		dlg.findViewById(R.id.buttonOK).performClick();
		assertFalse(dlg.isShowing());
		// OK stores the unanswered choice, 1, both in the static and in the preferences.
		assertEquals(1, cz.raltaria.profesak.json.Test.questionChoose);
		assertEquals(1, prefs().getInt(cz.raltaria.profesak.json.Test.QUESTION_CHOOSE_KEY, -1));

		// Cancel and a tap on the title bar both close the dialog without saving. After picking
		// random, the stored choice is still 1.
		for (int closer : new int[] {R.id.buttonCancel, R.id.titleBar}) {
			dlg = openTestSetup(main);
			// The reopened dialog shows the value saved earlier, not the random pick that was
			// discarded.
			assertTrue(dlg.findViewById(R.id.radioUnanswered).isSelected());
			dlg.findViewById(R.id.rowRandomChoose).performClick();
			dlg.findViewById(closer).performClick();
			assertFalse(dlg.isShowing());
			assertEquals(1, cz.raltaria.profesak.json.Test.questionChoose);
			assertEquals(1, prefs().getInt(cz.raltaria.profesak.json.Test.QUESTION_CHOOSE_KEY, -1));
		}
	}

	@Test
	public void deleteStatisticsResetsTheInTestCountersOfEveryQuestion() {
		ActivityMain main = start();
		Database db = new Database();
		assertTrue(db.open(true, main));
		cz.raltaria.profesak.json.Test done = new cz.raltaria.profesak.json.Test();
		done.questionArr = new Question[3];
		for (int i = 0; i < 3; i++) {
			Question q = db.getQuestion(i + 1);
			// Question 1 gets inTestBad 0, but inTestNum 4 alone already makes its counters
			// nonzero, so all three rows count.
			q.inTestNum = 4;
			q.inTestBad = i;
			q.answerOrder = new int[] {0, 1, 2, 3, 4};
			done.questionArr[i] = q;
		}
		assertTrue(db.writeTestToDatabase(done));
		db.close();
		// The count is read from the file, so it does not depend on Database's own read path.
		assertEquals(3, questionsWithCounters());

		tap(main, "onMenuPressed");
		tap(main, "onDeleteStatisticsPressed");
		MessageDlg ask = shown(MessageDlg.class);
		assertEquals(main.getString(R.string.removeStatistics), text(ask, R.id.titleName));
		// Cancel leaves every counter as it was.
		ask.findViewById(R.id.buttonCancel).performClick();
		assertEquals(3, questionsWithCounters());

		// The menu is opened again before the row is used, because tap requires the view to be on
		// screen.
		tap(main, "onMenuPressed");
		tap(main, "onDeleteStatisticsPressed");
		shown(MessageDlg.class).findViewById(R.id.buttonOK).performClick();
		// OK zeroes both counters of every question, so no row matches the count query.
		assertEquals(0, questionsWithCounters());
	}

	@Test
	public void purchaseFromTheMenuSaysBillingIsNotConnected() {
		ActivityMain main = start();
		tap(main, "onMenuPressed");
		View purchaseRow = main.findViewById(R.id.menuPurchase);
		// Searching from the row itself returns the row, which shows its android:onClick is
		// onPurchasePressed even though tap cannot reach a hidden view.
		assertSame(purchaseRow, TestApp.withOnClick(purchaseRow, "onPurchasePressed"));
		purchaseRow.performClick(); // the row is hidden, but still wired
		TestApp.flush();

		assertEquals(main.getString(R.string.billingServiceDisconnected), TestApp.toastText());
		// No billing screen is started and no purchase is recorded.
		assertNull(shadowOf(main).getNextStartedActivity());
		assertFalse(LicenceInAppBilling.isAnyGroupPurchased());
	}

	@Test
	public void purchaseHandedBackByChooseActionAndRunTestSaysBillingIsNotConnected() {
		ActivityMain main = start();

		// ChooseActionActivity's purchase area
		tap(main, "onPressedGroupD");
		// Pressing a group starts ChooseActionActivity. The test builds that activity itself from
		// the started intent.
		Intent chooseIntent = shadowOf(main).getNextStartedActivity();
		ChooseActionActivity choose = Robolectric.buildActivity(ChooseActionActivity.class, chooseIntent).setup().get();
		tap(choose, "onPurchasePressed");
		assertTrue(choose.isFinishing());
		// The purchase area finishes the activity and returns the group code as its result. The
		// default of -9 makes a missing extra fail.
		assertEquals(Question.GROUP_D, shadowOf(choose).getResultIntent().getIntExtra(ActivityMain.KEY_GROUP_CODE, -9));
		// Counting toasts before the hand-back proves that main shows exactly one new toast when
		// it receives the result.
		int toasts = ShadowToast.shownToastCount();
		handBack(main, chooseIntent, choose);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.billingServiceDisconnected), TestApp.toastText());

		// ActivityRunTest's trial dialog, once no trial test is left
		Licence.setTestNumToTrialMax(main);
		tap(main, "onPressedGroupC");
		chooseIntent = shadowOf(main).getNextStartedActivity();
		choose = Robolectric.buildActivity(ChooseActionActivity.class, chooseIntent).setup().get();
		tap(choose, "onStartTestPressed");
		Intent runIntent = shadowOf(choose).getNextStartedActivity();
		ActivityRunTest run = Robolectric.buildActivity(ActivityRunTest.class, runIntent).setup().get();
		tap(run, "onStartTestPressed");
		MessageDlg trial = shown(MessageDlg.class);
		assertEquals(main.getString(R.string.trialDlg_Title), text(trial, R.id.titleName));
		// OK on the trial dialog finishes the run. Its result travels back through
		// ChooseActionActivity, which finishes in turn, and then on to main.
		trial.findViewById(R.id.buttonOK).performClick();
		assertTrue(run.isFinishing());
		handBack(choose, runIntent, run);
		assertTrue(choose.isFinishing());
		toasts = ShadowToast.shownToastCount();
		handBack(main, chooseIntent, choose);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(main.getString(R.string.billingServiceDisconnected), TestApp.toastText());
		assertFalse(LicenceInAppBilling.isAnyGroupPurchased());
	}

	@Test
	public void writeUsWebPagesTitleAndAutoskolaStartTheirIntents() {
		ActivityMain main = start();

		tap(main, "onMenuPressed");
		tap(main, "onWriteUsPressed");
		assertEmailChooser(main);

		tap(main, "onMenuPressed");
		tap(main, "onWebPagesPressed");
		assertView(Constants.CZECH_HOME_PAGE, shadowOf(main).getNextStartedActivity());
		// The title press opens the same home page as the menu row.
		tap(main, "onTitlePressed");
		assertView(Constants.CZECH_HOME_PAGE, shadowOf(main).getNextStartedActivity());

		tap(main, "onPressedAutoskola");
		MessageDlg ask = shown(MessageDlg.class);
		assertEquals(main.getString(R.string.groupName_Autoskola), text(ask, R.id.titleName));
		ask.findViewById(R.id.buttonOK).performClick();
		// By default the store link is started as it is.
		assertView("market://details?id=cz.raltaria.autoskola", shadowOf(main).getNextStartedActivity());

		// Without a store app the store's web page opens in the browser.
		String web = "https://play.google.com/store/apps/details?id=cz.raltaria.autoskola";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new android.content.pm.ActivityInfo();
		browser.activityInfo.packageName = "org.example.browser";
		browser.activityInfo.name = "Browser";
		// Registers a browser for the web address only. With checkActivities on, Robolectric
		// refuses an intent that nothing resolves, such as the store link, so the app falls back
		// to the web address.
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		shadowOf(main.getApplication()).checkActivities(true);
		tap(main, "onPressedAutoskola");
		shown(MessageDlg.class).findViewById(R.id.buttonOK).performClick();
		assertView(web, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aboutShowsTheVersionAndOkClosesIt() {
		ActivityMain main = start();
		tap(main, "onMenuPressed");
		tap(main, "onAboutPressed");
		// Choosing About hides the menu.
		assertEquals(View.GONE, main.findViewById(R.id.menuLayout).getVisibility());
		AboutDlg about = shown(AboutDlg.class);
		// The about text is the Version string, a space and the manifest's versionName.
		assertEquals(main.getString(R.string.Version) + " 1.0", text(about, R.id.appVersion));
		about.findViewById(R.id.buttonOK).performClick();
		assertFalse(about.isShowing());
	}

	@Test
	public void closeAppAsksFirstAndOkFinishes() {
		ActivityMain main = start();
		tap(main, "onMenuPressed");
		tap(main, "onCloseApplicationPressed");
		assertEquals(View.GONE, main.findViewById(R.id.menuLayout).getVisibility());
		MessageDlg ask = shown(MessageDlg.class);
		assertEquals(main.getString(R.string.close_app_text), text(ask, R.id.message));
		// Cancel closes the question and leaves the activity running.
		ask.findViewById(R.id.buttonCancel).performClick();
		assertFalse(ask.isShowing());
		assertFalse(main.isFinishing());

		// Back with the menu closed shows the close question again, and this time OK finishes the
		// activity.
		pressBack(main);
		ask = shown(MessageDlg.class);
		assertEquals(main.getString(R.string.close_app_title), text(ask, R.id.titleName));
		ask.findViewById(R.id.buttonOK).performClick();
		assertTrue(main.isFinishing());
	}

	@Test
	public void rateDialogAfterAPurchaseRequestsTheReviewAndIsNotShownOnceRated() {
		// The purchase was two days ago, so the first launch offers the rating and counts one
		// display.
		recordPurchaseMadeDaysAgo(2);
		ActivityMain main = start();
		assertTrue(LicenceInAppBilling.isAnyGroupPurchased());
		RateAppDlg rate = shown(RateAppDlg.class);
		assertEquals(1, prefs().getInt(DIALOG_DISPLAYED_NUM, 0));

		rate.findViewById(R.id.buttonRate).performClick();
		assertFalse(rate.isShowing());
		// Without a store app, the review flow logs the request and then that the store is
		// missing; both lines must appear.
		assertTrue(logged("PlayCore", "requestInAppReview (cz.raltaria.profesak)"));
		assertTrue(logged("PlayCore", "Play Store app is either not installed"));
		// Pressing Rate stores a nonzero rating time, which later starts read.
		assertTrue(prefs().getLong(RATED_TIME, 0) > 0);

		// Even with the display delay passed, a rated app is not asked again.
		prefs().edit().putLong("RateApplication.dialodDisplayedTimeC", System.currentTimeMillis() - 31 * DAY).commit();
		// A new start after rating shows no rating dialog.
		start();
		assertNoDialog(RateAppDlg.class);
	}

	@Test
	public void rateDialogEmailButtonOpensTheEmailChooserAndCountsAsRated() {
		recordPurchaseMadeDaysAgo(2);
		ActivityMain main = start();
		RateAppDlg rate = shown(RateAppDlg.class);
		// The email button both opens the chooser and records a rating time.
		rate.findViewById(R.id.buttonSendEmail).performClick();
		assertFalse(rate.isShowing());
		assertEmailChooser(main);
		assertTrue(prefs().getLong(RATED_TIME, 0) > 0);
	}

	// ---- helpers -------------------------------------------------------------------------------

	private static ActivityMain start() {
		// Without the reset, dialogs from earlier starts would still be found by shown.
		ShadowDialog.reset();
		return TestApp.startApp().get();
	}

	static SharedPreferences prefs() {
		// These are the same default preferences the app reads and writes.
		return PreferenceManager.getDefaultSharedPreferences(TestApp.context());
	}

	/** As the app keeps a purchase when billing is unavailable: group D bought, some days ago. */
	private static void recordPurchaseMadeDaysAgo(int days) {
		prefs().edit().putString(PURCHASED_GROUPS, "0;1;0")
				.putLong(FIRST_PURCHASE_TIME, System.currentTimeMillis() - days * DAY).commit();
	}

	/** Reloads LicenceInAppBilling's static purchase state from the (cleared) preferences. */
	static void forgetPurchases() {
		// A short-lived instance whose only use is to refresh the static purchase state: created,
		// loaded, then destroyed.
		LicenceInAppBilling billing = new LicenceInAppBilling();
		billing.onCreate(TestApp.context());
		billing.loadPurchasesFromPreferences();
		billing.onDestroy();
	}

	/** Clicks the shown view whose android:onClick names this method of the activity. */
	private static void tap(Activity activity, String method) {
		// Searches the activity's window only. Dialogs have windows of their own and are clicked
		// through their own views.
		View view = TestApp.withOnClick(activity.getWindow().getDecorView(), method);
		assertNotNull("no view calls " + method, view);
		// Fails when the view exists but is hidden, since a user could not tap it.
		assertTrue(method + " is not on screen", view.isShown());
		view.performClick();
		// Runs the work the click queued before the test checks its effects.
		TestApp.flush();
	}

	private static void pressBack(Activity activity) {
		// Sends a full press, down then up, as a real key does.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		TestApp.flush();
	}

	/** Returns what a finished activity set as its result to the activity that started it. */
	private static void handBack(Activity caller, Intent request, Activity finished) {
		// Delivers the finished activity's result code and intent to the caller as the answer to
		// the given request.
		shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		TestApp.flush();
	}

	/** The last shown dialog of this type; it must still be showing. */
	private static <T extends Dialog> T shown(Class<T> type) {
		Dialog found = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			if (type.isInstance(dialog)) found = dialog;
		assertNotNull("no " + type.getSimpleName() + " was shown", found);
		assertTrue(type.getSimpleName() + " is not showing", found.isShowing());
		return type.cast(found);
	}

	private static void assertNoDialog(Class<? extends Dialog> type) {
		// Only a dialog that is still showing fails the check; a dismissed one of the type is
		// ignored.
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(type.getSimpleName() + " is showing", type.isInstance(dialog) && dialog.isShowing());
	}

	private static TestSetupDlg openTestSetup(ActivityMain main) {
		tap(main, "onMenuPressed");
		tap(main, "onTestSetupPressed");
		return shown(TestSetupDlg.class);
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	/** OtherUtils.toast shows its text in the custom layout's toast_message. */
	private static boolean keepsScreenOn(Activity activity) {
		// True when the window's FLAG_KEEP_SCREEN_ON bit is set.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private static void assertView(String url, Intent started) {
		assertNotNull("nothing was started", started);
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(url, started.getDataString());
	}

	private static void assertEmailChooser(Activity activity) {
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertNotNull("no chooser was started", chooser);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser's title is the button_Send text, and it wraps a plain-text email intent.
		assertEquals(activity.getString(R.string.button_Send), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("text/plain", mail.getType());
		// Exactly one recipient, the email address of the current language.
		assertEquals(List.of(LanguageHelper.getEmail()), List.of(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals(activity.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	private static boolean logged(String tag, String part) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
			if (item.msg.contains(part)) return true;
		return false;
	}

	/** Questions whose in-test counters are not both 0, read straight from the app's database file. */
	private static long questionsWithCounters() {
		// The database file under files/Database, named for the current language.
		File file = new File(TestApp.context().getFilesDir(), "Database/" + LanguageHelper.getDatabaseName());
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			// Counts rows where either of the two counters is nonzero.
			return DatabaseUtils.queryNumEntries(db, "quest_tabname", "otazka_in_test_num <> 0 OR otazka_in_test_bad <> 0");
		}
	}

	/**
	 * Runs the action with System.exit / Runtime.exit refused, so ActivityMain.restartApp cannot end
	 * the test JVM; returns the exit statuses asked for. Java 17 still lets a test install a
	 * SecurityManager at run time (it prints a deprecation warning); the previous one is restored.
	 */
	@SuppressWarnings("removal")
	private static List<Integer> withExitStopped(Runnable action) {
		List<Integer> exits = new ArrayList<>();
		SecurityManager previous = System.getSecurityManager();
		// Both checkPermission overrides allow everything, so only exits are intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkPermission(Permission permission, Object context) {
			}

			@Override
			public void checkExit(int status) {
				exits.add(status);
				// Throwing stops the exit, and the status has already been kept for the caller.
				throw new SecurityException("exit(" + status + ") stopped by the test");
			}
		});
		try {
			action.run();
		} finally {
			// Restored in finally, so the test's manager is removed even if action fails.
			System.setSecurityManager(previous);
		}
		return exits;
	}
}
