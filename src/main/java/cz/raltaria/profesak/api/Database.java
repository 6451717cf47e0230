/*
 * Stores an app's question bank, favourites, saved tests and a key/value settings table in one
 * SQLite file whose folder and name come from Folders and LanguageHelper. open must run before
 * anything else. On a new file it can call checkVersion, which creates the five tables and then
 * adds two per-question statistics columns. Question lists are built as SQL strings from a
 * QuestionFilter and from the group and category tables in Question. The resulting Cursors are
 * turned into Question objects by reading columns by position, so the table column order and the
 * readers must change together. Saving a test writes its header, its question rows and updated
 * per-question counters in one transaction. All methods share the single db field, and many report
 * failure as false, null or -1 instead of throwing.
 */
package cz.raltaria.profesak.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;
import cz.raltaria.profesak.json.Test;

import java.io.File;
import java.util.ArrayList;

public class Database {
    private static final String SYSTEM_TABNAME = "system_tabname";
    private static final String SYSTEM_ID = "_id";
    private static final String SYSTEM_KEY = "system_key";
    private static final String SYSTEM_VALUE = "system_value";

    private static final String OTAZKA_TABNAME = "quest_tabname";
    private static final String OTAZKA_ID = "otazka_id";
    private static final String OTAZKA_QUESTION_ID = "otazka_question_id";
    private static final String OTAZKA_KATEGORIE = "otazka_kategorie";
    private static final String OTAZKA_KATEGORIE2 = "otazka_kategorie2";
    private static final String OTAZKA_PODKATEGORIE = "otazka_podkategorie";
    private static final String OTAZKA_PODKATEGORIE_PP = "otazka_podkategorie_pp";
    private static final String OTAZKA_ZADANI_TEXT = "otazka_zadani_text";
    private static final String OTAZKA_ZADANI_FILE = "otazka_zadani_file";

    private static final String OTAZKA_V1_TEXT = "otazka_v1_text";
    private static final String OTAZKA_V1_FILE = "otazka_v1_file";
    private static final String OTAZKA_V2_TEXT = "otazka_v2_text";
    private static final String OTAZKA_V2_FILE = "otazka_v2_file";
    private static final String OTAZKA_V3_TEXT = "otazka_v3_text";
    private static final String OTAZKA_V3_FILE = "otazka_v3_file";
    private static final String OTAZKA_V4_TEXT = "otazka_v4_text";
    private static final String OTAZKA_V4_FILE = "otazka_v4_file";
    private static final String OTAZKA_V5_TEXT = "otazka_v5_text";
    private static final String OTAZKA_V5_FILE = "otazka_v5_file";

    private static final String OTAZKA_SPRAVNE = "otazka_spravne";
    private static final String OTAZKA_BODY = "otazka_body";
    private static final String OTAZKA_PLACENA = "otazka_placena";
    private static final String OTAZKA_DEMO_TEST = "otazka_demo_test";

    private static final String OTAZKA_VYSVETLENI = "otazka_vysvetleni";
    private static final String OTAZKA_STAV = "otazka_stav";
    private static final String OTAZKA_OBTIZNOST = "otazka_obtiznost";
    private static final String OTAZKA_SKUPINA = "otazka_skupina";
    private static final String OTAZKA_IN_TEST_NUM = "otazka_in_test_num";
    private static final String OTAZKA_IN_TEST_BAD = "otazka_in_test_bad";

    private static final String FAVOURITE_TABNAME = "favourite_tabname";
    private static final String FAVOURITE_ID = "favourite_id";
    private static final String FAVOURITE_QUESTION_ID = "favourite_question_id";

    private static final String TEST_TABNAME = "test_tabname";
    private static final String TEST_ID = "_id";
    private static final String TEST_VERSION = "test_version";
    private static final String TEST_START_TIME = "test_start_time";
    private static final String TEST_DURATION = "test_duration";
    private static final String TEST_GROUP_CODE = "test_group_code";
    private static final String TEST_QUESTION_NUM = "test_question_num";
    private static final String TEST_RESULT_CODE = "test_result_code";
    private static final String TEST_CORRECT_QUESTIONS = "test_correct_questions";
    private static final String TEST_REACHED_TOTAL_POINTS = "test_reached_total_points";
    private static final String TEST_SENDED_TO_SERVER = "test_sended_to_server";
    private static final String TEST_TOTAL_POSSIBLE_POINTS = "test_total_possible_points";

    private static final String TEST_Q_TABNAME = "testq_tabname";
    private static final String TEST_Q_ID = "_id";
    private static final String TEST_Q_PARENT_ID = "testq_parent_id";
    private static final String TEST_Q_QUESTION_ID = "testq_question_id";
    private static final String TEST_Q_ORDER_IN_TEST = "testq_order";
    private static final String TEST_Q_ANSWER_ORDER = "testq_answer_order";
    private static final String TEST_Q_USER_ANSWER = "testq_user_answer";

    private static final String SYSTEM_UNIQUE_INDEX = "unique_index_system";

    public static final String QUESTION_FILE_VERSION_KEY = "questionFile";
    public static final int QUESTION_FILE_VERSION = 1;

    /**
     * Raised after each successful openDatabase and lowered after each successful close. Because
     * it is static, it counts across every Database instance.
     */
    private static int openedNum = 0; //pocet otevřených spojení na všechny databáze


    /**
     * Returns false when the folder path is empty, when the folder cannot be created, or when
     * opening throws; in that last case db is reset to null. CREATE_IF_NECESSARY means a missing
     * file becomes an empty database with user version 0, which checkVersion treats as a fresh
     * install. With checkVersion false no schema work runs, so the tables must already exist.
     */
    public boolean open(boolean checkVersion, Context context) {
        String path = Folders.getDatabasePath();
        if (path.isEmpty()) return false;

        File dir = new File(path);
        // mkdirs returns false when the folder already exists, so its result is ignored and the
        // following exists() check decides instead.
        dir.mkdirs();

        if (!dir.exists()) return false;

        try {
            db = SQLiteDatabase.openDatabase(path + "/" + LanguageHelper.getDatabaseName(), null, SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.CREATE_IF_NECESSARY);
            openedNum++;
        }catch (Exception e) {
            db = null;
            return false;
        }

        if (!checkVersion) return true;
        return checkVersion(context);
    }


