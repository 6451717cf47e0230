/*
 * Checks the app's trial activation and test upload against a real server process. Before each
 * test a fresh server is started and the device gets a random ANDROID_ID. The app side is checked
 * through licence state, remaining tests, send buttons, toasts, dialogs and the unsent count in
 * the database. The server side is checked through its data files and logged requests.
 * startWithTests seeds results, openResults and send walk the user's path, and uploaded counts
 * this device's rows by the licence hash. tearDown closes the server, and some tests close it
 * early to reach the no-connection path.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.UUID;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.activities.ActivityResultsList;
import cz.raltaria.profesak.activities.ActivityViewTestResult;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.dlgs.FailedLoginDlg;
import cz.raltaria.profesak.dlgs.SendTestsDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.utils.OtherUtils;

/**
 * The parts that talk to the quiz site: trial activation, sending results, a new password.
 */
@RunWith(RobolectricTestRunner.class)
public class QuizSiteTest {

	/**
	 * The account the server accepts: sendFromTheResultScreenUploadsEveryUnsentTest logs in with
	 * it and expects both tests stored, while refusedLoginGetsANewPasswordMailed pairs the address
	 * with another password to be refused.
	 */
	private static final String EMAIL = "ridic@example.com";
	private static final String PASSWORD = "ridic123";

	private QuizSite site;

	@Before
	public void setUp() throws Exception {
		TestApp.pauseAsyncTasks();
		// a device of its own: apps of other test runs that reach the stand-in have another hash
		Settings.Secure.putString(TestApp.context().getContentResolver(), Settings.Secure.ANDROID_ID, UUID.randomUUID().toString());
		site = new QuizSite();
	}

	@After
	public void tearDown() {
		site.close();
	}

	@Test
	public void firstStartActivatesTheTrialOncePerDevice() throws Exception {
		// NOT_ACTIVATED makes the start contact the site. Afterwards the state is TRIAL with the
		// full test limit, and trial_hashes.txt holds a tab-separated line of hash, brand, version
		// code and language cs.
		Licence.saveState(TestApp.context(), Licence.NOT_ACTIVATED);
		ActivityMain main = TestApp.startApp().get();
		assertEquals(Licence.TRIAL, Licence.loadState(main));
		assertEquals(LanguageHelper.getTestNumLimit(), Licence.getRemainingTestNum(main, 0));
		assertTrue(site.read("trial_hashes.txt").contains(Licence.getMD5() + "\t" + Constants.BRAND + "\t"
				+ OtherUtils.getVersionCode(main) + "\tcs\t"));

		// reinstall clears preferences but keeps the device id, so the hash is one the site
		// already knows: the app still reaches TRIAL, but with 0 tests left.
		reinstall();
		assertEquals(Licence.TRIAL, Licence.loadState(main));
		assertEquals(0, Licence.getRemainingTestNum(main, 0));

		// With the site down activation cannot happen, so the state stays NOT_ACTIVATED while the
		// full limit is reported.
		site.close();
		reinstall();
		assertEquals(Licence.NOT_ACTIVATED, Licence.loadState(main));
		assertEquals(LanguageHelper.getTestNumLimit(), Licence.getRemainingTestNum(main, 0));
	}

	@Test
	public void sendAllUploadsEveryUnsentTest() throws Exception {
		// an e-mail with a plus sign reaches the site as typed, in the login and in the tests
		Files.write(new File(site.dataDir, "accounts.txt").toPath(), "jan+ridic@example.com heslo1\n".getBytes("UTF-8"),
				StandardOpenOption.APPEND);
		// Three tests with the middle one already sent, so the button shows and exactly 2 reach
		// the site; afterwards the button hides and all three rows show their sent mark.
		ActivityResultsList list = openResults(startWithTests(0, 1, 0));
		View sendButton = list.findViewById(R.id.sendButton);
		assertEquals(View.VISIBLE, sendButton.getVisibility());
		sendButton.performClick();
		send("jan+ridic@example.com", "heslo1");

		assertEquals(2, uploaded());
		assertTrue(site.read("tests.txt").contains("\tjan+ridic@example.com\t"));
		assertEquals(View.INVISIBLE, sendButton.getVisibility());
		assertEquals(0, unsent());
		ListView rows = list.findViewById(R.id.list);
		// Counts laid-out child views rather than the adapter, because the sent mark is checked on
		// the rows actually on screen.
		assertEquals(3, rows.getChildCount());
		for (int i = 0; i < rows.getChildCount(); i++)
			assertEquals(View.VISIBLE, rows.getChildAt(i).findViewById(R.id.sended).getVisibility());
	}

