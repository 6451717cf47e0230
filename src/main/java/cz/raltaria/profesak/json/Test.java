/*
 * Holds one completed test: its questions, timing and result, plus per-category tallies derived
 * from the questions' answers. calculateResults rebuilds the tallies and totals from questionArr,
 * then sets resultCode from the group's pass threshold and each category's minimum. The count
 * getters read those tallies, so calculateResults or resetCalculatedItems must run before them.
 * The filtering constructor builds a copy that holds only the questions matching a filter. The
 * static questionChoose setting is shared by all instances and is loaded from or saved to shared
 * preferences.
 */
package cz.raltaria.profesak.json;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.io.Serializable;

public class Test implements Serializable {

    public final static int FULFILLED = 0;
    public final static int NOT_FULFILLED = 1;
    public final static int BAD = 2;

    public final static int NOT_SENDED_TO_SERVER = 0;
    public final static int SENDED_TO_SERVER = 1;

    public final static int UNANSWERED = 1;

    public final static int VERSION_1 = 1;

    public final static int ROW_TEST = 0;
    public final static int ROW_TYPES_NUM = 1;

    public final static int RANDOM_CHOICE = 0;

    public final static String QUESTION_CHOOSE_KEY = "Test.questionChoose";

    public long version = VERSION_1;                // version of this test format
    public long id = -1;                            // ID of this test
    public int groupCode = -1;
    public long startTime = 0;                      // start time of the test
    public long duration = 0;                       // how long did it take to complete the test
    public int resultCode = -1;                     // 0 - fulfilled, 1 - not fulfilled, 2 - bad
    public int questionNum = -1;                    // number of questions
    public int totalPossiblePoints = 0;             // maximal total points of this test
    public int sendedToServer = NOT_SENDED_TO_SERVER;
    /**
     * Must be non-null before calculateResults, incrementInTestQuestions or the filtering
     * constructor, because each of them reads its length.
     */
    public Question[] questionArr = null;
    /**
     * Starts with CAT_NUM null slots. resetCalculatedItems fills them, and the total getters
     * dereference every slot, so they throw until it has run. The array is indexed by a question's
     * category order, not by its category code.
     */
    private AnswersByCat[] answersByCatArr = new AnswersByCat[Question.CAT_NUM];
    public int totalReachedPoints = 0;
    public int totalCorrectQuestions = 0;
    public int rowType = ROW_TEST;

    /**
     * Static, so one value serves every Test in the process; readPreferences and savePreferences
     * set it.
     */
    public static int questionChoose = RANDOM_CHOICE;

    public Test(){}
    
    /**
     * Copies the scalar results and keeps only the questions that pass questionFilter.
     * answersByCatArr is the same array object as the source's until either test calls
     * resetCalculatedItems, which assigns a fresh one. The Question objects are shared by both
     * tests.
     */
    public Test(Test test, int questionFilter){
        version = test.version;
        id = test.id;
        groupCode = test.groupCode;
        startTime = test.startTime;
        duration = test.duration;
        resultCode = test.resultCode;
        questionNum = test.questionNum;
        totalPossiblePoints = test.totalPossiblePoints;
        sendedToServer = test.sendedToServer;
        totalReachedPoints = test.totalReachedPoints;
        totalCorrectQuestions = test.totalCorrectQuestions;
        rowType = test.rowType;
        answersByCatArr = test.answersByCatArr;
        questionArr = getQuestionArr(test.questionArr, questionFilter);
    }

    private Question[] getQuestionArr(final Question[] questionArr, final int filter) {
        int count = 0;
        for (int i = 0; i < questionArr.length; i++) {
            if (addQuestionToArr(questionArr[i], filter)) {
                count++;
            }
        }

        // When nothing matches, the full input array comes back rather than an empty one.
        // Filtering WRONG on a test where every answer is correct, or passing an unknown filter,
        // therefore yields all questions.
        if (count == 0) {
            return questionArr;
        }

        // The second pass repeats the same predicate, so newArr is filled in source order and uses
        // exactly count slots.
        Question[] newArr = new Question[count];
        int j = 0;
        for (int i = 0; i < questionArr.length; i++) {
            if (addQuestionToArr(questionArr[i], filter)) {
                newArr[j++] = questionArr[i];
            }
        }
        return newArr;
    }

