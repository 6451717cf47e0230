/*
 * Holds app-wide constants: log tags, a vibration time, per-language home pages and service
 * endpoints, a contact address and brand, the question data version with its preference key, and a
 * list divider height.
 */
package cz.raltaria.profesak;

public class Constants
{
	public static final String DEBUG_TAG = "AAA";
	public static final String DEBUG_TAG_ALWAYS = "AAA";
	public static final int LONG_CLICK_VIBRATE_TIME = 50;	//50 ms

	/**
	 * One home page per language; each adds the same source query parameter.
	 */
	public static final String CZECH_HOME_PAGE = "http://www.quizsite.example/?source=android";
	public static final String ENGLISH_HOME_PAGE = "http://www.quizsite.example/index_en.php?source=android";
	public static final String RUSSIAN_HOME_PAGE = "http://www.quizsite.example/index_ru.php?source=android";
	/**
	 * These endpoints use HTTPS, unlike the plain HTTP home pages.
	 */
	public static final String LOGIN_URL = "https://www.quizsite.example/_ext_login.php";
	public static final String SEND_NEW_PASSWORD_URL = "https://www.quizsite.example/_ext_psw.php";
	public static final String TRIAL_URL = "https://www.quizsite.example/_ext_android_init.php";
	public static final String SEND_TESTS_URL = "https://www.quizsite.example/_ext_upload.php";
	public static final String EMAIL = "info@quizsite.example";
	public static final String BRAND = "autoskola";
	public static final String OTAZKY_VERSION_KEY = "verzeOtazek";	//cislo verze otazek
	public static final int OTAZKY_VERSION = 10;	//cislo verze otazek

	public static final int LIST_DIVIDER_HEIGHT = 2;	//vyska oddelovace v listech
}
