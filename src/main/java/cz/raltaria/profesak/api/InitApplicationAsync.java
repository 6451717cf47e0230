/*
 * Loads the question set into the database in the background while a circular progress dialog is
 * shown. onPreExecute runs on the UI thread and fixes orientation and shows the dialog.
 * doInBackground opens Database, compares the stored question-set version and, if it is lower,
 * rebuilds the question table from a JSON asset read with a streaming JsonReader. onPostExecute
 * restores orientation, dismisses the dialog and passes the Result to the listener. The progress
 * counter is raised on the worker thread and posted to the dialog through runOnUiThread; the
 * question counters are only logged.
 */
package cz.raltaria.profesak.api;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;

import java.io.IOException;
import java.io.InputStreamReader;

public class InitApplicationAsync extends AsyncTask<Void, Void, Result> {

    private Activity activity;
    private OkCancelListener listener;
    private SimpleProgressDlg progressDlg = null;
    /**
     * Raised once before each import step and once per question object. With 100 questions the
     * dialog moves 1, 2, 3, then 4 through 103, and ends at 104 before the indexes are recreated.
     */
    private int progress = 0;
    /**
     * These counters accumulate across parseQuestionArray calls, are never reset, and are used
     * only in the debug log.
     */
    int allQuestionNum = 0;
    int badQuestionNum = 0;