	@Test
	public void sendFromTheResultScreenUploadsEveryUnsentTest() throws Exception {
		ActivityResultsList list = openResults(startWithTests(0, 0));
		((ListView) list.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.frame).performClick();
		TestApp.flush();
		Intent open = shadowOf(list).getNextStartedActivity();
		ActivityViewTestResult result = Robolectric.buildActivity(ActivityViewTestResult.class, open).setup().get();
		View sendButton = result.findViewById(R.id.sendButtonToServer);
		assertEquals(View.VISIBLE, sendButton.getVisibility());
		sendButton.performClick();
		send(EMAIL, PASSWORD);

		assertEquals(2, uploaded());
		assertEquals(0, unsent());
		assertEquals(View.INVISIBLE, sendButton.getVisibility());
		// The result screen reports RESULT_OK, yet the list's own button stays visible until that
		// result is delivered back through receiveResult, which then hides it.
		assertEquals(Activity.RESULT_OK, shadowOf(result).getResultCode());
		assertEquals(View.VISIBLE, list.findViewById(R.id.sendButton).getVisibility());
		shadowOf(list).receiveResult(open, Activity.RESULT_OK, shadowOf(result).getResultIntent());
		assertEquals(View.INVISIBLE, list.findViewById(R.id.sendButton).getVisibility());
	}

	@Test
	public void refusedLoginGetsANewPasswordMailed() throws Exception {
		ActivityResultsList list = openResults(startWithTests(0));
		View sendButton = list.findViewById(R.id.sendButton);
		sendButton.performClick();
		send("nikdo@example.com", PASSWORD);
		// An unknown address gets the failed-login dialog; asking for a new password there yields
		// the server-error toast and no mail in outbox.txt.
		ShadowDialog.getLatestDialog().findViewById(R.id.sendPassword).performClick();
		TestApp.flush();
		assertEquals(list.getString(R.string.FailedLoginDlg_ServerError), TestApp.toastText());
		assertEquals("", site.read("outbox.txt"));

		sendButton.performClick();
		send(EMAIL, "wrong");
		// A known address with a wrong password must show FailedLoginDlg naming the address;
		// asking for a password now writes a mail to outbox.txt, and nothing is uploaded.
		Dialog failed = ShadowDialog.getLatestDialog();
		assertTrue(failed instanceof FailedLoginDlg && failed.isShowing());
		assertTrue(((TextView) failed.findViewById(R.id.message)).getText().toString().contains(EMAIL));
		failed.findViewById(R.id.sendPassword).performClick();
		TestApp.flush();
		String mail = site.read("outbox.txt");
		assertTrue(mail.contains("To: " + EMAIL + "\n"));
		assertEquals(list.getString(R.string.FailedLoginDlg_PasswordSent), TestApp.toastText());
		assertEquals(0, uploaded());

		sendButton.performClick();
		// The regex keeps the word between the last ": " and the closing "\n----\n" of the mail,
		// so a mail ending in ": abc123\n----\n" gives abc123; logging in with that uploads the
		// single test.
		send(EMAIL, mail.replaceAll("(?s).*: (\\w+)\n----\n$", "$1"));
		assertEquals(1, uploaded());
	}

	@Test
	public void sendErrorsAreShownAndTheTestsStayUnsent() throws Exception {
		ActivityMain main = startWithTests(0, 0);
		// one of them of a group the site does not know: it refuses the whole upload
		File file = new File(main.getFilesDir(), "Database/database_cs");
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			ContentValues group = new ContentValues();
			group.put("test_group_code", Question.GROUP_NUM);
			// Exactly one row, test _id 1, must be changed, leaving the other test in group C.
			assertEquals(1, db.update("test_tabname", group, "_id = ?", new String[] { "1" }));
		}
		ActivityResultsList list = openResults(main);
		View sendButton = list.findViewById(R.id.sendButton);
		sendButton.performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// This address is refused in the app itself: the same dialog stays showing with its email
		// field activated, and the request log must hold no login or upload.
		send("ridic@example", PASSWORD);
		assertSame(dialog, ShadowDialog.getLatestDialog());
		assertTrue(dialog.isShowing() && dialog.findViewById(R.id.email).isActivated());
		for (String request : site.requests)
			assertFalse(request, request.contains("_ext_login") || request.contains("_ext_upload"));

