/*
 * Holds one exam question (question text or file, up to five answer text/file slots, the 1-based
 * correct answer number and difficulty statistics) plus static tables for the three groups C, D
 * and CD. Group codes index the tables directly, and categories 26 to 33 become table columns 0 to
 * 7 by subtracting 26. Answers are read through answerOrder: mixAnswerOrder shuffles it,
 * getMixed_* methods then translate displayed positions to original answers, and userAnswer and
 * getMixed_spravne are both 1-based displayed positions. serializeAnswerOrder and parseAnswerOrder
 * turn the order into a comma list and back.
 */
package cz.raltaria.profesak.json;

import android.content.Context;
import android.util.Log;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.LicenceInAppBilling;
import cz.raltaria.profesak.utils.OtherUtils;

import java.io.Serializable;

public class Question implements Serializable {
	public static final String QUESTION_ANSFER_PIC_PATH = "tripple";
	public static final String QUESTION_TITLE_PIC_PATH = "single";
	public static final int MAX_ANSWERS = 5;
	public static final int MAX_CATEGORIES_IN_GROUP = 12;
	
	public static final int ROW_TYPES_NUM = 1;
	
	private static final int CAT_26 = 26;
	private static final int CAT_27 = 27;
	private static final int CAT_28 = 28;
	private static final int CAT_29 = 29;
	private static final int CAT_30 = 30;
	private static final int CAT_31 = 31;
	private static final int CAT_32 = 32;
	private static final int CAT_33 = 33;
	
	public static final int CAT_ALL = 0; 
	/**
	 * The order here must match getCategoryFromOrder (26 + index) and the column order of the
	 * per-group tables below.
	 */
	public static final int[] ALL_CATS = {
		CAT_26, CAT_27, CAT_28, CAT_29, CAT_30, CAT_31, CAT_32, CAT_33
	};
	
	public static final int CAT_NUM = ALL_CATS.length;
	
	public static final int GROUP_ALL = -1;
	public static final int GROUP_C = 0;
	public static final int GROUP_D = 1;
	public static final int GROUP_CD = 2;
	/**
	 * Used as the loop bound when walking all groups; valid group codes are 0 to GROUP_NUM-1, so
	 * GROUP_ALL (-1) is out of range for every table.
	 */
	public static final int GROUP_NUM = 3;
	
	/**
	 * Indexed by group code; getTestTimeLimitSec and getGroupTimeLimitSeconds multiply by 60, so
	 * 90 becomes 5400 seconds.
	 */
	private static final int[] GROUP_TIME_LIMIT = {				// v minutach
		90,90,90
		};		
	
	private static final int[] GROUP_MAX_POINTS = {
		80,80,80
		};		
	
	/**
	 * Indexed by group code and returned unchanged by getTestNecessaryPoints.
	 */
	private static final int[] GROUP_NECESSARY_POINTS = {
		-56,-56,-56
		};		

	/**
	 * Rows are group codes and columns are category orders. Group C sums to 8 × 10 = 80 questions,
	 * which equals its GROUP_MAX_POINTS because getPointsNumOfOneQuestion gives 1 point each.
	 */
	private static final int[][] GROUP_QUESTION_STRUCTURE = {
		{10,10,10,10,10,10,10,10}, // GROUP_C
		{10,10,10,10,10,10,10,10}, // GROUP_D
		{10,10,10,10,10,10,10,10}, // GROUP_CD
	};
	/**
	 * Same shape as GROUP_QUESTION_STRUCTURE: the number of correct answers needed per category,
	 * read by getTestNecessaryAnswers.
	 */
	private static final int[][] CAT_NECESSARY_ANSWERS = {
		{7,7,7,7,7,7,7,7}, // GROUP_C
		{7,7,7,7,7,7,7,7}, // GROUP_D
		{7,7,7,7,7,7,7,7}, // GROUP_CD
	};
	
	/**
	 * The constructor copies this element by element, so shuffling a question's answerOrder leaves
	 * this shared table intact. parseAnswerOrder's fallback returns this array itself.
	 */
	private static final int[] DEFAULT_ANSWER_ORDER = {0,1,2,3,4};

	public static final int TYPE_QUESTION = 0;
	public static final int OTAZKY_DEFAULT_OBTIZNOST = 100;
	
	public long id = -1;				
	public int questionId = -1;				
	public int kategorie = -1;
	public int kategorie2 = -1;			
	public int podKategorie = -1;			
	public int podKategoriePP = -1;	
	public String zadaniText = "";
	public String zadaniFile = "";		
	public String[] vText = { "", "", "", "", "" };
	public String[] vFile = { "", "", "", "", "" };
	
