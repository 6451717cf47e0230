/*
 * Keeps the user's language choice in a static field shared by the whole process and persists it
 * in the default SharedPreferences. onCreate loads the stored value, falls back to CZECH when none
 * is stored, and applies the matching Locale to the activity's resources. setLanguage(int,
 * Activity) stores the new value, applies it and saves it. The remaining getters derive the
 * database name, home page and trial limits from that value or return fixed values.
 */
package cz.raltaria.profesak.api;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.preference.PreferenceManager;

import java.util.Locale;
import cz.raltaria.profesak.Constants;

public class LanguageHelper {

    /**
     * SharedPreferences.getInt returns this value when the key is absent, which triggers the
     * default language.
     */
    public static final int NOT_SPECIFIED = 0;

    public static final int CZECH = 1;
    public static final int ENGLISH = 2;
    public static final int RUSSIAN = 3;

    public static final int TEST_NUM_LIMIT = 3;

    /**
     * ENGLISH holds only until readPreferences runs; after onCreate with nothing stored, the value
     * is CZECH.
     */
    private static int selectedLanguage = ENGLISH;
    private static final String KEY_LANGUAGE = "LanguageHelper.selectedLanguage";


    public static void onCreate(Activity activity){
        readPreferences(activity);
        setLanguage(activity);
    }

    /**
     * The value is applied to resources before it is saved, and commit writes it synchronously.
     */
    public static void setLanguage(int language, Activity activity) {
        selectedLanguage = language;
        setLanguage(activity);
        savePreferences(activity);
    }

    public static int getLanguage() {
        return selectedLanguage;
    }

    private static void readPreferences(Context context){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        selectedLanguage = preferences.getInt(KEY_LANGUAGE, NOT_SPECIFIED);
        if(selectedLanguage == NOT_SPECIFIED){
            setDefaultLanguage();
        }
    }

    private static void setDefaultLanguage() {
        selectedLanguage = CZECH;
    }

    private static void savePreferences(Context context) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(KEY_LANGUAGE, selectedLanguage);
        editor.commit();
    }


    /**
     * Maps 1, 2 and 3 to the language codes "cs", "en" and "ru", and any other value to "en". It
     * sets the JVM default Locale and updates the activity's resources with a fresh Configuration
     * that carries only the locale. Any exception is logged and the current locale is kept.
     */
    private static void setLanguage(Activity activity) {

        try {
            String languageToLoad;

            switch (selectedLanguage) {
                case CZECH:
                    languageToLoad = "cs";
                    break;
                case ENGLISH:
                    languageToLoad = "en";
                    break;
                case RUSSIAN:
                    languageToLoad = "ru";
                    break;
                default:
                    languageToLoad = "en";
            }

            Locale locale = new Locale(languageToLoad);
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            activity.getResources().updateConfiguration(config,
                    null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Only ENGLISH and RUSSIAN give true; CZECH and any unknown value give false.
     */
    public static boolean isUsedOnlyDemoQuestionForTest() {
        return selectedLanguage == ENGLISH || selectedLanguage == RUSSIAN;
    }

    public static boolean isTrialQuestionListLimited() {
        return true;
    }

    public static boolean isUsedTestNumLimit() {
        return true;
    }

    public static int getTestNumLimit() {
        return TEST_NUM_LIMIT;
    }

    public static String getEmail(){
        return Constants.EMAIL;
    }

    /**
     * Any value outside the three known languages keeps the "database_en" initial value.
     */
    public static String getDatabaseName() {
        String databaseName = "database_en";

        switch (selectedLanguage) {
            case CZECH:
                databaseName = "database_cs";
                break;
            case ENGLISH:
                databaseName = "database_en";
                break;
            case RUSSIAN:
                databaseName = "database_ru";
                break;
        }

        return databaseName;
    }

    /**
     * Returns the same asset name for every language, and InitApplicationAsync imports from it.
     */
    public static String getJsonQuestionsFileName() {
        return "otazky_profesak.json";
    }

    public static String getLocaleAbbreviation() {
        return "cs";
    }

    /**
     * Any value outside the three known languages keeps the English home page.
     */
    public static String getHomePage() {

        String home_url = Constants.ENGLISH_HOME_PAGE; //language_en

        switch (selectedLanguage) {
            case CZECH:
                home_url = Constants.CZECH_HOME_PAGE; //language_cs
                break;
            case ENGLISH:
                home_url = Constants.ENGLISH_HOME_PAGE; //language_en
                break;
            case RUSSIAN:
                home_url = Constants.RUSSIAN_HOME_PAGE; //language_ru
                break;
        }

        return home_url;
    }


}