		((EditText) dialog.findViewById(R.id.email)).setText(EMAIL);
		// With a valid address the upload is refused because of the changed group: server-error
		// toast, button still visible, nothing stored.
		dialog.findViewById(R.id.buttonSend).performClick();
		TestApp.flush();
		assertEquals(list.getString(R.string.error_ServerError), TestApp.toastText());
		assertEquals(View.VISIBLE, sendButton.getVisibility());
		assertEquals(0, uploaded());

		// With the server closed the send fails with the internet-error toast, and both tests stay
		// unsent in the database.
		site.close();
		sendButton.performClick();
		send(EMAIL, PASSWORD);
		assertEquals(list.getString(R.string.error_InternetError), TestApp.toastText());
		assertEquals(View.VISIBLE, sendButton.getVisibility());
		assertEquals(2, unsent());
	}

	/** Starts the app again as a fresh install on this device: no preferences, the same hash. */
	private static void reinstall() {
		// Clearing preferences does not touch the ANDROID_ID set in setUp, so the licence hash
		// stays the one the site has seen.
		PreferenceManager.getDefaultSharedPreferences(TestApp.context()).edit().clear().commit();
		Licence.saveState(TestApp.context(), Licence.NOT_ACTIVATED);
		TestApp.startApp();
	}

	/** Starts the app with its trial done and saves tests, one per value: 0 unsent, 1 sent. */
	private static ActivityMain startWithTests(int... sent) {
		// TRIAL is saved before the start so it does not begin in the NOT_ACTIVATED state that
		// contacts the site.
		Licence.saveState(TestApp.context(), Licence.TRIAL);
		ActivityMain main = TestApp.startApp().get();
		Database db = new Database();
		assertTrue(db.open(false, main));
		// Ten questions by id: the first is answered correctly, the second gets answer 1 and the
		// rest keep their loaded answers.
		Cursor cursor = db.getQuestionCursorFromIdArray("1,2,3,4,5,6,7,8,9,10");
		ArrayList<Question> questions = db.getArrayListOfQuestions(cursor);
		cursor.close();
		questions.get(0).setCorrectAnswer();
		questions.get(1).userAnswer = 1;
		for (int i = 0; i < sent.length; i++) {
			cz.raltaria.profesak.json.Test test = new cz.raltaria.profesak.json.Test();
			test.groupCode = Question.GROUP_C;
			// Each test starts one hour after the previous: with three values, the last is two
			// hours after the first.
			test.startTime = 1700000000000L + i * 3600000L;
			test.duration = 600000;
			test.questionArr = questions.toArray(new Question[0]);
			test.calculateResults();
			test.sendedToServer = sent[i];
			assertTrue(db.writeTestToDatabase(test));
		}
		db.close();
		return main;
	}

	/** Opens the results list as the main screen's Results button does. */
	private static ActivityResultsList openResults(ActivityMain main) {
		// Finds the view whose onClick names onResultsPressed anywhere in the window and clicks
		// it, as a user would.
		TestApp.withOnClick(main.getWindow().getDecorView(), "onResultsPressed").performClick();
		ActivityController<ActivityResultsList> list = Robolectric.buildActivity(ActivityResultsList.class,
				shadowOf(main).getNextStartedActivity()).setup();
		TestApp.flush();
		return list.get();
	}

	/** Fills the send dialog that is showing and presses its Send button. */
	private static void send(String email, String password) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Fails here if the send dialog did not open, rather than later on a missing view.
		assertTrue(dialog instanceof SendTestsDlg && dialog.isShowing());
		((EditText) dialog.findViewById(R.id.email)).setText(email);
		((EditText) dialog.findViewById(R.id.password)).setText(password);
		dialog.findViewById(R.id.buttonSend).performClick();
		// flush runs the login and upload that the button started.
		TestApp.flush();
	}


	/** Tests of this device the stand-in stored. */
	private int uploaded() throws Exception {
		int count = 0;
		// A missing tests.txt reads as an empty string, whose one empty line never matches, giving
		// 0; the tab-bounded hash skips other devices' rows.
		for (String line : site.read("tests.txt").split("\n"))
			if (line.contains("\t" + Licence.getMD5() + "\t")) count++;
		return count;
	}

	private static int unsent() {
		Database db = new Database();
		assertTrue(db.open(false, TestApp.context()));
		// Read from the app's own database, independent of what the server stored.
		int count = db.getUnsentTestNum();
		db.close();
		return count;
	}
}
