/*
 * Holds list filter settings (group, category, difficulty, sort and search text) and persists
 * sortBy, difficulty and the list scroll position in default SharedPreferences. Keys combine the
 * key name with groupCode and category, so both must be set before load, save or
 * loadFirstVisibleItem. getOffset and getLimit turn the difficulty into an offset and limit slice
 * over numOfQ questions.
 */
package cz.raltaria.profesak.json;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.Serializable;

public class QuestionFilter implements Serializable  {
	public static final String KEY_SORT_BY = "QuestionFilter.sortBy";
	public static final String KEY_SORT_DIFFICULTY = "QuestionFilter.difficulty";
	public static final String KEY_FIRST_VISIBLE_ITEM = "QuestionFilter.firstVisibleItem";
	
	public static final int ALL = 0;
	public static final int DIFFICULTY_EASY = 1;
	public static final int DIFFICULTY_MEDIUM = 2;
	public static final int DIFFICULTY_DIFF = 3;
	public static final int FAVOURITE = 4;
	public static final int WRONG = 5;
	public static final int CORRECT = 6;
	
	public static final int UNANSWERED = 7;
	public static final int BAD_ANSWERED = 8;
	
	public static final int SORT_ID = 0;
	public static final int SORT_DIFF_ASC = 1;
	public static final int SORT_DIFF_DESC = 2;
	public static final int SORT_RANDOM = 3;

	private static final double EASY_BORDER = 0.2; // 4 of 20 questions are considered easy
	private static final double DIFF_BORDER = 0.2; // 4 of 20 questions are considered diff

	public int groupCode = Question.GROUP_ALL;
	public int category = -1;
	public boolean isForTest = false;
	public int difficulty = ALL;
	public int sortBy = SORT_ID;
	public String anyText = "";
	/**
	 * -1 until calculateBorders runs; recomputed on every getOffset or getLimit call.
	 */
	private int easyBorder = -1;
	private int diffBorder = -1;
	
	public QuestionFilter() {
	}

	public boolean load(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		
		sortBy = prefs.getInt(getPrefName(KEY_SORT_BY, groupCode, category), SORT_ID);
		difficulty = prefs.getInt(getPrefName(KEY_SORT_DIFFICULTY, groupCode, category), ALL);
		
		return true;
	}

	public int loadFirstVisibleItem(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// -1 when nothing was saved for this group and category.
		int firstVisibleItem = prefs.getInt(getPrefName(KEY_FIRST_VISIBLE_ITEM, groupCode, category), -1);
		return firstVisibleItem;
	}	
	
	public boolean save(Context ctx, int firstVisibleItem) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(ctx);
		SharedPreferences.Editor e = sp.edit();
		
		e.putInt(getPrefName(KEY_SORT_BY, groupCode, category), sortBy);
		e.putInt(getPrefName(KEY_SORT_DIFFICULTY, groupCode, category), difficulty);
		e.putInt(getPrefName(KEY_FIRST_VISIBLE_ITEM, groupCode, category), firstVisibleItem);
		
		// commit writes synchronously; its result is ignored and the method still returns true.
		e.commit();
		
		return true;
	}

	/**
	 * Poskládá název proměnné s oddělovačem podle zadaných parametrů.
	 * 
	 * @param key
	 * @return
	 */
	private static String getPrefName(String key, int groupCode, int category) {
		// Example: KEY_SORT_BY, group 0, category 27 gives "QuestionFilter.sortBy_0_27".
		return key + "_" + groupCode + "_" + category;
	}

	/**
	 * groupCode and category are kept, so the same preference keys still apply.
	 */
	public void reset() {
		this.isForTest = false;
		this.difficulty = ALL;
		this.sortBy = SORT_ID; 
		this.anyText = "";
	}
	
	/**
	 * sortBy and isForTest do not count as an applied filter.
	 */
	public boolean isFilterApplied() {		
		if (!this.anyText.isEmpty())return true;		
		if (this.difficulty != ALL) return true;		
		return false;
	}	
	
	private boolean calculateBorders(int numOfQ) {
		
		if (numOfQ < 3) {			//kdyz jich je < 3 nema cenu filtrovat
			return false;
		}
		
		// Adding 0.5 before truncation rounds half up: 20 questions give easyBorder (int)4.5 = 4
		// and diffBorder (int)16.5 = 16.
		easyBorder = (int)(numOfQ * EASY_BORDER + 0.5);
		diffBorder = (int)(numOfQ * (1 - DIFF_BORDER) + 0.5);			
		
		return true;
	}	
	
	
	/**
	 * vraci odsazeni tahanych otazek v databazovem poli
	 * 
	 * @param numOfQ celkovy pocet otazek
	 * @return
	 */
	public int getOffset(int numOfQ) {
		// With 20 questions, medium starts at 4 and difficult at 16. Fewer than 3 questions gives
		// 0.
		if (!calculateBorders(numOfQ)) {
			return 0;
		}
		
		switch (difficulty) {
		case DIFFICULTY_MEDIUM:
			return easyBorder;

		case DIFFICULTY_DIFF:
			return diffBorder;

		default:
			return 0;
		}
	}
	
	/**
	 * With 20 questions, easy takes 4 and medium 16 - 4 = 12. Difficult and all take 100000, in
	 * effect no limit, as does any list with fewer than 3 questions.
	 */
	public int getLimit(int numOfQ) {
		if (!calculateBorders(numOfQ)) {
			return 100000;
		}
		
		switch (difficulty) {
		case DIFFICULTY_EASY:
			return easyBorder;
		
		case DIFFICULTY_MEDIUM:
			return (diffBorder - easyBorder);
		
		case DIFFICULTY_DIFF:
		case ALL:
		default:
			return 100000;
		}
	}
}
