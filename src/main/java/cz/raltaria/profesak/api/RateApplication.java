/*
 * Decides when to offer an in-app review prompt, keeping timestamps and a display counter in
 * default SharedPreferences. test is the gate. Its first call only records a start time. After
 * that it refuses while the displayed flag is set or a rating is recorded, and until more than one
 * day has passed. Otherwise it allows at most two displays, each more than 30 days after the
 * previous one. The counter only moves through setDialogDisplayed and the rating only through
 * applicationRated. rateApplication starts the in-app review flow; rateApplication16 opens the
 * store listing instead.
 */
package cz.raltaria.profesak.api;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Calendar;
import java.util.TimeZone;

public class RateApplication {

    /**
     * A stored time greater than 0 means a rating has been recorded.
     */
    private static final String RATED_TIME = "RateApplication.ratePressedTimeC";

    /**
     * Holds the time of the first call to test; absent (0) means test has not run yet.
     */
    private static final String FIRST_PUTCHASE_TIME_KEY = "RateApplication.firstPurchaseTime2";
    private static final String DIALOG_DISPLAYED = "RateApplication.dialodDisplayed2";
    private static final String DIALOG_DISPLAYED_NUM = "RateApplication.dialodDisplayedNumC";
    private static final String DIALOG_DISPLAYED_TIME = "RateApplication.dialodDisplayedTimeC";
    /**
     * 1*24*60*60*1000 = 86,400,000 ms. For 30 days, 30*24*60*60 = 2,592,000 still fits in int, and
     * the long 1000L then gives 2,592,000,000, which would overflow int (max 2,147,483,647).
     */
    private static final long DELAY_AFTER_PURCHASE = 1 * 24 * 60 * 60 * 1000L; // 1 den
    private static final long DELAY_AFTER_DLG_SHOW = 30  * 24 * 60 * 60 * 1000L; // 30 dni
    /**
     * Displays with counts 0 and 1 pass; from 2 on, testDisplayedDelay always refuses.
     */
    private static final int MAX_DISPLAYED_NUM = 2;


    /**
     * Zjisti jestli by se mel zobrazit dialog
     * 0. pokud jeste neni ulozen prvni cas, ulozi ho a dialog nezobrazi
     * 1. dialog se nezobrazi, pokud uz byl oznacen jako zobrazeny nebo aplikace byla hodnocena
     * 2. od prvniho casu musi ubehnout DELAY_AFTER_PURCHASE
     * 3. dialog smi byt zobrazen nejvyse MAX_DISPLAYED_NUM krat a po DELAY_AFTER_DLG_SHOW od posledniho zobrazeni
     *
     * @param context
     */
    public static boolean test(final Context context) {

        boolean result = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long firstPurchaseTime = prefs.getLong(FIRST_PUTCHASE_TIME_KEY, 0);
        Log.d("AAA", "test.purchasedTime, " + firstPurchaseTime);

        // The first run only records now and returns false, so the earliest true comes from a call
        // more than one day later.
        if (firstPurchaseTime == 0) {
            setPurchaseTime(prefs);
            result = false;
        } else if (prefs.getBoolean(DIALOG_DISPLAYED, false)) {
            result = false;

            // aplikace uz byla hodnocena nebo od prvniho casu neubehlo dost casu
        } else if (wasRated(context) || !testPurchasedDelay(prefs, firstPurchaseTime)) {
            result = false;

        } else {
            // With no display recorded, the last time is 0, so the difference equals now, far
            // above 30 days, and the first display passes.
            result = testDisplayedDelay(prefs);
        }
        return result;
    }

    private static void setPurchaseTime(final SharedPreferences prefs) {
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(FIRST_PUTCHASE_TIME_KEY, getNow());
        // commit writes synchronously, so the next test already sees the stored time.
        edit.commit();

        Log.d("AAA", "setPurchaseTime, " + getNow());
    }

    private static long getNow() {
        // A GMT calendar's millis are plain epoch time, so every stored timestamp and comparison
        // uses the same base.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        return cal.getTimeInMillis();
    }

    /**
     * Testuje, jestli od zakoupeni ubehlo dost casu
     *
     * @param prefs
     * @param firstPutchaseTime
     */
    private static boolean testPurchasedDelay(final SharedPreferences prefs, long firstPutchaseTime) {
        long diff = getNow() - firstPutchaseTime;
        // Strictly greater: exactly one day after the start still returns false.
        return diff > DELAY_AFTER_PURCHASE;
    }

    /**
     * Testuje, jestli dialog nebyl zobrazen prilis casto a jestli od posledniho zobrazeni ubehlo dost casu
     *
     * @param prefs
     */
    private static boolean testDisplayedDelay(final SharedPreferences prefs) {

        final int numNow = prefs.getInt(DIALOG_DISPLAYED_NUM, 0);
        if (numNow >= MAX_DISPLAYED_NUM) {
            return false;
        }
        long lastDisplayedTime = prefs.getLong(DIALOG_DISPLAYED_TIME, 0);
        long displayedDiff = getNow() - lastDisplayedTime;
        Log.d("AAA", "displayedDiff = " + displayedDiff);

        return displayedDiff > DELAY_AFTER_DLG_SHOW;
    }

    /**
     * Records the display time and increments the counter, e.g. from 1 to 2, after which test
     * never returns true again.
     */
    public static void setDialogDisplayed(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(DIALOG_DISPLAYED_TIME, getNow());
        final int numNow = prefs.getInt(DIALOG_DISPLAYED_NUM, 0);
        Log.d("AAA", "displayedNum = " + numNow);
        edit.putInt(DIALOG_DISPLAYED_NUM, numNow + 1);
        edit.commit();
    }

    /**
     * Produces "<url>?id=<package name>". Any exception yields null instead of an intent.
     */
    private static Intent rateIntentForUrl(final String url, final Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, context.getPackageName())));
            int flags =
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET;
            intent.addFlags(flags);
            return intent;
        } catch (Exception ex) {
            return null;
        }
    }


    public static void rateApplication(final Activity activity, final Context context) {
        rateApplication21(activity, context);
    }

    /**
     * Tries the market: scheme first and falls back to the https store page when no activity
     * handles it.
     */
    public static void rateApplication16(final Context context) {
        try {
            context.startActivity(rateIntentForUrl("market://details", context));
        } catch (ActivityNotFoundException ex) {
            context.startActivity(rateIntentForUrl("https://play.google.com/store/apps/details", context));
        }
    }

    /**
     * A failed review request is ignored. The flow's completion does not say whether a rating was
     * given, so nothing is recorded here.
     */
    public static void rateApplication21(final Activity activity, final Context context) {
        final ReviewManager manager = ReviewManagerFactory.create(context);

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(@NonNull Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();


                    Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            // vysledek hodnoceni se nezpracovava
                        }
                    });

                }
            }
        });
    }

    /**
     * Stores the current time, after which wasRated stays true and test keeps returning false.
     */
    public static void applicationRated(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong(RATED_TIME, getNow());
        edit.commit();
    }

    private static boolean wasRated(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long time = prefs.getLong(RATED_TIME, 0);
        return time > 0;
    }
}
