/*
 * Shows saved test results as ListView rows and opens a chosen test in the result viewer.
 * notifyChanges replaces the whole list on the UI thread. Tapping a row starts an AsyncTask that
 * shows a progress dialog and loads that test's questions from the database into the Test object
 * off the UI thread. On success it serializes the filled Test to JSON with Gson and starts
 * ActivityViewTestResult for a result. Rows keep their position as the frame's tag, and the click
 * handler uses it to find the test.
 */
package cz.raltaria.profesak.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityResultsList;
import cz.raltaria.profesak.activities.ActivityViewTestResult;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.Test;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

import java.util.ArrayList;

public class TestListAdapter extends BaseAdapter
{
	private Activity activity = null; 
	private ListView listView = null;
	private LayoutInflater inflater = null;
	private ArrayList<Test> tList = new ArrayList<Test>();
	
	//---------------------------------------------------------------------------------
	public TestListAdapter(Activity a, ListView list) 
	{
		activity = a;
		listView = list;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
    public int getCount() { return tList.size(); }

	@Override
    public int getViewTypeCount() { return Test.ROW_TYPES_NUM; }
    
    @Override
    public int getItemViewType(int position) { return tList.get(position).rowType; }
    
	@Override
    public Object getItem(int i) { return tList.get(i); }

	@Override
    public long getItemId(int i) { return i; }

	
    @Override
	public View getView(int position, View view, ViewGroup parent)
	{
    	// Only ROW_TEST gets a layout and content. Any other type hands back the given view
    	// untouched.
    	int type = getItemViewType(position);
		
    	// A non-null view from the same view-type bucket already has the row_test layout, so only
    	// its contents are refilled.
    	if (view == null && type == Test.ROW_TEST)
    		view = inflater.inflate(R.layout.row_test, null);

	    if (type == Test.ROW_TEST)
	    	fillTestRow(view, position);

    	return view;
	}

    // fill the test row
	private void fillTestRow(View view, int position)
	{
    	Test t = tList.get(position);
    	
        TextView groupName = (TextView)view.findViewById(R.id.groupName);
    	groupName.setText(Question.getGroupNameShortString(activity, t.groupCode));

        TextView dateTime = (TextView)view.findViewById(R.id.dateTime);
    	dateTime.setText(OtherUtils.formatDateTimeForUser(activity, t.startTime));
    	
        // Only FULFILLED gets the correct icon; every other result code shows the mistake icon.
        if (t.resultCode == Test.FULFILLED)
        	((TextView)view.findViewById(R.id.iconResult)).setBackgroundResource(R.drawable.answer_icon_correct);
        else
        	((TextView)view.findViewById(R.id.iconResult)).setBackgroundResource(R.drawable.answer_icon_mistake);
       
        TextView answersInfo = (TextView)view.findViewById(R.id.answersInfo);

        // Builds text such as "<correct_answers> 18 <correct_from> 20" from the two string
        // resources and the counts.
        answersInfo.setText(
        	activity.getString(R.string.correct_answers) 
        	+ " " + t.totalCorrectQuestions +  " " + 
            activity.getString(R.string.correct_from) + " " 
        	+ t.questionNum);
       
        TextView reachedPoints = (TextView)view.findViewById(R.id.reachedPoints);
    	reachedPoints.setText("" + t.totalReachedPoints);

		ImageView groupLogo = (ImageView)view.findViewById(R.id.groupLogo);
		// Both branches set the visibility of the sent icon and of the logo, so a recycled row
		// never keeps the previous test's icons. A group with no icon (resId -1) hides the logo.
		if (t.sendedToServer == Test.NOT_SENDED_TO_SERVER)
    	{
			ImageView sended = (ImageView)view.findViewById(R.id.sended);
    		sended.setVisibility(View.GONE);
    		
    		int resId = Question.getGroupIcon3ResId(t.groupCode);
    		if (resId == -1)
    			groupLogo.setVisibility(View.GONE);
    		else
    		{
    			groupLogo.setVisibility(View.VISIBLE);
    			groupLogo.setImageResource(resId);
    		}
    	}
		else 	// sended
		{
			ImageView sended = (ImageView)view.findViewById(R.id.sended);
    		sended.setVisibility(View.VISIBLE);
			groupLogo.setVisibility(View.GONE);
		}

		// total points progress
		ProgressBar sumBar = (ProgressBar)view.findViewById(R.id.totalPointsProgress);
		// Setting the max first keeps the progress from being clamped to a smaller maximum left
		// over from a recycled row; for example, 35 reached of 50 possible fills 70%.
		sumBar.setMax(t.totalPossiblePoints);
		sumBar.setProgress(t.totalReachedPoints);
		
		// frame
        LinearLayout frame = (LinearLayout)view.findViewById(R.id.frame);  		
		frame.setTag(position);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onRowPressed(v); }});
	}

    //---------------------------------------------------------------------------------
	/*
		Change list
	*/
	public void notifyChanges(final ArrayList<Test> testList)
	{
		// Unlike the question adapter, this does not restore a scroll position.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				tList = testList;
				notifyDataSetChanged();
			}
		});
	}
	
	//---------------------------------------------------------------------------------
	// test row clicked
	private void onRowPressed(View view) 
	{	
		// The tag is unboxed to the row index. The task fills that Test object in place.
		new ShowTestInViewTestActivity(tList.get((Integer) view.getTag())).execute();
	}

	//---------------------------------------------------------------------------------
	// Open activity to show test
	private class ShowTestInViewTestActivity extends AsyncTask<Void, Void, Result> 
	{
		/**
		 * Written by loadTestQuestions on the background thread, then read on the UI thread in
		 * onPostExecute to build the JSON.
		 */
		private Test test = null;
		private SimpleProgressDlg progressDlg = null;
		
		//---------------------------------------------------------------------------------
		public ShowTestInViewTestActivity(Test t)
		{
			test = t;
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Created here, because onPreExecute runs on the UI thread before doInBackground.
			progressDlg = new SimpleProgressDlg(activity);
			progressDlg.show();
		}

		@Override
		protected void onPostExecute(Result result)
		{
			// Any failure while dismissing is ignored, so the result is still handled.
			try { if (progressDlg.isShowing()) progressDlg.dismiss(); }
			catch (Exception ex){} // hide dialog
			
			// A nonzero code opens nothing and shows no message; the dialog is simply gone.
			if (result.getCode() == 0)
			{
					try
					{
						// serializeNulls writes null fields as explicit JSON nulls instead of
						// leaving them out.
						Gson gson = new GsonBuilder().serializeNulls().create();
						String testJson = gson.toJson(test);

		            	Intent intent = new Intent(activity, ActivityViewTestResult.class);
						intent.putExtra(ActivityViewTestResult.KEY_TEST_JSON, testJson);
						activity.startActivityForResult(intent, ActivityResultsList.ACTIVITY_VIEW_TEST);
					}
					catch (Exception ex) { ex.printStackTrace(); }	
			}
		}

		@Override
		protected Result doInBackground(Void... arg0)
		{
			return loadTestQuestionFromDatabase();
		}
		
		/**
		 * Returns code 0 when the questions load and 1 when the database cannot be opened or the
		 * load fails. The database is closed on both paths after a successful open.
		 */
		private Result loadTestQuestionFromDatabase()
		{
			Database db = new Database();
			if (db.open(false, activity))
			{
				if (db.loadTestQuestions(test))
				{
					db.close();
					return new Result(0, "OK");
				}
				else 
				{ 
					db.close();
					return new Result(1, "Impossible to read questions", null); 
				} 
			}
			else return new Result(1, "Impossible to open database", null);
		}
	}
}
