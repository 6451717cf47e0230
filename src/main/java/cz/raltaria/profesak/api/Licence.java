/*
 * Tracks the licence state and the trial test counter in the default SharedPreferences, computes a
 * device fingerprint hash, and forwards purchase work to LicenceInAppBilling. The instance method
 * onCreate must run before the billing-forwarding methods: it stores the context, loads state,
 * computes the fingerprint and starts billing, and onDestroy releases billing. state and devideMD5
 * are static, so every instance and static caller share them. Full-version checks come from
 * LicenceInAppBilling.isPurchased and decide whether the trial test count applies.
 */
package cz.raltaria.profesak.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.preference.PreferenceManager;

import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;

public class Licence {

    public static final int NOT_ACTIVATED = 0;
    public static final int TRIAL = 1;
    public static final int FULL = 2;

    public static final String KEY_STATE = "Licence.state2";
    public  static final String KEY_TRIAL_START_DATE = "Licence.trailStartDate";
    public static final String KEY_TEST_NUM = "Licence.testNum2";

    private static String devideMD5 = "";
    /**
     * This is shared static state: saveState sets it, and once it is FULL, loadState stops reading
     * preferences.
     */
    private static int state;
    private static int currentYear = 3000;

    private Context context = null;
    private LicenceInAppBilling inAppBilling = null;

    public Licence(){

        Calendar c = Calendar.getInstance();
        currentYear = c.get(Calendar.YEAR);

        inAppBilling = new LicenceInAppBilling();
    }

    public void onCreate(Context context){
        this.context = context;
        state = loadState(this.context);
        fillMD5(this.context);
        inAppBilling.onCreate(this.context);
    }

    public void onDestroy(){
        inAppBilling.onDestroy();
    }

    public void initiateInAppBilling(LicenceInAppBilling.OnCheckingPurchaseListener listener){
        inAppBilling.initiateInAppBilling(listener);
    }

    public boolean isConnected() {
        return inAppBilling.isConnected();
    }


    /**
     * Produces 32 lowercase hex characters, two per byte; the & 0xFF makes a byte of -1 print as
     * "ff" rather than sign-extended. Returns an empty string if MD5 is unavailable. getBytes uses
     * the platform default charset.
     */
    private static final String MD5(String s) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }

        digest.update(s.getBytes());
        byte[] messageDigest = digest.digest();
        StringBuffer hexString = new StringBuffer();
        for (byte aMessageDigest : messageDigest) {
            hexString.append(String.format("%02x",aMessageDigest & 0xFF));
        }
        return hexString.toString();
    }


    /**
     * Reads the hardware serial through reflection on SystemProperties and reads ANDROID_ID.
     * Either value becomes "" when it is null or the lookup throws. The serial gets a fixed suffix
     * before hashing, and the two 32-character hashes are joined into a 64-character string.
     */
    private static void fillMD5(Context context) {

        String serial = "";
        String id = "";

        // get device serial from android hardware property
        try {
            String serialnoClass = "android.os.SystemProperties";
            @SuppressLint("PrivateApi") Class<?> sysClass = Class.forName(serialnoClass);
            @SuppressLint("DiscouragedPrivateApi") Method method = sysClass.getMethod("get", String.class);
            serial = (String) method.invoke(sysClass, "ro.serialno");
            if(serial == null){
                serial = "";
            }
        } catch (Exception e) { }


        // get secure device id
        try {
            id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if(id == null){
                id = "";
            }
        } catch (Exception e) { }

        devideMD5 = MD5(serial + "aa") + MD5(id);
    }

    public static String getMD5() {
        return devideMD5;
    }

    @SuppressWarnings("unused")
    public static int getState() {
        return state;
    }

    /**
     * True if the purchase check passes either with -1 or with the given value.
     */
    public static boolean isFullVersion(int dateWhenItIsPossibleReducePrice) {
        if(LicenceInAppBilling.isPurchased( -1)){
            return true;
        }
        else{
            return LicenceInAppBilling.isPurchased(dateWhenItIsPossibleReducePrice);
        }
    }

    /**
     * This is a read-then-write with no locking, so two calls at the same moment can count as one.
     */
    public static void incrementTestNum(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_TEST_NUM, loadTestNum(context) + 1);
        editor.commit();
    }

    /**
     * Raises the counter to the limit only when it is below it. For example, 1 becomes 3 with a
     * limit of 3, while 5 stays 5.
     */
    public static void setTestNumToTrialMax(Context context) {
        if (loadTestNum(context) < LanguageHelper.getTestNumLimit()) {
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(KEY_TEST_NUM, LanguageHelper.getTestNumLimit());
            editor.commit();
        }
    }

    public static int loadTestNum(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(KEY_TEST_NUM, 0);
    }

    /**
     * A full version returns Integer.MAX_VALUE. Otherwise it returns the limit minus the used
     * count, never less than 0: with a limit of 3, 1 used gives 2 and 5 used gives 0 instead of
     * -2.
     */
    public static int getRemainingTestNum(Context context, int dateWhenItIsPossibleReducePrice) {

        if (isFullVersion(dateWhenItIsPossibleReducePrice)) {
            return Integer.MAX_VALUE;
        }
        if (!LanguageHelper.isUsedTestNumLimit()) {
            return Integer.MAX_VALUE;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int usedTestNum = preferences.getInt(KEY_TEST_NUM, 0);
        int remainingTestNum = LanguageHelper.getTestNumLimit() - usedTestNum;
        if (remainingTestNum >= 0) {
            return remainingTestNum;
        }
        return 0;
    }

    /**
     * Once the static state is FULL, the stored value is ignored, so a lower stored value cannot
     * downgrade it within the process.
     */
    public static int loadState(Context context) {
        if(state == FULL){
            return FULL;
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(KEY_STATE, NOT_ACTIVATED);
    }

    /**
     * The static field is updated before commit, so getState shows the new value even if the write
     * fails.
     */
    public static void saveState(Context context, int state){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(KEY_STATE, state);
        Licence.state = state;
        editor.commit();
    }

    /**
     * Fire-and-forget: both listener callbacks are empty, so the caller never learns the outcome.
     */
    public static void activateTrialAsync(Context context) {
        ActivateTrialAsync activateTrialAsync = new ActivateTrialAsync(context, new OkCancelListener() {
            @Override
            public void onOK(Result result) {
            }

            @Override
            public void onCancel(Result result) {
            }
        });
        //noinspection unchecked
        activateTrialAsync.execute();
    }

    public void purchase(String licenceType) {
        inAppBilling.purchase(licenceType);
    }

    public void checkPriceAsync(String licenceType, OkCancelListener listener) {
        inAppBilling.checkPriceAsync(licenceType, listener);
    }

    public static String getPriceString() {
        return "...";
    }
}