    /**
     * The activity is reused for orientation, the dialog, asset access, opening the database and
     * posting progress to the UI thread.
     */
    public InitApplicationAsync(Activity activity, OkCancelListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    protected void onPreExecute(){

        // Paired with setDefaultOrientation in onPostExecute, so the orientation stays fixed for
        // the whole background run.
        ActivityMain.fixCurrentOrientation(activity);

        progressDlg = new SimpleProgressDlg(activity);
        progressDlg.setType(SimpleProgressDlg.TYPE_CIRCLE_PROGRESS);
        progressDlg.show();
        // Progress starts at 0 here; setProgress later only pushes values while the dialog is
        // showing.
        progressDlg.setProgress(0);
    }

    @Override
    protected void onPostExecute(Result result){

        // result is never null here, because initDatabase returns a Result on every path.
        ActivityMain.setDefaultOrientation(activity);

        // Any exception from the dismissal is swallowed, so a dialog whose window has gone cannot
        // stop the listener from being called.
        try {
            if(progressDlg.isShowing()){
                progressDlg.dismiss();
            }
        } catch (Exception e) {
        }
        // Code 0 is the only success; both failure paths in initDatabase use code 1.
        if(result.getCode() == 0){
            listener.onOK(result);
        }
        else {
            listener.onCancel(result);
        }
    }

    @Override
    protected Result doInBackground(Void... voids) {
        return initDatabase();
    }

    /**
     * The database is closed after the question check whether it succeeds or fails. When open
     * fails there is nothing to close, and the error Result is returned at once.
     */
    private Result initDatabase() {
        Database database = new Database();
        if(!database.open(true, activity)){
            return new Result(1, "SystemMessage: database error");
        }

        if(!checkQuestionSet(activity, database)){
            database.close();
            return new Result(1, "SystemMessage: question set error");
        }

        database.close();
        return new Result(0, "OK");
    }

    /**
     * Returns true when no import is needed or when the import fully succeeds, and false only when
     * the import fails.
     */
    private boolean checkQuestionSet(Activity activity, Database database) {
        // A missing value reads as 0, so a first start always imports. A stored version of
        // OTAZKY_VERSION or more skips the import entirely.
        if (database.getSystemInt(Constants.OTAZKY_VERSION_KEY, 0) < Constants.OTAZKY_VERSION) {return importQuestionSet(activity, database);}
        return true;
    }

    /**
     * The steps before the import bring progress to 3. Each question then adds one, and one more
     * is added before the indexes are recreated.
     */
    private boolean importQuestionSet(Context context, Database database) {
        // The steps run in this order: drop indexes, clear questions, import, recreate indexes,
        // record OTAZKY_VERSION. The version is written last, so a failure at any step leaves it
        // lower and the next start repeats the whole import.
        progress = progress + 1; setProgress();
        if(!database.dropAllQuestionTabIndexes()){return false;}
        progress = progress + 1; setProgress();
        if(!database.deleteAllQuestions()){return false;}
        progress = progress + 1; setProgress();
        if(!importJsonFromAssets(context, database, LanguageHelper.getJsonQuestionsFileName())){return false;}
        progress = progress + 1; setProgress();
        if(!database.createAllQuestionTabIndexes()){return false;}
        if(!database.putSystemInt(Constants.OTAZKY_VERSION_KEY, Constants.OTAZKY_VERSION)){return false;}
        return true;
    }

    /**
     * The asset is read through InputStreamReader with the platform default charset. Any exception
     * during opening or parsing closes whatever was opened and returns false. Because
     * parseQuestions returns code 0 whenever it completes, success in practice means the whole
     * stream parsed without throwing.
     */
    private boolean importJsonFromAssets(Context context, Database database, String jsonFilenName) {
        InputStreamReader inputStreamReader = null;
        JsonReader reader = null;
        Result result = null;
        try {
            inputStreamReader = new InputStreamReader(context.getAssets().open(jsonFilenName));
            reader = new JsonReader(inputStreamReader);
            result = parseQuestions(database, reader);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if (inputStreamReader != null) {
                    inputStreamReader.close();
                }
            } catch (IOException e1) {
                e.printStackTrace();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException e1) {
                e.printStackTrace();
            }
            return false;
        }
        try {
            inputStreamReader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result.getCode() == 0;
    }

    /**
     * Expects a top-level JSON object and remembers the last key read. Only an array under a key
     * equal to "otazka", compared ignoring case, is imported; every other value is skipped. For
     * example, {"x":1,"OTAZKA":[...]} skips 1 and imports the array.
     */
    public Result parseQuestions(Database database, JsonReader reader) throws Exception {
        String name = "";

        reader.beginObject();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            switch (token) {
                case BEGIN_ARRAY:
                    if(name.equalsIgnoreCase("otazka")){
                        parseQuestionArray(database, reader);
                    }
                    else{
                        reader.skipValue();
                    }
                    break;
                case NAME:
                    name = reader.nextName();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        return new Result(0, "Parse OK\n\n");
    }

    /**
     * Each object element counts toward allQuestionNum and moves the progress on. Elements that
     * are not objects are skipped without counting. Bad questions are only counted and never fail
     * the import, but malformed JSON throws and aborts it.
     */
    public  boolean parseQuestionArray(Database database, JsonReader reader) throws Exception {
        Question question;

        reader.beginArray();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            switch (token) {
                case BEGIN_OBJECT:
                    allQuestionNum = allQuestionNum + 1;
                    progress = progress + 1; setProgress();
                    question = getQuestion(reader);
                    // A question counts as bad when getQuestion returns null, when validate fails,
                    // or when insertQuestion returns false. Only a question that passes validate
                    // reaches the database.
                    if(question != null){
                        if (!question.validate()) {
                            badQuestionNum = badQuestionNum + 1;
                        }
                        else {
                            if (!database.insertQuestion(question)){
                                badQuestionNum = badQuestionNum + 1;
                            }
                        }
                    }
                    else {
                        badQuestionNum = badQuestionNum + 1;
                    }
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endArray();
        Log.d("AAA","All Questions = "+ allQuestionNum + ", Bad Questions = "+ badQuestionNum);
        return true;
    }

    /**
     * Only STRING values are read. A JSON number, boolean, null or nested value is skipped, so
     * "body":"5" sets body to 5 while "body":5 leaves the field at its default.
     */
    public Question getQuestion(JsonReader reader) throws Exception{

        Question question = new Question();
        String name = "";
        boolean isQuestionCorrupt = false;

        reader.beginObject();
        while (reader.hasNext()) {
            JsonToken token = reader.peek();
            switch (token) {
                case STRING:
                    String value = reader.nextString();
                    try {
                        int propertyId = -1;
                        // Maps a key to an index and then the index to a field in a second switch.
                        // "kod" maps to 1, which has no case below, so its value is read and
                        // dropped. Unknown keys stay at -1 and are ignored.
                        switch (name) {
                            case "id" : propertyId = 0; break;
                            case "kod" : propertyId = 1; break;
                            case "kategorie" : propertyId = 2; break;
                            case "skupina" : propertyId = 3; break;
                            case "zadani_text" : propertyId = 4; break;
                            case "zadani_file" : propertyId = 5; break;
                            case "v1_text" : propertyId = 6; break;
                            case "v1_file" : propertyId = 7; break;
                            case "v2_text" : propertyId = 8; break;
                            case "v2_file" : propertyId = 9; break;
                            case "v3_text" : propertyId = 10; break;
                            case "v3_file" : propertyId = 11; break;
                            case "v4_text" : propertyId = 12; break;
                            case "v4_file" : propertyId = 13; break;
                            case "v5_text" : propertyId = 14; break;
                            case "v5_file" : propertyId = 15; break;
                            case "spravne" : propertyId = 16; break;
                            case "body" : propertyId = 17; break;
                            case "placena" : propertyId = 18; break;
                            case "demo_test" : propertyId = 19; break;
                            case "vysvetleni": propertyId = 20; break;
                            case "stav": propertyId = 21; break;
                            case "obtiznost": propertyId = 22; break;
                        }
                        switch (propertyId) {
                            // Integer.valueOf throws on text such as "3a". The outer catch then
                            // marks the whole question corrupt, so getQuestion returns null for
                            // it.
                            case 0: question.questionId = Integer.valueOf(value); break;
                            case 2: question.kategorie = Question.getCategoryForImport(Integer.valueOf(value)); break;
                            case 3: question.skupina = Integer.valueOf(value); break;
                            case 4: question.zadaniText = value; break;
                            case 5: question.zadaniFile = value; break;
                            // Entries v1 to v5 fill array slots 0 to 4, text and file in the same
                            // slot.
                            case 6: question.vText[0] = value; break;
                            case 7: question.vFile[0] = value; break;
                            case 8: question.vText[1] = value; break;
                            case 9: question.vFile[1] = value; break;
                            case 10: question.vText[2] = value; break;
                            case 11: question.vFile[2] = value; break;
                            case 12: question.vText[3] = value; break;
                            case 13: question.vFile[3] = value; break;
                            case 14: question.vText[4] = value; break;
                            case 15: question.vFile[4] = value; break;
                            // Only the first slot of spravne is filled from the single "spravne"
                            // value.
                            case 16: question.spravne[0] = Integer.valueOf(value); break;
                            case 17: question.body = Integer.valueOf(value); break;
                            case 18: question.placena = Integer.valueOf(value); break;
                            case 19: question.demoTest = Integer.valueOf(value); break;
                            case 20: question.vysvetleni = value; break;
                            case 21: question.stav = Integer.valueOf(value); break;
                            case 22:
                                // Unlike the other numeric keys, a non-numeric "obtiznost" falls
                                // back to the default and does not mark the question corrupt.
                                try {
                                    question.obtiznost = Integer.valueOf(value);
                                } catch (NumberFormatException e) {
                                    question.obtiznost = Question.OTAZKY_DEFAULT_OBTIZNOST;
                                }
                                break;
                        }
                    }
                    catch (Exception e){
                        // Reading goes on after a bad value so that the reader consumes the rest
                        // of this object and stays aligned on the next array element.
                        isQuestionCorrupt = true;
                    }
                    break;
                case NAME:
                    name = reader.nextName();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();

        if(isQuestionCorrupt){
            return null;
        }

        return question;
    }

    /**
     * Runs on the worker thread. The Runnable reads progress when it executes on the UI thread, so
     * it may show a later value than when it was posted. Any exception is swallowed, so a failed
     * update never stops the import.
     */
    private void setProgress() {
        try {
            if(progressDlg.isShowing()){
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        progressDlg.setProgress(progress);
                    }
                });
            }
        } catch (Exception e) {
        }
    }

}