	/**
	 * Only index 0 is read here. It is the 1-based number of the correct answer in the original
	 * order, which is why getMixed_spravne compares it with answerOrder[i] + 1.
	 */
	public int[] spravne = { -1, -1, - 1, -1, -1 };    // jde o cislo spravne odpovedi
	
	public int body = -1;
	public int placena = -1;
	public int demoTest = -1;
	public String vysvetleni = "";

	public int stav = -1;
	public int obtiznost = -1;
	
	// pro zjisteni obtiznosti
	public int inTestNum = 0;///pocet vyskytu otazky v testech
	public int inTestBad = 0;///pocet spatne vyskytu otazky v testech
	
	public int skupina = -1;
	
	
	//pro mixovani odpovedi
	public int[] answerOrder = null;
	/**
	 * answerOrder[i] is the 0-based original answer shown at displayed position i.
	 */
	public int rowType = Question.TYPE_QUESTION;
	public boolean isFavourite = false;
	
	
	//pro ulozeni uzivatelovy odpovedi
	public int userAnswer = -1;
	
	public Question() { 
		copyDefaultAnswerOrder();
	}
	
	/**
	 * pouzijeme vychozi poradi odpovedi, kdyz zrovna sami nehodlame odpovedi mixovat.
	 */
	private void copyDefaultAnswerOrder() {
		// Length 5, the same as MAX_ANSWERS, which getMixed_spravne relies on.
		answerOrder = new int[DEFAULT_ANSWER_ORDER.length];
		for (int i = 0; i < DEFAULT_ANSWER_ORDER.length; i++) {
			answerOrder[i] = DEFAULT_ANSWER_ORDER[i];
		}		
	}
	
	/**
	 * An out-of-range code such as GROUP_ALL throws ArrayIndexOutOfBoundsException, which is
	 * caught and gives -1.
	 */
	public static int getTestTimeLimit(int groupCode) {		// v minutach
		try {
			return GROUP_TIME_LIMIT[groupCode];
		} catch (Exception e) {
			return -1;
		}
	}
	
	public static int getTestMaxcPoints(int groupCode) {
		try {
			return GROUP_MAX_POINTS[groupCode];
		} catch (Exception e) {
			return -1;
		}
	}
	
