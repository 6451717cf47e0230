/*
 * Exercises Licence's trial counter and states, and LicenceInAppBilling's stored purchases,
 * through static calls on the test context. recordPurchases writes the purchase preferences and
 * runs a billing onCreate and onDestroy so the static state is reloaded from them. tearDown clears
 * the preferences, purchases and state after every test, so each test starts as a fresh install.
 */
package cz.raltaria.profesak;

import static cz.raltaria.profesak.MainScreenTest.PURCHASED_GROUPS;
import static cz.raltaria.profesak.MainScreenTest.forgetPurchases;
import static cz.raltaria.profesak.MainScreenTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.api.LicenceInAppBilling;
import cz.raltaria.profesak.json.Question;

/**
 * Licence's trial test count and states, and the purchases that LicenceInAppBilling keeps in the
 * preferences (what the app goes by when billing is unavailable), with the purchase ids it builds.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenceRulesTest {

	private final Context context = TestApp.context();

	/** Licence and LicenceInAppBilling keep state in static fields: leave a fresh install behind. */
	@After
	public void tearDown() {
		prefs().edit().clear().commit();
		forgetPurchases();
		Licence.saveState(context, Licence.NOT_ACTIVATED);
	}

	private static void recordPurchases(String groups, boolean all) {
		// The group string holds one flag per group separated by ';', and the whole-app purchase
		// is a separate boolean.
		prefs().edit().putString(PURCHASED_GROUPS, groups).putBoolean("LicenceInAppBilling.purchasedItems.allcs", all).commit();
		LicenceInAppBilling billing = new LicenceInAppBilling();
		billing.onCreate(TestApp.context());
		billing.onDestroy();
	}

	@Test
	public void theTrialAllowsThreeTestsCountedDownToZeroAndNeverBelow() {
		assertEquals(3, Licence.getRemainingTestNum(context, Question.GROUP_C));
		Licence.incrementTestNum(context);
		Licence.incrementTestNum(context);
		assertEquals(2, Licence.loadTestNum(context));
		// Remaining tests are the trial's 3 minus the 2 counted.
		assertEquals(1, Licence.getRemainingTestNum(context, Question.GROUP_C));

		Licence.setTestNumToTrialMax(context);
		assertEquals(0, Licence.getRemainingTestNum(context, Question.GROUP_D));
		Licence.incrementTestNum(context);
		Licence.incrementTestNum(context);
		assertEquals(0, Licence.getRemainingTestNum(context, Question.GROUP_D));
		Licence.setTestNumToTrialMax(context);
		// After the maximum is set, two more increments push the stored count to 5, while the
		// remaining count stays at 0.
		assertEquals(5, Licence.loadTestNum(context)); // never lowered
	}

	@Test
	public void aPurchasedGroupOrTheWholeAppHasUnlimitedTests() {
		Licence.setTestNumToTrialMax(context);
		recordPurchases("0;1;0", false);
		assertTrue(LicenceInAppBilling.isAnyGroupPurchased());
		assertTrue(Licence.isFullVersion(Question.GROUP_D));
		// A purchased group reports Integer.MAX_VALUE remaining tests, while the unpurchased
		// groups keep the trial's 0.
		assertEquals(Integer.MAX_VALUE, Licence.getRemainingTestNum(context, Question.GROUP_D));
		assertFalse(Licence.isFullVersion(Question.GROUP_C));
		assertFalse(Licence.isFullVersion(Question.GROUP_CD));
		assertEquals(0, Licence.getRemainingTestNum(context, Question.GROUP_C));
		assertFalse(LicenceInAppBilling.isPurchased(7));

		recordPurchases("0;0;0", true);
		// The loop starts at -1 so that value is covered along with every group index.
		for (int group = -1; group < Question.GROUP_NUM; group++)
			assertEquals(Integer.MAX_VALUE, Licence.getRemainingTestNum(context, group));

		// An empty group string with no whole-app flag leaves nothing purchased, so the trial
		// limit applies again.
		recordPurchases("", false);
		assertFalse(LicenceInAppBilling.isAnyGroupPurchased());
		assertEquals(0, Licence.getRemainingTestNum(context, Question.GROUP_D));
	}

	@Test
	public void everyGroupBuysTheSameWholeAppPurchaseId() {
		for (int group = -1; group < Question.GROUP_NUM; group++)
			assertEquals("cz.raltaria.profesak.cs.vse", LicenceInAppBilling.getPremiumGooglePlayId("cs", group));
		// Group 9 is outside the known groups and produces "?" in place of the suffix.
		assertEquals("cz.raltaria.profesak.cs.?", LicenceInAppBilling.getPremiumGooglePlayId("cs", 9));
	}

	@Test
	public void theStateIsStoredAndFullStaysFullForTheProcess() {
		assertEquals(Licence.NOT_ACTIVATED, Licence.loadState(context));
		Licence.saveState(context, Licence.TRIAL);
		assertEquals(Licence.TRIAL, Licence.loadState(context));
		assertEquals(Licence.TRIAL, prefs().getInt(Licence.KEY_STATE, -1));

		Licence.saveState(context, Licence.FULL);
		prefs().edit().putInt(Licence.KEY_STATE, Licence.TRIAL).commit();
		// Once FULL is saved, later preference writes do not lower loadState for the rest of the
		// process; tearDown resets the state to NOT_ACTIVATED.
		assertEquals(Licence.FULL, Licence.loadState(context));
	}
}