    // filter 0 - all questions, 5 - incorrectly answered, 6 - correctly answered
    private boolean addQuestionToArr(final Question question, final int filter) {
        switch (filter) {
            case QuestionFilter.ALL:
                return true;
            case QuestionFilter.WRONG:
                return !question.isAnswerCorrect();
            case QuestionFilter.CORRECT:
                return question.isAnswerCorrect();
            default:
                return false;
        }
    }

    /**
     * Per-category tally. As a non-static inner class, each instance refers to the Test that
     * created it.
     */
    public class AnswersByCat implements Serializable{
        public int num = 0;             // total number of questions within this category
        public int correctAnswers = 0;  // answers which are ok
        public int mistakes = 0;        // mistakes
        public int answerred = 0;       // answers which were answered (disregarding if they were ok or not)

        @Override
        public String toString() {
            return "Num = " + num + ", correct = " + correctAnswers + ", mistakes = " + mistakes + ", answerred = " + answerred;
        }
    }

    /**
     * Replaces the category array with a fresh one, so a copy that shares the old array is
     * unaffected, and zeroes the totals. resultCode is left as it was; calculateResults overwrites
     * it afterwards.
     */
    public void resetCalculatedItems() {
        answersByCatArr = new AnswersByCat[Question.CAT_NUM];
        for (int i = 0; i < answersByCatArr.length; i++) {
            if (answersByCatArr[i] == null) {
                answersByCatArr[i] = new AnswersByCat();
            }
            answersByCatArr[i].num = 0;
            answersByCatArr[i].correctAnswers = 0;
            answersByCatArr[i].mistakes = 0;
            answersByCatArr[i].answerred = 0;
        }

        totalReachedPoints = 0;
        totalPossiblePoints = 0;
        totalCorrectQuestions = 0;
    }

    /**
     * Updates each question's streak counters: a correct answer extends inTestNum and clears
     * inTestBad, and a wrong one does the opposite. Example: correct, correct, then wrong across
     * three tests gives inTestNum 1, 2, 0 and inTestBad 0, 0, 1.
     */
    public void incrementInTestQuestions() {
        for (int i = 0; i < questionArr.length; i++) {
            final Question question = questionArr[i];

            if (question.isAnswerCorrect()) {
                question.inTestNum++;
                question.inTestBad = 0;
            } else {
                question.inTestNum = 0;
                question.inTestBad++;
            }
        }
    }

    /**
     * Rebuilds totals and category tallies from questionArr, then sets resultCode; it always
     * returns true.
     */
    public boolean calculateResults() {
        // Every counter below is incremented rather than assigned, so without this reset repeated
        // calls would accumulate.
        resetCalculatedItems();

        for (int i = 0; i < questionArr.length; i++) {
            final Question question = questionArr[i];
            // calculate possible points
            totalPossiblePoints += question.body;

            // calculate reached points by categories
            AnswersByCat answersByCat = answersByCatArr[question.getCategoryOrder()];
            // Each question counts toward num and toward exactly one of correctAnswers or
            // mistakes, so per category num equals their sum.
            answersByCat.num++;
            if (question.isAnswerCorrect()) {
                answersByCat.correctAnswers++;
                totalReachedPoints += question.body;
                totalCorrectQuestions++;
            } else {
                answersByCat.mistakes++;
            }

            // Answered is tracked apart from correctness: any userAnswer of zero or more counts,
            // and a negative value is left out.
            if (question.userAnswer >= 0) {
                answersByCat.answerred++;
            }
        }

        // store result
        int necessaryPoints = Question.getTestNecessaryPoints(groupCode);
        // A positive threshold is a point minimum; zero or a negative value is the negated number
        // of correct questions needed. Example: -18 passes with 18 or more correct questions, and
        // 0 passes on totals whatever the answers.
        if (necessaryPoints > 0) {
            if (totalReachedPoints >= necessaryPoints) {
                resultCode = FULFILLED;
                // A pass on totals is provisional, because tryCats can still downgrade it to
                // NOT_FULFILLED.
                tryCats();
            } else {
                resultCode = NOT_FULFILLED;
            }
        } else {
            if (totalCorrectQuestions >= -necessaryPoints) {
                resultCode = FULFILLED;
                tryCats();
            } else {
                resultCode = NOT_FULFILLED;
            }
        }

        return true;
    }