	/**
	 * Sums the group's row, so group C gives 80. An invalid group gives 0.
	 */
	public static int getTestQuestionNum(int groupCode) {
		try {
			final int[] arOfCats = GROUP_QUESTION_STRUCTURE[groupCode];
			int questionNum = 0;
			for (int catOrder=0; catOrder<arOfCats.length; catOrder++) {
				questionNum += arOfCats[catOrder];
			}
			return questionNum;
		} catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Example: cat 27 gives order 1, and group D gives 10. CAT_ALL gives order -26, which throws
	 * and yields 0.
	 */
	public static int getTestQuestionNum(int groupCode, int cat) {
		try {
			final int[] arOfCats = GROUP_QUESTION_STRUCTURE[groupCode];	
			final int catOrder = getCategoryOrder(cat);
			return arOfCats[catOrder];
		} catch (Exception e) {
			return 0;
		}
	}		
	
	/**
	 * An invalid group gives 999999.
	 */
	public static int getTestNecessaryPoints(int groupCode) {
		try {
			return GROUP_NECESSARY_POINTS[groupCode];
		} catch (Exception e) {
			e.printStackTrace();
			return 999999;
		}
	}	
	
	public static int getTestNecessaryAnswers(int groupCode, int cat) {
		Log.d("AAA", "groupCode = " + groupCode + ",  cat = " + cat);
		try {
			if (CAT_NECESSARY_ANSWERS == null) {
				return -1;
			}
			
			// Example: group D, cat 30 reads [1][4] = 7. An invalid group or a category outside 26
			// to 33 throws and yields -1.
			return CAT_NECESSARY_ANSWERS[groupCode][getCategoryOrder(cat)];
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		}
	}
	

	public static boolean hasCategory(int groupCode, int category) {
		try {
			// If getUsedCategories returns null, reading its length throws, and the catch returns
			// false.
			int[] usedCategories = Question.getUsedCategories(groupCode);
			for (int i=0; i<usedCategories.length; i++) {
				if (usedCategories[i] == category) {
					return true;
				}
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}	
	
	
	
	/**
	 * vraci pole skupin pouzivanych pro skupinu uzivatele
	 * @param userGroup skupina, do ktere uzivatel patri
	 * @return pole skupin, nebo null pro neznamou skupinu
	 */
	public static int[] getUsedGroups(int userGroup) {
		
		switch (userGroup) {
		case Question.GROUP_C:
			return new int[] { 1, 3 };
		case Question.GROUP_D:
			return new int[] { 2, 3 };
		case Question.GROUP_CD:
			return new int[] { 1, 2, 3 };
		default:
			return null;
		}		
	}

	/**
	 * Vraci pole pouzivanych kategorii v testu dane skupiny
	 * (jen ty, ktere maji v testu nenulovy pocet otazek).
	 * @param groupCode
	 * @return
	 */
	public static int[] getUsedCategories(int groupCode) {
		// Two passes: the first counts categories with a positive question count so the result has
		// no empty slots, and the second fills it in column order. With every count at 10, the
		// result is {26, …, 33}. Returns null when no category is used or the group is invalid.
		try {
			final int[] arOfCats = GROUP_QUESTION_STRUCTURE[groupCode];		
			int usedCatNum = 0;
			for (int i=0; i<arOfCats.length; i++) {
				if (arOfCats[i] > 0) {
					usedCatNum++;
				}
			}
			
			if (usedCatNum == 0) {
				return null;
			}
					
			int[] usedCats = new int[usedCatNum];
			int j=0;
			for (int i=0; i<arOfCats.length; i++) {
				if (arOfCats[i] > 0) {
					usedCats[j] = getCategoryFromOrder(i);
					j++;
				}
			}		
			
			return usedCats;		
		} catch (Exception e) {
			return null;
		}		
	}

	/**
	 * No range check; callers that index tables with this catch the out-of-range exception.
	 */
	public static int getCategoryOrder(int cat) {			//kategorie 26-33 == order 0-7
		return cat - 26;	
	}
	
public static int getCategoryForImport(int cat) {
	return cat;	
}

/**
 * Inverse of getCategoryOrder: order 3 gives 29.
 */
public static int getCategoryFromOrder(int order) {
	return 26 + (order);
}

/**
 * CAT_ALL (0) gives the shared "all" string; any other unlisted value gives "".
 */
public static String getCategoryString(Context context, int cat) {
	switch (cat) {
	
	case CAT_ALL:
		return context.getString(R.string.question_all);
		
	case CAT_26:
		return context.getString(R.string.category26);
		
	case CAT_27:
		return context.getString(R.string.category27);
		
	case CAT_28:
		return context.getString(R.string.category28);
		
	case CAT_29:
		return context.getString(R.string.category29);
		
	case CAT_30:
		return context.getString(R.string.category30);
		
	case CAT_31:
		return context.getString(R.string.category31);
		
	case CAT_32:
		return context.getString(R.string.category32);
		
	case CAT_33:
		return context.getString(R.string.category33);
				
	default:
		return "";				
	}
}

	/**
	 * Short-label counterpart of getCategoryString with the same fallbacks.
	 */
	public static String getShortCategoryString(Context context, int cat) {
		switch (cat) {
		
		case CAT_ALL:
			return context.getString(R.string.question_all);
			
		case CAT_26:
			return context.getString(R.string.category26_short);
			
		case CAT_27:
			return context.getString(R.string.category27_short);
			
		case CAT_28:
			return context.getString(R.string.category28_short);
			
		case CAT_29:
			return context.getString(R.string.category29_short);

		case CAT_30:
			return context.getString(R.string.category30_short);
			
		case CAT_31:
			return context.getString(R.string.category31_short);

		case CAT_32:
			return context.getString(R.string.category32_short);
			
		case CAT_33:
			return context.getString(R.string.category33_short);			
					
		default:
			return "";				
		}
	}
	
	/**
	 * GROUP_ALL and any other unlisted code give "".
	 */
	public static String getGroupNameShortString(Context context, int groupCode) {
		switch (groupCode) {					
		
		case Question.GROUP_C:
			return context.getString(R.string.group_C);
			
		case Question.GROUP_D:
			return context.getString(R.string.group_D);
			
		case Question.GROUP_CD:
			return context.getString(R.string.group_CD);				
					
		default:
			return "";				
		}		
	}		
	
	
	public static String getGroupNameString(Context context, int groupCode) {
		switch (groupCode) {					
		
		case Question.GROUP_C:
			return context.getString(R.string.groupName_C);
			
		case Question.GROUP_D:
			return context.getString(R.string.groupName_D);			
			
		case Question.GROUP_CD:
			return context.getString(R.string.groupName_CD);
				
		default:
			return "";				
		}		
	} 
		
	
	/**
	 * Lists short names of every group whose premium product ID equals this group's, ignoring
	 * case. When groupCode is 0 to GROUP_NUM-1, the group itself matches, so at least one name
	 * plus ", " is appended and substring can cut the last separator. Example: if all three groups
	 * share one ID, three names are joined and the plural form for 3 comes first.
	 */
	public static String getPurchaseGroupsListString(Context context, String spolecnostId, int groupCode) {
		final String currentProduct = LicenceInAppBilling.getPremiumGooglePlayId(spolecnostId, groupCode);
		String groups = "";
		int groupNum = 0;
		for (int i = 0; i < Question.GROUP_NUM; i++) {
			final String googlePlayIdOfThisGroup = LicenceInAppBilling.getPremiumGooglePlayId(spolecnostId, i);
			if (currentProduct.equalsIgnoreCase(googlePlayIdOfThisGroup)) {
				groups += Question.getGroupNameShortString(context, i) + ", ";
				groupNum++;				
			}
		}
				
		// groupNum picks the plural form and is also passed as the format argument.
		final String forGroups = context.getResources().getQuantityString(R.plurals.for_groups, groupNum, groupNum);
		
		return forGroups + " " + groups.substring(0, groups.length() - 2);
	}
	

	/**
	 * Variant 3 icon per group; -1 for unknown codes, also in getGroupIconResId and
	 * getGroupIconForSeekBarThumb.
	 */
	public static int getGroupIcon3ResId(int group) {
		switch (group) {
			case GROUP_C: return R.drawable.group_logo_c3;
			case GROUP_D: return R.drawable.group_logo_d3;
			case GROUP_CD: return R.drawable.group_logo_cd3;
			default: return -1;
		}
	}	
	
	public static int getGroupIconResId(int group) {
		switch (group) {
			case GROUP_C: return R.drawable.group_logo_c;
			case GROUP_D: return R.drawable.group_logo_d;
			case GROUP_CD: return R.drawable.group_logo_cd;
			default: return -1;
		}
	}		
	
	/**
	 * Every category is worth 1 point.
	 */
	public static int getPointsNumOfOneQuestion (int cat) {
		return 1;
	}	
	
	/**
	 * Example: 90 minutes gives 5400. An invalid group gives 0, while getGroupTimeLimitSeconds
	 * falls back to 30.
	 */
	public static long getTestTimeLimitSec(int groupCode) {		// v sekundach
		try {
			return GROUP_TIME_LIMIT[groupCode] * 60;
		} catch (Exception e) {
			return 0;
		}
	}

	/** 
	 * nahodne zamicha poradi neprazdnych odpovedi
	*/
	public void mixAnswerOrder() {
				
		//index posledni neprazdne odpovedi
		int lastFilledIndex = 0;
		// Stops at the first slot whose text and file are both empty. With three filled answers
		// lastFilledIndex ends at 2. If slot 0 is empty it stays 0, so a one-element array is
		// shuffled.
		for (int i = 0; i < MAX_ANSWERS; i++) {
			if (vText[i].isEmpty() && vFile[i].isEmpty()) {
				break;
			}
			lastFilledIndex = i;
		}
				
		int[] tmporder = new int[lastFilledIndex + 1];
		for (int i = 0; i <= lastFilledIndex; i++) {
			tmporder[i] = i;
		}
		
		// Only the filled prefix is shuffled, so empty answers stay at the end. Positions past
		// lastFilledIndex keep their previous values.
		OtherUtils.shuffleArray(tmporder);
		
		for (int i = 0; i <= lastFilledIndex; i++) {
			answerOrder[i] = tmporder[i];
		}
	}	
	
	/**
	 * index is the displayed position; answerOrder maps it to the original slot.
	 */
	public String getMixed_vText(int index) {
		return vText[answerOrder[index]];
	}
	
	public String getMixed_vFile(int index) {
		return vFile[answerOrder[index]];
	}
	
	public int getMixed_spravne() {
		// Needs answerOrder to have at least MAX_ANSWERS entries.
		for (int i = 0; i < MAX_ANSWERS; i++) {
			// Example: answerOrder {2,0,1,3,4} and spravne[0] = 1: original index 0 sits at i = 1,
			// so 2 is returned. Returns -1 when no position matches.
			if ((answerOrder[i] + 1) == spravne[0]) {
				return i + 1; // pozice spravne odpovedi cislovana od jednicky
			}
		}
		return -1;
	}

	public boolean isAnswerCorrect() {
		return (userAnswer == getMixed_spravne());
	}
	
	public boolean isAnswerCorrect(int answer) {
		return (answer == getMixed_spravne());
	}
		
	public int getCategoryOrder() {
		return Question.getCategoryOrder(this.kategorie);
	}	


	/**
	 * Makes isAnswerCorrect() true for the current answer order.
	 */
	public void setCorrectAnswer() {
		userAnswer = getMixed_spravne();		
	}
			
	public boolean validate() {
		return true;
	}

	/**
	 * Example: {1,0,2,3,4} gives "1,0,2,3,4"; the trailing comma is cut, and an empty array gives
	 * "". The output has no spaces, so parseAnswerOrder can read it back.
	 */
	public String serializeAnswerOrder() {
		StringBuilder str = new StringBuilder(128);
		for (int i = 0; i < answerOrder.length; i++) {
			str.append(answerOrder[i] + ",");
		}
		if (str.length() > 0) {
			str.setLength(str.length() - 1);
		}		
		return str.toString().trim();
	}
	
	/**
	 * Only returns the parsed order; the caller must store it. Fewer than MAX_ANSWERS values, or a
	 * non-numeric value (a space included), gives DEFAULT_ANSWER_ORDER. Example: "1,0" gives the
	 * default, "1,0,2,3,4" gives {1,0,2,3,4}. String.split never returns null.
	 */
	public int[] parseAnswerOrder(String orderString) {
		try {
			String[] values = orderString.split(",");
			if (values == null) {
				return DEFAULT_ANSWER_ORDER;
			}
			if (values.length < MAX_ANSWERS) {
				return DEFAULT_ANSWER_ORDER;
			}
			
			int[] result = new int[values.length];
			for (int i = 0; i < values.length; i++) {
				result[i] = Integer.valueOf(values[i]);
			}
			return result;
			
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return DEFAULT_ANSWER_ORDER;
	}
	
	public static int getGroupTimeLimitSeconds(int groupCode) {
		try {
			return GROUP_TIME_LIMIT[groupCode] * 60;
		} catch (Exception e) {
			e.printStackTrace();
			return 30;
		}
	}	
	
	/**
	 * Same lookup as getTestQuestionNum(groupCode, cat), but a failure gives 30 instead of 0.
	 */
	public static int getQuestionNumInTest(int groupCode, int cat) {		
		try {
			int catOrder = getCategoryOrder(cat);
			return GROUP_QUESTION_STRUCTURE[groupCode][catOrder];
		} catch (Exception e) {
			e.printStackTrace();
			return 30;
		}
	}

	public static int[] getTestQuestionStructure(int groupCode) {		
		try {
			// Returns the table row itself, not a copy.
			return GROUP_QUESTION_STRUCTURE[groupCode];
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}		
	
	/**
	 * Keeps the trailing ", ", so the result is not in parseAnswerOrder's format.
	 */
	public String answerOrderToString() {
		String result = "";
		for (int i = 0; i < answerOrder.length; i++) {
			result += (answerOrder[i]) + ", ";
		}
		return result;
	}

	public static int getGroupIconForSeekBarThumb(int group) {
		switch (group) {
		case GROUP_C: return R.drawable.group_logo_c2;
		case GROUP_D: return R.drawable.group_logo_d2;
		case GROUP_CD: return R.drawable.group_logo_cd2;
		default: return -1;
		}
	}		
	
	/**
	 * Every listed group, GROUP_ALL included, maps to the same string; others give "?".
	 */
	public static String translateGroupForBilling(int groupCode) {
		switch (groupCode) {		    
			case Question.GROUP_C: return "vse";
		    case Question.GROUP_D: return "vse";
		    case Question.GROUP_CD: return "vse";
		    case Question.GROUP_ALL: return "vse";
		    default: return "?";  
		}		
	}	
		
	
	/**
	 * GROUP_ALL and unknown codes give -1.
	 */
	public static int translateGroupToServer (int group) {
		switch (group) {
		case Question.GROUP_C: return 500;
		case Question.GROUP_D: return 501;
		case Question.GROUP_CD: return 502;
		default: return -1;
		}		
	}	
}
