/*
 * Flattens a Test into the payload sent to the server, adding brand, locale abbreviation, licence
 * hash, app version code and email. One question entry is built per test question, numbered from
 * 1.
 */
package cz.raltaria.profesak.json;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.Licence;

import java.io.Serializable;

public class TestForSend implements Serializable {

    public int groupCode = -1;
    public long startTime = 0;                      // start time of the test
    public long duration = 0;                       // how long did it take to complete the test
    public int resultCode = -1;                     // 0 - fulfilled, 1 - not fulfilled, 2 - bad
    public String brand = "";
    public String language = "";                    // language abbreviation
    public String hash = "";
    public int versionCode = 0;
    public String email = "";
    public int correctAnswers = 0;
    public int answersNum = 0;
    public int totalReachedPoints = 0;
    public QuestionForSend[] questions = null;

    /**
     * The test needs a non-null questionArr and built category tallies, because correctAnswers
     * sums the tallies and answersNum reads the array length before fillQuestionArr runs.
     */
    public TestForSend(final Test test, final int versionCode, final String email) {
        // The group code is translated to the server's numbering rather than copied.
        groupCode = Question.translateGroupToServer(test.groupCode);
        startTime = test.startTime;
        duration = test.duration;
        resultCode = test.resultCode;
        brand = Constants.BRAND;
        language = LanguageHelper.getLocaleAbbreviation();
        hash = Licence.getMD5();
        this.versionCode = versionCode;
        this.email = email;
        correctAnswers = test.getTotalCorrectAnswersNum();
        answersNum = test.questionArr.length;
        totalReachedPoints = test.totalReachedPoints;

        fillQuestionArr(test);
    }

    private void fillQuestionArr(Test test) {
        // An empty question array is sent as null, not as an empty list.
        if (test.questionArr == null || test.questionArr.length == 0) {
            questions = null;
        } else {
            questions = new QuestionForSend[test.questionArr.length];
            for (int i = 0; i < test.questionArr.length; i++) {
                questions[i] = new QuestionForSend(test.questionArr[i], i + 1);
            }
        }
    }
}