    /**
     * Checks only categories that had questions. The first one whose correct answers fall below
     * its group minimum sets NOT_FULFILLED and ends the loop. Example: 3 questions, 1 correct and
     * a minimum of 2 fails the whole test.
     */
    private void tryCats() {
        for (int i = 0; i < answersByCatArr.length; i++) {
            AnswersByCat answersByCat = answersByCatArr[i];
            if (answersByCat.num > 0) {
                int catNecessaryAnswers = Question.getTestNecessaryAnswers(groupCode, Question.getCategoryFromOrder(i));
                if (answersByCat.correctAnswers < catNecessaryAnswers) {
                    resultCode = NOT_FULFILLED;
                    break;
                }
            }
        }
    }

    /**
     * Sums num over all categories, which after calculateResults equals the number of questions.
     */
    public int getTotalAnswersNum() {
        int tot = 0;
        for (int i = 0; i < answersByCatArr.length; i++) {
            tot += answersByCatArr[i].num;
        }
        return tot;
    }

    public int getTotalCorrectAnswersNum() {
        int totalCorrectAnswers = 0;
        for (int i = 0; i < answersByCatArr.length; i++) {
            totalCorrectAnswers += answersByCatArr[i].correctAnswers;
        }
        return totalCorrectAnswers;
    }

    public int getTotalMistakesNum() {
        int totalIncorrect = 0;
        for (int i = 0; i < answersByCatArr.length; i++) {
            totalIncorrect += answersByCatArr[i].mistakes;
        }
        return totalIncorrect;
    }

    /**
     * Counts questions with a non-negative userAnswer, whether right or wrong.
     */
    public int getTotalAnswerredNum() {
        int totalAnswerred = 0;
        for (int i = 0; i < answersByCatArr.length; i++) {
            totalAnswerred += answersByCatArr[i].answerred;
        }
        return totalAnswerred;
    }

    /**
     * Takes a category code, not an order index. Any exception, such as an index outside the
     * array, is printed and yields null.
     */
    public AnswersByCat getAnswersByCat(final int code) {
        try {
            return answersByCatArr[Question.getCategoryOrder(code)];
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the category codes, in order-index order, of categories with at least one question.
     * It returns null when no category has questions or on any exception. Null slots are skipped,
     * so before the tallies are built it returns null instead of throwing.
     */
    public int[] getUsedCategories(final int groupCode) {
        try {
            int catNum = 0;
            for (int i = 0; i < answersByCatArr.length; i++) {
                if (answersByCatArr[i] != null && answersByCatArr[i].num > 0) {
                    catNum++;
                }
            }

            if (catNum == 0) {
                return null;
            }

            int j = 0;
            final int[] catCodes = new int[catNum];
            for (int i = 0; i < answersByCatArr.length; i++) {
                if (answersByCatArr[i] != null && answersByCatArr[i].num > 0) {
                    catCodes[j++] = Question.getCategoryFromOrder(i);
                }
            }

            return catCodes;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Pass the preferences that savePreferences writes to, which are the context's default ones,
     * or the saved choice is not seen.
     */
    public static void readPreferences(final SharedPreferences prefs) {
        // Falls back to RANDOM_CHOICE when nothing is stored yet.
        questionChoose = prefs.getInt(QUESTION_CHOOSE_KEY, RANDOM_CHOICE);
    }

    /**
     * Updates the static field first, then writes it with commit, which blocks until the value is
     * stored.
     */
    public static void savePreferences(final Context context, final int questionChoose) {
        Test.questionChoose = questionChoose;

        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt(QUESTION_CHOOSE_KEY, Test.questionChoose);
        editor.commit();
    }
}
