/*
 * Loads the questions that match a QuestionFilter from the database in the background while a
 * progress dialog is shown. It opens the database, gets a cursor for the filter, turns the cursor
 * into a list of Question objects, then closes the cursor and the database. The list is passed to
 * the listener's onOK in the Result. Any failure to open, query or read goes to onCancel with code
 * 1.
 */
package cz.raltaria.profesak.api;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;

import java.util.ArrayList;

public class GetQuestionListAsync extends AsyncTask<Void, Void, Result>
{
	private SimpleProgressDlg progressDlg = null;
	private Context context = null;
	private QuestionFilter filter = null;
	private OkCancelListener listener = null;
	
	protected void onPreExecute()
	{
		// Runs on the UI thread before doInBackground, so the dialog is visible while the query
		// runs.
		progressDlg = new SimpleProgressDlg(context); // progress dialog
		progressDlg.show();
	}

	//---------------------------------------------------------------------------------
	public GetQuestionListAsync(Context context, QuestionFilter filter, OkCancelListener listener)
	{
		this.context = context;
		this.listener = listener;
		this.filter = filter;
	}
	
	//---------------------------------------------------------------------------------
	@Override
	protected void onPostExecute(Result result)
	{
		// A failure while dismissing is ignored, so the listener is always called.
		try { if (progressDlg.isShowing()) progressDlg.dismiss(); }
		catch (Exception ex){} // hide progress dialog
		
		if (result.getCode() == 0)
			listener.onOK(result);
		else // error
			listener.onCancel(result);
	}

	//---------------------------------------------------------------------------------
	@Override
	protected Result doInBackground(Void... arg0) 
	{
		return getQuestionList();
	}

	//---------------------------------------------------------------------------------
	/*
		get questions list from databaze
	*/
	private Result getQuestionList()
	{
		Database db = new Database();
		if (db.open(false, context))
		{
			// A null cursor means the query could not be built; the database is closed before
			// returning the error.
			Cursor cur = db.getQuestionCursor(filter);
			if (cur == null) 
			{
				db.close();
				return new Result(1, "Impossible to create cursor", null);
			}
			
			ArrayList<Question> list = db.getArrayListOfQuestions(cur);
			
			// The cursor and the database are both closed before the list is checked, so they are
			// released even when reading fails.
			try { cur.close(); }
			catch (Exception ex) { }

			db.close();
			
			if (list == null) 
				return new Result(1, "Impossible to read cursor", null);
			else // success
				return new Result(0, "OK", list); 
		}
		else return new Result(1, "Impossible to open database", null);
	}
}