    /**
     * Returns false if open never succeeded or if closing throws. The db field keeps pointing at
     * the closed object afterwards, so calls made after close still reach it.
     */
    public boolean close() {
        try {
            if (db == null) return false;
            db.close();
            openedNum--;
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Errors from deleting the file are swallowed, so the caller gets no signal whether the file
     * is gone.
     */
    private void deleteDatabase(String path) {
        try {
            File file = new File(path);
            file.delete();
        } catch (Exception e) {
            //ignored
        }
    }

    /**
     * Drives the schema through SQLite's user_version. A fresh file at 0 gets all five tables, is
     * set to 1, then falls out of the switch to add the two statistics columns and is set to 2. A
     * file already at 1 only gets the columns and moves to 2. Version 2 or higher reaches the
     * default and returns untouched. Example: 0 → tables → 1 → columns → 2. The result of adding
     * the columns is ignored, so the version becomes 2 even if the ALTERs fail. Any thrown
     * exception returns false and leaves whatever version was already written.
     */
    private boolean checkVersion(Context context) {
        try {
            int version = db.getVersion();

            switch (version) {
                case 1:
                    break;
                case 0: //nastaveni zakladni verze
                    // Each create method returns true when its table already exists, so re-running
                    // this branch on a partly built file skips the finished tables. Later tables
                    // are not attempted once one fails.
                    if (!createSystemTable()) return false;
                    if (!createQuestionTable()) return false;
                    if (!createFavouriteTable()) return false;
                    if (!createTestTable()) return false;
                    if (!createTestQuestionsTable()) return false;

                    db.setVersion(1); //nastav aktualni verzi
                    break;

                default:
                    return true; //jen pro uplnost.. neni vlastne treba
            }

            addInTestNumberColumnsToDatabase();
            db.setVersion(2);
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Both columns default to 0, so rows that existed before the ALTER read as never used in a
     * test and never answered wrongly. This is what the UNANSWERED filter and the test ordering
     * rely on. If the first ALTER succeeds and the second throws, the method returns false with
     * one column added.
     */
    public boolean addInTestNumberColumnsToDatabase() {
        if (db == null) return false;
        if (!checkIfTableExists(OTAZKA_TABNAME)) return false;

        try {
            db.execSQL("ALTER TABLE " + OTAZKA_TABNAME + " ADD COLUMN " + OTAZKA_IN_TEST_NUM + " INTEGER DEFAULT 0");
            db.execSQL("ALTER TABLE " + OTAZKA_TABNAME + " ADD COLUMN " + OTAZKA_IN_TEST_BAD + " INTEGER DEFAULT 0");
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Looks the name up in sqlite_master. The name is pasted into the SQL literal, which works for
     * the constant table names used here. Any exception gives false, so a failed probe looks like
     * a missing table and the caller goes on to CREATE TABLE.
     */
    private boolean checkIfTableExists(String tableName) {
        try {


            final String PROBE = "select DISTINCT tbl_name from sqlite_master where tbl_name = '"+tableName+"'";
            final Cursor cursor = db.rawQuery(PROBE,null);
            if(cursor!=null) if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        } catch(Exception e){
            return false;
        }

        return false   ;
    }


    /**
     * Example: ("test_tabname", "test_start_time") gives "test_tabname_test_start_time_idx".
     * Create and drop both use this, so a drop names the same index that the create made.
     */
    private static String getIndexName(String tableName, String columnName) {
        return tableName + "_" + columnName + "_idx";
    }

    private static String getCreateIndexSQL(String tableName, String columnName) {
        // Plain CREATE INDEX without IF NOT EXISTS, so running it a second time for the same
        // column throws.
        return "CREATE INDEX " + getIndexName(tableName, columnName) + " ON " + tableName + " (" + columnName + ");";
    }

    public static String getDropIndexSQL(String tableName, String columnName) {
        return "DROP INDEX " + getIndexName(tableName, columnName) + ";";
    }

    /**
     * When the table already exists this returns true without checking that its unique index is
     * present.
     */
    private boolean createSystemTable() {
        if (db == null) return false;
        if (checkIfTableExists(SYSTEM_TABNAME)) return true;


        try {
            db.execSQL("CREATE TABLE " + SYSTEM_TABNAME + " (" +
                    SYSTEM_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

                    SYSTEM_KEY + " TEXT    NOT NULL," +
                    SYSTEM_VALUE + " TEXT NOT NULL" +
                    ");");

        } catch (Exception e) {
            return false;
        }

        return createSystemTableIndexes();
    }

    private boolean createSystemTableIndexes() {
        try {
            // The unique index on the key is what makes putSystemString's insert fail for a key
            // already stored, so the update path runs. It also lets getSystemString see at most
            // one row per key.
            db.execSQL("CREATE UNIQUE INDEX " + SYSTEM_UNIQUE_INDEX + " ON " + SYSTEM_TABNAME + " (" + SYSTEM_KEY + ");");
        }
        catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Upsert in two steps. SQLiteDatabase.insert returns -1 on a constraint failure instead of
     * throwing, so a duplicate key falls through to an update by key. Example: put("k","1")
     * inserts a row; put("k","2") fails to insert, updates the row to "2" and returns true. This
     * method has no catch, so an exception thrown by update reaches the caller.
     */
    public boolean putSystemString(String key, String value) {
        ContentValues values = new ContentValues();
        values.put(SYSTEM_KEY, key);
        values.put(SYSTEM_VALUE, value);

        long result = db.insert(SYSTEM_TABNAME, null, values);
        if (result < 0) {
            long rows = db.update(SYSTEM_TABNAME, values, "(" + SYSTEM_KEY + " = ?)", new String[]{key});
            return (rows > 0);
        }

        return true;
    }

    /**
     * Returns ifNULL when the key is missing, when more than one row somehow matches, or on any
     * exception.
     */
    public String getSystemString(String key, String ifNULL) {
        try {
            String query = "SELECT " + SYSTEM_VALUE + " FROM " + SYSTEM_TABNAME + " WHERE " +
                    " (" + SYSTEM_KEY + "=?)";

            Cursor cursor = db.rawQuery(query, new String[]{key});
            if (cursor == null) return ifNULL;
            if (cursor.getCount() != 1) {
                cursor.close();
                return ifNULL;
            }

            cursor.moveToFirst();
            String value = cursor.getString(0);
            cursor.close();
            return value;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ifNULL;
    }

    /**
     * The default is passed down as text, so a missing key parses back to the same number.
     * Example: missing key with ifNULL 5 gives "5", which parses to 5. A stored "abc" raises
     * NumberFormatException and also returns 5.
     */
    public int getSystemInt(String key, int ifNULL) {
        String value = getSystemString(key, ifNULL + "");

        try {
            return Integer.valueOf(value);
        }
        catch (NumberFormatException ne) {
            return ifNULL;
        }
    }


    public boolean putSystemInt(String key, int value) {
        return putSystemString(key, value + "");
    }


    /**
     * The declared column order is a contract with fillQuestion, which reads by position 0 to 25.
     * The two ALTER-added statistics columns follow as 26 and 27. Inserting a column anywhere
     * before them would shift every later read. No index is made here; createAllQuestionTabIndexes
     * adds the category index separately.
     */
    private boolean createQuestionTable() {
        if (db == null) return false;
        if (checkIfTableExists(OTAZKA_TABNAME)) return true;

        try {
            db.execSQL("CREATE TABLE " + OTAZKA_TABNAME + " (" +
                    OTAZKA_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

                    OTAZKA_QUESTION_ID + " INTEGER DEFAULT -1," +
                    OTAZKA_KATEGORIE + " INTEGER DEFAULT -1," +
                    OTAZKA_KATEGORIE2 + " INTEGER DEFAULT -1," +
                    OTAZKA_PODKATEGORIE + " INTEGER DEFAULT -1," +
                    OTAZKA_PODKATEGORIE_PP + " INTEGER DEFAULT -1," +
                    OTAZKA_ZADANI_TEXT + " TEXT    DEFAULT ''," +
                    OTAZKA_ZADANI_FILE + " TEXT    DEFAULT ''," +

                    OTAZKA_V1_TEXT + " TEXT    DEFAULT ''," +
                    OTAZKA_V1_FILE + " TEXT    DEFAULT ''," +
                    OTAZKA_V2_TEXT + " TEXT    DEFAULT ''," +
                    OTAZKA_V2_FILE + " TEXT    DEFAULT ''," +
                    OTAZKA_V3_TEXT + " TEXT    DEFAULT ''," +
                    OTAZKA_V3_FILE + " TEXT    DEFAULT ''," +
                    OTAZKA_V4_TEXT + " TEXT    DEFAULT ''," +
                    OTAZKA_V4_FILE + " TEXT    DEFAULT ''," +
                    OTAZKA_V5_TEXT + " TEXT    DEFAULT ''," +
                    OTAZKA_V5_FILE + " TEXT    DEFAULT ''," +

                    OTAZKA_SPRAVNE + " INTEGER DEFAULT -1," +
                    OTAZKA_BODY + " INTEGER DEFAULT -1," +
                    OTAZKA_PLACENA + " INTEGER DEFAULT -1," +
                    OTAZKA_DEMO_TEST + " INTEGER DEFAULT -1," +

                    OTAZKA_VYSVETLENI + " TEXT    DEFAULT ''," +
                    OTAZKA_STAV + " INTEGER DEFAULT -1," +
                    OTAZKA_OBTIZNOST + " INTEGER DEFAULT -1," +
                    OTAZKA_SKUPINA + " INTEGER DEFAULT -1" +
                    ");");

        } catch (Exception e) {
            return false;
        }

        return true;
    }


    public boolean deleteAllQuestions() {
        try {
            // A null WHERE clause removes every row but keeps the table. With AUTOINCREMENT,
            // SQLite keeps the last issued id, so new rows do not reuse old ids.
            db.delete(OTAZKA_TABNAME, null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * Only the category column gets an index. A second call without a drop in between fails and
     * returns false.
     */
    public boolean createAllQuestionTabIndexes() {
        try {
            db.execSQL(getCreateIndexSQL(OTAZKA_TABNAME, OTAZKA_KATEGORIE));
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * Always returns true, even when no index existed to drop.
     */
    public boolean dropAllQuestionTabIndexes() {
        try {
            db.execSQL(getDropIndexSQL(OTAZKA_TABNAME, OTAZKA_KATEGORIE));
        } catch (Exception e) {
            //ignored
        }

        return true;
    }


    /**
     * Needs vText and vFile with at least five entries and spravne with at least one. Only
     * spravne[0] is stored. The row id and the two statistics columns are not set, so SQLite
     * assigns the id and new rows start with counters at 0.
     */
    private ContentValues GetQuestionContentValues(Question question) {
        ContentValues values = new ContentValues();
        values.put(OTAZKA_QUESTION_ID, question.questionId);
        values.put(OTAZKA_KATEGORIE, question.kategorie);
        values.put(OTAZKA_KATEGORIE2, question.kategorie2);
        values.put(OTAZKA_PODKATEGORIE, question.podKategorie);
        values.put(OTAZKA_PODKATEGORIE_PP, question.podKategoriePP);
        values.put(OTAZKA_ZADANI_TEXT, question.zadaniText);
        values.put(OTAZKA_ZADANI_FILE, question.zadaniFile);

        values.put(OTAZKA_V1_TEXT, question.vText[0]);
        values.put(OTAZKA_V1_FILE, question.vFile[0]);
        values.put(OTAZKA_V2_TEXT, question.vText[1]);
        values.put(OTAZKA_V2_FILE, question.vFile[1]);
        values.put(OTAZKA_V3_TEXT, question.vText[2]);
        values.put(OTAZKA_V3_FILE, question.vFile[2]);
        values.put(OTAZKA_V4_TEXT, question.vText[3]);
        values.put(OTAZKA_V4_FILE, question.vFile[3]);
        values.put(OTAZKA_V5_TEXT, question.vText[4]);
        values.put(OTAZKA_V5_FILE, question.vFile[4]);

        values.put(OTAZKA_SPRAVNE, question.spravne[0]);
        values.put(OTAZKA_BODY, question.body);
        values.put(OTAZKA_PLACENA, question.placena);
        values.put(OTAZKA_DEMO_TEST, question.demoTest);

        values.put(OTAZKA_VYSVETLENI, question.vysvetleni);
        values.put(OTAZKA_STAV, question.stav);
        values.put(OTAZKA_OBTIZNOST, question.obtiznost);
        values.put(OTAZKA_SKUPINA, question.skupina);

        return values;
    }

    public boolean insertQuestion(Question question) {
        ContentValues values = GetQuestionContentValues(question);

        try {
            // insertOrThrow is used so that a failed insert becomes an exception here and turns
            // into false, instead of a -1 that would go unchecked.
            db.insertOrThrow(OTAZKA_TABNAME, null, values);
        } catch (Exception e) {
            return false;
        }

        return true;
    }


    /**
     * isForTest selects the per-category random draw for a test; otherwise the browsing query for
     * lists is used. The caller owns the returned Cursor and must close it. Null is returned on
     * any error, including a null filter.
     */
    public Cursor getQuestionCursor(QuestionFilter filter) {
        try {
            if (filter.isForTest) {
                return db.rawQuery(getQuestionSQLStringForTest(filter), null);
            }
            else {
                return db.rawQuery(getQuestionSQLString(filter), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public Cursor getQuestionCursorFromIdArray(String idString) {
        try {
            // idString goes verbatim into the IN list and is matched against the row id, not the
            // question id. A value such as "3,7,12" returns those three rows in no guaranteed
            // order.
            String query = "SELECT * FROM " + OTAZKA_TABNAME + " WHERE (" + OTAZKA_ID + " IN (" + idString + "))";
            return db.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads every row from the first one but does not close the cursor, which stays owned by the
     * caller. A single row that fails to convert discards the whole list and returns null. An
     * empty cursor yields an empty list, because isAfterLast is true at once.
     */
    public ArrayList<Question> getArrayListOfQuestions(Cursor cursor) {
        if (cursor == null) return null;

        try {
            int num = cursor.getCount();
            ArrayList<Question> questions = new ArrayList<>(num);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Question question = new Question();
                if (!fillQuestion(cursor, question)) return null;

                questions.add(question);
                cursor.moveToNext();
            }

            return questions;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Reads by column position, so it only works on cursors that select every column of the
     * question table in table order. The browse and test queries keep that order. On a database
     * without the two statistics columns, reading position 26 throws, and the method returns
     * false. An unpositioned cursor fails the same way.
     */
    public boolean fillQuestion(Cursor cursor, Question question) {
        try{


            question.id = cursor.getInt(0);
            question.questionId = cursor.getInt(1);
            question.kategorie = cursor.getInt(2);
            question.kategorie2 = cursor.getInt(3);
            question.podKategorie = cursor.getInt(4);
            question.podKategoriePP = cursor.getInt(5);
            question.zadaniText = cursor.getString(6);
            question.zadaniFile = cursor.getString(7);

            question.vText[0] = cursor.getString(8);
            question.vFile[0] = cursor.getString(9);
            question.vText[1] = cursor.getString(10);
            question.vFile[1] = cursor.getString(11);
            question.vText[2] = cursor.getString(12);
            question.vFile[2] = cursor.getString(13);
            question.vText[3] = cursor.getString(14);
            question.vFile[3] = cursor.getString(15);
            question.vText[4] = cursor.getString(16);
            question.vFile[4] = cursor.getString(17);

            question.spravne[0] = cursor.getInt(18);
            question.body = cursor.getInt(19);
            question.placena = cursor.getInt(20);
            question.demoTest = cursor.getInt(21);

            question.vysvetleni = cursor.getString(22);
            question.stav = cursor.getInt(23);
            question.obtiznost = cursor.getInt(24);
            question.skupina = cursor.getInt(25);
            question.inTestNum = cursor.getInt(26);
            question.inTestBad = cursor.getInt(27);
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Runs the full query only to count its rows; -1 means the query failed.
     */
    private int getCursorNum(String selectSQL) {
        try {
            Cursor cursor = db.rawQuery(selectSQL, null);
            int rows = cursor.getCount();
            cursor.close();

            return rows;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }


    private String getQuestionSQLString(QuestionFilter questionFilter) {
        // The inner query returns only the matching row ids, and this outer SELECT turns them back
        // into full rows. Extra AND conditions and the ORDER BY for sorting can then be appended
        // to the outer query, without touching the inner filter's parentheses.
        String query = "SELECT * FROM " + OTAZKA_TABNAME +
                " WHERE (" + OTAZKA_ID + " IN (" + getQuestionInString(questionFilter, -1, -1) + ")" + ")"; // a pripojim se na seznam nalezenych otazek

        // The three difficulty levels first count all matching rows. They then rebuild the id list
        // with the filter's LIMIT and OFFSET over questions sorted by difficulty, so each level
        // picks one slice of that order. If counting fails (-1), the unlimited query stays.
        // BAD_ANSWERED, FAVOURITE and UNANSWERED append one more condition. Any other value
        // leaves the list unfiltered.
        switch (questionFilter.difficulty) {
            case QuestionFilter.DIFFICULTY_EASY:
            case QuestionFilter.DIFFICULTY_MEDIUM:
            case QuestionFilter.DIFFICULTY_DIFF:
                // The count comes from an extra run of the unlimited query, so getLimit and
                // getOffset can size the slice against the real number of matches.
                int rowNum = getCursorNum(query);
                if (rowNum == -1) break;

                int limit = questionFilter.getLimit(rowNum);
                int startOffset = questionFilter.getOffset(rowNum);

                // The rebuilt query still gets the sortBy ORDER BY below. The difficulty slice
                // decides which rows appear, and sortBy decides the order they are shown in.
                query = "SELECT * FROM " + OTAZKA_TABNAME +
                        " WHERE (" + OTAZKA_ID + " IN (" + getQuestionInString(questionFilter, limit, startOffset) + ")" + ")";
                break;
            case QuestionFilter.BAD_ANSWERED:
                query += "AND (" + OTAZKA_IN_TEST_BAD + ">0)";
                break;
            case QuestionFilter.FAVOURITE:
                query += "AND (" + OTAZKA_QUESTION_ID + " IN (SELECT " + FAVOURITE_QUESTION_ID + " FROM " + FAVOURITE_TABNAME + "))";
                break;
            case QuestionFilter.UNANSWERED:
                query += "AND (" + OTAZKA_IN_TEST_NUM + "=0)";
                break;
        }


        // Other values add no ORDER BY, leaving the row order to SQLite.
        switch (questionFilter.sortBy) {
            case QuestionFilter.SORT_ID: query += " " + "ORDER BY " + OTAZKA_ID; break;
            case QuestionFilter.SORT_DIFF_ASC: query += " " + "ORDER BY " + OTAZKA_OBTIZNOST + " ASC"; break;
            case QuestionFilter.SORT_DIFF_DESC: query += " " + "ORDER BY " + OTAZKA_OBTIZNOST + " DESC"; break;
            case QuestionFilter.SORT_RANDOM: query += " " + "ORDER BY RANDOM()"; break;
        }


        return query;
    }


    /**
     * Example: categories {1, 3} give "((otazka_kategorie = 1) OR (otazka_kategorie = 3))". If
     * Question.getUsedCategories throws, the result is an empty string.
     */
    private String getGroupWhere(int groupCode) {
        try {
            String groupQuery = "(";

            int[] categories = Question.getUsedCategories(groupCode);
            for (int i = 0; i < categories.length; i++) {
                if (i != 0) groupQuery += " OR ";
                groupQuery += "(" + OTAZKA_KATEGORIE + " = " + categories[i] + ")";
            }

            groupQuery += ")";
            return groupQuery;
        }catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Example: {2, 5} gives "(otazka_skupina=2) OR (otazka_skupina=5)". The caller wraps this in
     * parentheses so the OR does not escape the surrounding AND chain.
     */
    private String getUsedGroupsWhere(int[] usedGroups) {
        String usedGroupsWhere = "";
        for (int i = 0; i < usedGroups.length; i++) {
            if (i != 0) usedGroupsWhere += " OR ";
            usedGroupsWhere += "(" + OTAZKA_SKUPINA + "=" + usedGroups[i] + ")";
        }

        return usedGroupsWhere;
    }


    /**
     * Builds one wrapped subquery for one category. It keeps active questions (stav 1), drops paid
     * ones for a non-full licence when trial lists are limited, restricts to the licence's groups,
     * then orders and limits to the per-category count. The outer SELECT * FROM (...) wrapper
     * matters because SQLite allows ORDER BY and LIMIT only at the end of a UNION ALL chain, not
     * on its members, unless they sit inside a subquery.
     */
    private String getQuestionInStringForTest(int groupCode, int category, int testQuestionNumForCategory) {
        String query;

        if (!Licence.isFullVersion(groupCode) && LanguageHelper.isTrialQuestionListLimited())
            query = "SELECT * FROM (SELECT * FROM " + OTAZKA_TABNAME + " WHERE ((" + OTAZKA_STAV + " = 1) AND (" + OTAZKA_PLACENA + " <> 1)";
        else
            query = "SELECT * FROM (SELECT * FROM " + OTAZKA_TABNAME + " WHERE ((" + OTAZKA_STAV + " = 1)";


        int[] usedGroups = Question.getUsedGroups(groupCode);
        if (usedGroups != null) query += " AND (" + getUsedGroupsWhere(usedGroups) + ")";

        // The first ")" appended after the category closes the WHERE's opening "((". The final ")"
        // after the ORDER BY closes the subquery that began with "SELECT * FROM (".
        query += " AND ";
        query += ("(" + OTAZKA_KATEGORIE + "=" + category + ")"); //mezializitovane jsem to dal do jinych zavorek nez je zvykem - je tak jednodussi dodelat vice casti podle sest
        query += ")";

        // 0 draws purely at random. 1 prefers questions used in the fewest tests, with random
        // ties. 2 prefers the most often failed, then the least used, then random. Any other value
        // adds no ORDER BY and no LIMIT, so every matching question of the category is returned.
        switch (Test.questionChoose) {
            case 0:
                query += " " + "ORDER BY RANDOM()  LIMIT " + testQuestionNumForCategory;
                break;
            case 1:
                query += " " + "ORDER BY " + OTAZKA_IN_TEST_NUM + ",RANDOM()  LIMIT " + testQuestionNumForCategory;
                break;
            case 2:
                query += " " + "ORDER BY " + OTAZKA_IN_TEST_BAD + " DESC," + OTAZKA_IN_TEST_NUM + ",RANDOM()  LIMIT " + testQuestionNumForCategory;
                break;
        }

        query += ")";
        return query;
    }

    /**
     * Joins one subquery per category with UNION ALL and skips categories whose test count is zero
     * or less. Example: counts 5, 0 and 3 give two subqueries and at most 8 rows, fewer when a
     * category has too few questions. When every count is zero or less, the result is an empty
     * string.
     */
    private String getQuestionSQLStringForTest(QuestionFilter questionFilter) {
        String query = "";
        boolean bFirstInSQL = true;
        for (int i = 0; i < Question.CAT_NUM; i++) {
            int testQuestionNumForCategory = Question.getQuestionNumInTest(questionFilter.groupCode, Question.ALL_CATS[i]);
            if (testQuestionNumForCategory <= 0) continue;

            if (!bFirstInSQL) query += " UNION ALL ";
            query += getQuestionInStringForTest(questionFilter.groupCode, Question.ALL_CATS[i], testQuestionNumForCategory);
            bFirstInSQL = false;
        }

        return query;
    }

    /**
     * Returns an id-only subquery for the browse query. A category of 0 means the whole group,
     * through getGroupWhere. A non-empty anyText adds the text search. Passing -1 for limit or
     * offset skips paging.
     */
    private String getQuestionInString(QuestionFilter questionFilter, int limit, int starrtOffset) {
        String query;

        if (!Licence.isFullVersion(questionFilter.groupCode) && LanguageHelper.isTrialQuestionListLimited())
            query = "SELECT " + OTAZKA_ID + " FROM " + OTAZKA_TABNAME + " WHERE ((" + OTAZKA_STAV + " = 1) AND (" + OTAZKA_PLACENA + " <> 1)";
        else
            query = "SELECT " + OTAZKA_ID + " FROM " + OTAZKA_TABNAME + " WHERE ((" + OTAZKA_STAV + " = 1)";

        if (questionFilter.category != 0) {
            //category je nastaveno
            query += " AND (" + OTAZKA_KATEGORIE + " = " + questionFilter.category + ")";
        }
        else {
            //category neni nastaveno
            query += " AND " + getGroupWhere(questionFilter.groupCode); //opet asi mozna nebude tak efektivni
        }


        //nacitam pouze otazky daneho uzivatele - ty co patri do sady skupina
        int[] usedGroups = Question.getUsedGroups(questionFilter.groupCode);
        if (usedGroups != null) {
            query += " AND (" + getUsedGroupsWhere(usedGroups) + ")";
        }

        if (!questionFilter.anyText.isEmpty()) {
            query += " AND (" + getAnyTextWhere(questionFilter) + ")";
        }

        query += ")";
        if (limit >= 0 && starrtOffset >= 0) {
            // Paging sorts by difficulty ascending inside the subquery. LIMIT and OFFSET then take
            // one contiguous slice from easiest to hardest, which is how each difficulty level
            // picks its questions.
            query += " ORDER BY " + OTAZKA_OBTIZNOST + " ASC LIMIT " + limit + " OFFSET " + starrtOffset  ;
        }



        return query;
    }

    private String getAnyTextWhere(QuestionFilter questionFilter) {
        // apostrophes are doubled so the search text stays inside the SQL string literal
        String anyText = questionFilter.anyText.replace("'", "''");
        // Searches the question text and all five answer texts. The match is a substring match,
        // because the text is wrapped in % on both sides. Only apostrophes are escaped, so % or _
        // typed by the user still act as LIKE wildcards.
        return    "(" + OTAZKA_ZADANI_TEXT + " LIKE '%" + anyText + "%' COLLATE NOCASE)" +
                " OR (" + OTAZKA_V1_TEXT + " LIKE '%" + anyText + "%' COLLATE NOCASE)" +
                " OR (" + OTAZKA_V2_TEXT + " LIKE '%" + anyText + "%' COLLATE NOCASE)" +
                " OR (" + OTAZKA_V3_TEXT + " LIKE '%" + anyText + "%' COLLATE NOCASE)" +
                " OR (" + OTAZKA_V4_TEXT + " LIKE '%" + anyText + "%' COLLATE NOCASE)" +
                " OR (" + OTAZKA_V5_TEXT + " LIKE '%" + anyText + "%' COLLATE NOCASE)";
    }

    /**
     * Looks up by row id, not by question id. A missing row leaves the cursor unpositioned,
     * fillQuestion fails on the first read, and the result is null.
     */
    public Question getQuestion(long id)
    {
        try {
            String selectQUery = "SELECT * FROM " + OTAZKA_TABNAME + " WHERE " + OTAZKA_ID + "=" + id;
            Cursor cursor = db.rawQuery(selectQUery, null);

            if (cursor == null) return null;
            cursor.moveToFirst();
            Question question = new Question();
            if (!fillQuestion(cursor, question)) {
                cursor.close();
                return null;
            }

            cursor.close();
            return question;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The UNIQUE constraint keeps each question in favourites at most once. Favourites store the
     * question id, and the FAVOURITE browse filter matches on that same column.
     */
    private boolean createFavouriteTable() {
        if (db == null) return false;
        if (checkIfTableExists(FAVOURITE_TABNAME)) return true;

        try {
            db.execSQL("CREATE TABLE " + FAVOURITE_TABNAME + " (" +
                    FAVOURITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

                    FAVOURITE_QUESTION_ID + " INTEGER UNIQUE" +
                    ");");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public boolean setFavourite(int questionId) {
        ContentValues values = new ContentValues();
        values.put(FAVOURITE_QUESTION_ID, questionId);

        try {
            // A duplicate violates the UNIQUE constraint. Android raises that as a subclass of
            // SQLException, so adding an existing favourite returns false.
            db.insertOrThrow(FAVOURITE_TABNAME, null, values);
        } catch (SQLException e) {
            return false;
        }

        return true;
    }

    public boolean isFavourite(int questionId) {
        try {
            String selectQuery = "SELECT " + FAVOURITE_QUESTION_ID + " FROM " + FAVOURITE_TABNAME + " WHERE " + FAVOURITE_QUESTION_ID + "=" + questionId;

            Cursor cursor = db.rawQuery(selectQuery, null);
            if (cursor == null) return false;

            int num = cursor.getCount();
            cursor.close();
            return (num > 0);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    /**
     * Returns false both when the question was not a favourite and when the delete throws.
     */
    public boolean removeFavourite(int questionId) {
        try {
            int rows = db.delete(FAVOURITE_TABNAME, "(" + FAVOURITE_QUESTION_ID + "= ?)", new String[]{questionId + ""});
            return (rows > 0);
        } catch (Exception e) {
            //ignored
        }

        return false;
    }


    /////TESTING///////////

    private boolean createTestTable() {
        // Column order is read by position in getTest, 0 to 10, so both must change together. The
        // three indexes support queries by start time, group and result.
        if (db == null) return false;
        if (checkIfTableExists(TEST_TABNAME)) return true;

        try {
            db.execSQL("CREATE TABLE " + TEST_TABNAME + " (" +
                    TEST_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

                    TEST_VERSION + " INTEGER NOT NULL," +
                    TEST_START_TIME + " INTEGER NOT NULL," +
                    TEST_DURATION + " INTEGER NOT NULL," +
                    TEST_GROUP_CODE + " INTEGER NOT NULL," +
                    TEST_QUESTION_NUM + " INTEGER NOT NULL," +
                    TEST_RESULT_CODE + " INTEGER NOT NULL," +
                    TEST_CORRECT_QUESTIONS + " INTEGER NOT NULL," +
                    TEST_REACHED_TOTAL_POINTS + " INTEGER NOT NULL," +
                    TEST_SENDED_TO_SERVER + " INTEGER NOT NULL," +
                    TEST_TOTAL_POSSIBLE_POINTS + " INTEGER NOT NULL" +
                    ");");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return createTestTableIndexes();
    }


    /**
     * Statements run in sequence and the first failure skips the rest, so an index created before
     * the failure stays.
     */
    private boolean createTestTableIndexes() {
        try {
            db.execSQL(getCreateIndexSQL(TEST_TABNAME, TEST_START_TIME));
            db.execSQL(getCreateIndexSQL(TEST_TABNAME, TEST_GROUP_CODE));
            db.execSQL(getCreateIndexSQL(TEST_TABNAME, TEST_RESULT_CODE));

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }


    /**
     * One row per question of a saved test. The parent id holds the test row's _id, the order
     * holds the position in the test, and the answer order is stored as serialized text.
     * getTestQuestion reads positions 0, 2, 4 and 5.
     */
    private boolean createTestQuestionsTable() {
        if (db == null) return false;
        if (checkIfTableExists(TEST_Q_TABNAME)) return true;

        try {
            db.execSQL("CREATE TABLE " + TEST_Q_TABNAME + " (" +
                    TEST_Q_ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +

                    TEST_Q_PARENT_ID + " INTEGER NOT NULL," +
                    TEST_Q_QUESTION_ID + " INTEGER NOT NULL," +
                    TEST_Q_ORDER_IN_TEST + " INTEGER NOT NULL," +
                    TEST_Q_ANSWER_ORDER + " TEXT    NOT NULL," +
                    TEST_Q_USER_ANSWER + " INTEGER NOT NULL" +
                    ");");

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return createTestQuestionsTableIndexes();
    }

    private boolean createTestQuestionsTableIndexes() {
        try {
            db.execSQL(getCreateIndexSQL(TEST_Q_TABNAME, TEST_Q_PARENT_ID));
            db.execSQL(getCreateIndexSQL(TEST_Q_TABNAME, TEST_Q_QUESTION_ID));
            db.execSQL(getCreateIndexSQL(TEST_Q_TABNAME, TEST_Q_ORDER_IN_TEST));

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    private ContentValues getTestHeaderContentValues(Test test) {
        ContentValues values = new ContentValues();

        values.put(TEST_VERSION, test.version);
        values.put(TEST_START_TIME, test.startTime);
        values.put(TEST_DURATION, test.duration);
        values.put(TEST_GROUP_CODE, test.groupCode);
        // The stored count comes from the array length, not from test.questionNum. getTest reads
        // it back into questionNum.
        values.put(TEST_QUESTION_NUM, test.questionArr.length);
        values.put(TEST_RESULT_CODE, test.resultCode);
        values.put(TEST_CORRECT_QUESTIONS, test.totalCorrectQuestions);
        values.put(TEST_REACHED_TOTAL_POINTS, test.totalReachedPoints);
        values.put(TEST_SENDED_TO_SERVER, test.sendedToServer);
        values.put(TEST_TOTAL_POSSIBLE_POINTS, test.totalPossiblePoints);

        return values;
    }

    private boolean writeTestHeaderToDatabase(Test test) {
        ContentValues testValues = getTestHeaderContentValues(test);

        try {
            // insert returns -1 on failure, and that value lands in test.id. Header first matters:
            // writeTestItemsToDatabase uses this id as every item's parent.
            test.id = db.insert(TEST_TABNAME, null, testValues);
            return (test.id >= 0);
        }
        catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns false when no test has that id. getUnsentTestNum counts tests whose flag is 0.
     */
    public boolean writeSendedToDatabaseAttr(long testId, int value) {
        ContentValues values = new ContentValues();
        values.put(TEST_SENDED_TO_SERVER, value);

        long rows =  db.update(TEST_TABNAME, values, "(" + TEST_ID + " = ?)", new String[]{testId + ""});
        return (rows > 0);
    }

    private ContentValues getTestQuestionContentValues(int order, Question question, long parentRowId) {
        ContentValues values = new ContentValues();
        values.put(TEST_Q_PARENT_ID, parentRowId);
        // Stores the bank's question id, not the row id, so loadQuestion can later find the full
        // question by that id.
        values.put(TEST_Q_QUESTION_ID, question.questionId);
        values.put(TEST_Q_ORDER_IN_TEST, order);
        values.put(TEST_Q_ANSWER_ORDER, question.serializeAnswerOrder());
        values.put(TEST_Q_USER_ANSWER, question.userAnswer);

        return values;
    }


    /**
     * Index i becomes the stored order, which lets getTestQuestionArr rebuild the same sequence. A
     * failing insert stops the loop. Rows written before it are undone only by the enclosing
     * transaction in writeTestToDatabase.
     */
    private boolean writeTestItemsToDatabase(Test test) {
        try {
            for (int i = 0; i < test.questionArr.length; i++) {
                ContentValues questionValues = getTestQuestionContentValues(i, test.questionArr[i], test.id);

                if (db.insert(TEST_Q_TABNAME, null, questionValues) < 0) return false;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }

    public boolean writeTestToDatabase(Test test) {
        try {
            // Everything up to endTransaction is one unit. Without setTransactionSuccessful,
            // ending rolls back the header, the items and the counter updates together. A failed
            // save therefore leaves no partial test behind.
            db.beginTransaction();
            boolean bSuccess = false;

            //zapisuje header + otazky
            if (writeTestHeaderToDatabase(test) && writeTestItemsToDatabase(test)) {
                //pouzivam to, abych identifikoval nejvice chybne/nejrychlejsi otazky

                if (saveQuestionsInTestNum(test)) {
                    db.setTransactionSuccessful();
                    bSuccess = true;
                }
            }

            db.endTransaction();
            return bSuccess;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        // This is reached only after an exception. saveQuestionsInTestNum may already have ended
        // the transaction, so a second end is allowed to fail silently.
        try {
            db.endTransaction();
        }
        catch (Exception e) {
            //ignored
        }


        return false;
    }

    /**
     * Newest test first. The caller must close the cursor and can pass each row to getTest.
     */
    public Cursor getAllTestCursor() {
        try {
            return db.rawQuery("SELECT * FROM " + TEST_TABNAME + " ORDER BY " + TEST_START_TIME + " DESC", null);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Reads the cursor's current row by position and does not move it. With readQuestions, only
     * the light test rows are attached (id, question id, answer order, user answer). Question
     * texts need loadTestQuestions.
     */
    public Test getTest(Cursor testCursor, boolean readQuestions) {
        try {
            Test test = new Test();

            test.id = testCursor.getLong(0);
            test.version = testCursor.getInt(1);
            test.startTime = testCursor.getLong(2);
            test.duration= testCursor.getLong(3);
            test.groupCode = testCursor.getInt(4);
            test.questionNum = testCursor.getInt(5);
            test.resultCode = testCursor.getInt(6);
            test.totalCorrectQuestions = testCursor.getInt(7);
            test.totalReachedPoints = testCursor.getInt(8);
            test.sendedToServer = testCursor.getInt(9);
            test.totalPossiblePoints  = testCursor.getInt(10);

            if (readQuestions)
                test.questionArr = getTestQuestionArr(test.id);

            return test;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private Cursor getQuestionArrCursor(long parentId) {
        try {
            // Ordering by the stored position makes the array index equal the question's place in
            // the test.
            return db.rawQuery("SELECT * FROM " + TEST_Q_TABNAME + " WHERE " + TEST_Q_PARENT_ID + "=" + parentId + " ORDER BY " + TEST_Q_ORDER_IN_TEST, null);
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The array is sized from the row count. Zero rows give an empty array. One row that fails to
     * convert closes the cursor and returns null for the whole array.
     */
    public Question[] getTestQuestionArr(long parentId) {
        try {
            Cursor questionCursor =  getQuestionArrCursor(parentId);
            if (questionCursor == null) return null;

            Question[] questionArr = new Question[questionCursor.getCount()];
            questionCursor.moveToFirst();

            int nIndex = 0;
            while (!questionCursor.isAfterLast())
            {
                Question question = getTestQuestion(questionCursor);
                if (question == null) {
                    questionCursor.close();
                    return null;
                }

                questionArr[nIndex] = question;
                questionCursor.moveToNext();
                nIndex++;
            }

            questionCursor.close();
            return questionArr;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    private Question getTestQuestion(Cursor testQuestionCursor) {
        try {
            Question question = new Question();

            // The id here is the test-question row's own _id, not the bank row id. The stored
            // order column is not read, because array position already carries it.
            question.id = testQuestionCursor.getLong(0);
            question.questionId = testQuestionCursor.getInt(2);
            question.answerOrder = question.parseAnswerOrder(testQuestionCursor.getString(4));
            question.userAnswer = testQuestionCursor.getInt(5);

            return question;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * Replaces test.questionArr with freshly read rows, then fills each from the bank.
     * fillQuestion overwrites id with the bank row id but does not touch answerOrder or
     * userAnswer, so the saved answers survive. The loop stops at the first question not found in
     * the bank, leaving earlier entries filled and later ones light.
     */
    public boolean loadTestQuestions(Test test) {
        test.questionArr = getTestQuestionArr(test.id);
        if (test.questionArr == null) return false;

        for (int i = 0; i < test.questionArr.length; i++) {
            if (!loadQuestion(test.questionArr[i], test.questionArr[i].questionId)) return false;
        }

        return true;
    }

    /**
     * questionId is matched against OTAZKA_QUESTION_ID, and exactly one row must match. Zero or
     * several matching rows give false.
     */
    public boolean loadQuestion(Question question, int questionId) {
        try {
            Cursor fullQuestionCursor = db.rawQuery("SELECT * FROM " + OTAZKA_TABNAME + " WHERE " + OTAZKA_QUESTION_ID + "=" + questionId, null);
            if (fullQuestionCursor == null) return false;

            int count = fullQuestionCursor.getCount();
            if (count != 1) {
                fullQuestionCursor.close();
                return false;
            }

            fullQuestionCursor.moveToFirst();
            if (!fillQuestion(fullQuestionCursor, question)) {
                fullQuestionCursor.close();
                return false;
            }

            fullQuestionCursor.close();
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }


    public boolean deleteAllTests() {
        try {
            // The WHERE clause "1" matches every row. The two deletes are not in a transaction, so
            // a failure in the second leaves the headers already removed.
            db.delete(TEST_TABNAME, "1", null);
            db.delete(TEST_Q_TABNAME, "1", null);
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }


        return true;
    }


    public int getUnsentTestNum() {
        Cursor cursor = null;

        try {
            // -1 signals a failed query, and any count of zero or more is a real result.
            cursor = db.rawQuery("SELECT * FROM " + TEST_TABNAME + " WHERE " + TEST_SENDED_TO_SERVER + "=0", null);
            if (cursor == null) return -1;
            int count = cursor.getCount();

            cursor.close();
            return count;
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                cursor.close();
            } catch (Exception e2) {
                //ignored
            }
        }

        return -1;
    }


    /**
     * Writes each question's counters as given; it replaces the stored values rather than adding
     * to them. Each update's result is ignored, so a question missing from the bank does not fail
     * the save. On an exception this ends the transaction opened by writeTestToDatabase without
     * marking it successful, which rolls back the test.
     */
    private boolean saveQuestionsInTestNum(Test test) {
        try {
            for (int i = 0; i < test.questionArr.length; i++) {
                Question question = test.questionArr[i];
                saveInTestNumToDatabase(question.questionId, question.inTestNum, question.inTestBad);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            try {
                db.endTransaction();
            }
            catch (Exception e2) {
                //ignored
            }

            return false;
        }

        return true;
    }


    /**
     * Resets both counters on every question in the bank. It returns false when the table is
     * empty, and it has no catch.
     */
    public boolean removeStatistics() {
        ContentValues values = new ContentValues();
        values.put(OTAZKA_IN_TEST_NUM, 0);
        values.put(OTAZKA_IN_TEST_BAD, 0);

        long rows =  db.update(OTAZKA_TABNAME, values, null, null);
        return (rows > 0);
    }


    /**
     * Matches by question id and reports success only when exactly one row changed. When the id is
     * duplicated in the bank, every matching row is updated but the result is false.
     */
    private boolean saveInTestNumToDatabase(int questionID, int inTestNum, int inTestBad) {
        ContentValues values = new ContentValues();
        values.put(OTAZKA_IN_TEST_NUM, inTestNum);
        values.put(OTAZKA_IN_TEST_BAD, inTestBad);

        long rows =  db.update(OTAZKA_TABNAME, values, "(" + OTAZKA_QUESTION_ID + " = ?)", new String[]{questionID + ""});
        return (rows == 1);
    }


    /**
     * Null until open succeeds, and set back to null when opening throws. close does not clear it.
     */
    private SQLiteDatabase db = null;
}
