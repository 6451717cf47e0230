/*
 * Checks RateApplication.test against the timestamps and counters it keeps in default preferences,
 * using keys shared with MainScreenTest plus one of its own. Times are set relative to now by
 * writing them into preferences, so no clock needs faking. One-minute margins around each limit
 * keep the checks clear of the time that passes while a test runs.
 */
package cz.raltaria.profesak;

import static cz.raltaria.profesak.MainScreenTest.DAY;
import static cz.raltaria.profesak.MainScreenTest.DIALOG_DISPLAYED_NUM;
import static cz.raltaria.profesak.MainScreenTest.FIRST_PURCHASE_TIME;
import static cz.raltaria.profesak.MainScreenTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.raltaria.profesak.api.RateApplication;

/**
 * When RateApplication.test lets the rate dialog open: a day after the first check following a
 * purchase, at most twice, 30 days apart, never once rated.
 */
@RunWith(RobolectricTestRunner.class)
public class RateApplicationRulesTest {

	/**
	 * Must match the key the app writes exactly, spelling included.
	 */
	private static final String DIALOG_DISPLAYED_TIME = "RateApplication.dialodDisplayedTimeC";
	private final Context context = TestApp.context();

	/**
	 * Stores the first-check time as now minus millis, so firstCheckedAgo(DAY + 60_000) is just
	 * over a day ago.
	 */
	private static void firstCheckedAgo(long millis) {
		prefs().edit().putLong(FIRST_PURCHASE_TIME, System.currentTimeMillis() - millis).commit();
	}

	private static void lastShownAgo(long millis) {
		prefs().edit().putLong(DIALOG_DISPLAYED_TIME, System.currentTimeMillis() - millis).commit();
	}

	@Test
	public void theFirstCheckOnlyRecordsItsTimeAndTheDialogWaitsADay() {
		long before = System.currentTimeMillis();
		// On empty preferences the first call only records the time and returns false; the second
		// call must leave that time unchanged.
		assertFalse(RateApplication.test(context));
		long recorded = prefs().getLong(FIRST_PURCHASE_TIME, 0);
		assertTrue(recorded >= before && recorded <= System.currentTimeMillis());
		assertFalse(RateApplication.test(context));
		assertEquals(recorded, prefs().getLong(FIRST_PURCHASE_TIME, 0));

		// One minute short of a day still refuses; one minute past a day allows the dialog.
		firstCheckedAgo(DAY - 60_000);
		assertFalse(RateApplication.test(context));
		firstCheckedAgo(DAY + 60_000);
		assertTrue(RateApplication.test(context));
	}

	@Test
	public void theDialogComesBackAfter30DaysAndAtMostTwice() {
		firstCheckedAgo(2 * DAY);
		// setDialogDisplayed raises the count to 1 and stamps the time, so the dialog is refused
		// right away and after 29 days, and allowed after 31.
		RateApplication.setDialogDisplayed(context);
		assertEquals(1, prefs().getInt(DIALOG_DISPLAYED_NUM, 0));
		assertFalse(RateApplication.test(context));
		lastShownAgo(29 * DAY);
		assertFalse(RateApplication.test(context));
		lastShownAgo(31 * DAY);
		assertTrue(RateApplication.test(context));

		// After the second display the count is 2, and even a year later the dialog stays refused.
		RateApplication.setDialogDisplayed(context);
		assertEquals(2, prefs().getInt(DIALOG_DISPLAYED_NUM, 0));
		lastShownAgo(365 * DAY);
		assertFalse(RateApplication.test(context));
	}

	@Test
	public void aRatedAppOrOneMarkedAsAskedIsNeverAskedAgain() {
		firstCheckedAgo(2 * DAY);
		assertTrue(RateApplication.test(context));
		// Once marked as rated, the check refuses even though it allowed the dialog a moment
		// before.
		RateApplication.applicationRated(context);
		assertFalse(RateApplication.test(context));

		// Clearing everything and setting only this flag shows that it alone blocks the dialog,
		// even with the first check two days back.
		prefs().edit().clear().putBoolean("RateApplication.dialodDisplayed2", true).commit();
		firstCheckedAgo(2 * DAY);
		assertFalse(RateApplication.test(context));
	}
}
