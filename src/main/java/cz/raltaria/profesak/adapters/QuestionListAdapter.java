/*
 * Shows a list of questions as rows of a ListView and lets the user mark favourites or open a
 * question in the viewer. The list starts empty and is replaced as a whole by notifyChanges, which
 * swaps it, refreshes the view and scrolls to a position on the UI thread. Each bound row reads
 * its favourite state from the database and stores its position as the tag on the star and on the
 * frame. The two click handlers use that tag to look up the question in whatever list is current
 * when the row is tapped.
 */
package cz.raltaria.profesak.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityQuestionList;
import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.activities.ChooseActionActivity;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.utils.OtherUtils;

import java.util.ArrayList;

public class QuestionListAdapter extends BaseAdapter
{
	private Activity activity = null; 
	private LayoutInflater inflater = null;
	private ListView listView = null;
	/**
	 * groupCode and category are not shown in rows; they are only passed on to the viewer when a
	 * row is tapped.
	 */
	private int groupCode = 0;
	private int category = 0;
	/**
	 * Starts empty, so getCount is 0 and nothing is drawn until notifyChanges supplies a list.
	 */
	private ArrayList<Question> qList = new ArrayList<Question>();

	
	//---------------------------------------------------------------------------------
	public QuestionListAdapter(Activity a, ListView list, int groupCode, int category) 
	{
		activity = a;
		listView = list;
		this.groupCode = groupCode;
		this.category = category;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
    public int getCount() { return qList.size(); }

	@Override
    public int getViewTypeCount() { return Question.ROW_TYPES_NUM; }
    
    /**
     * Each question's rowType must lie in 0 to ROW_TYPES_NUM minus 1, because ListView uses it to
     * pick which bucket of recycled views to reuse.
     */
    @Override
    public int getItemViewType(int position) { return qList.get(position).rowType; }
    
	@Override
    public Object getItem(int i) { return qList.get(i); }

	/**
	 * The id is just the position, so ids are not stable when the list is swapped.
	 */
	@Override
    public long getItemId(int i) { return i; }

	
    @Override
	public View getView(int position, View view, ViewGroup parent)
	{
    	// Only TYPE_QUESTION gets a layout and content. Any other type hands back the given view
    	// untouched.
    	int type = getItemViewType(position);
		
    	// A recycled view arrives from the same type bucket, so a non-null view for a question row
    	// already has the row_question layout and only needs refilling.
    	if (view == null && type == Question.TYPE_QUESTION)
    		view = inflater.inflate(R.layout.row_question, null);

	    if (type == Question.TYPE_QUESTION)
	    	fillQuestionRow(view, position);

    	return view;
	}

    // fill the question row
	private void fillQuestionRow(View view, int position)
	{
    	Question q = qList.get(position);
    	
        TextView zadaniText = (TextView)view.findViewById(R.id.questionText);				// question
		zadaniText.setText(q.zadaniText);
		
        TextView notes = (TextView)view.findViewById(R.id.notes);							// category
		notes.setText(Question.getCategoryString(activity, q.kategorie));
	
		// picture
		if (q.zadaniFile.isEmpty())
        	((ImageView)view.findViewById(R.id.singlePic)).setVisibility(View.GONE);
        else
        {
    		ImageView pic = (ImageView)view.findViewById(R.id.singlePic);	
    		pic.setVisibility(View.VISIBLE);
    		OtherUtils.setImageFromAssets(activity, pic, Question.QUESTION_TITLE_PIC_PATH, q.zadaniFile, null);
    	}

		// number in question list
        ((TextView)view.findViewById(R.id.order)).setText("");
		
        // favourite
		RelativeLayout favourite = (RelativeLayout)view.findViewById(R.id.favourite);
		// The database is opened and closed for every bind. The result is stored in the question
		// so that the star handler toggles from it.
		q.isFavourite = isFavourite(q.questionId);			
		favourite.setActivated(q.isFavourite);
		// The tag and listener are set again on every bind because a recycled row may now stand
		// for a different position.
		favourite.setTag(position);
		favourite.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onFavouritePressed(v); }});
		
		// frame
        LinearLayout frame = (LinearLayout)view.findViewById(R.id.frame);  		
		frame.setTag(position);
		frame.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { onRowPressed(v); }});

		// background in test
        if (q.inTestNum > 0) 
        	frame.setBackgroundResource(R.drawable.list_row_three_states_ok);
        else if (q.inTestBad > 0) 
        	frame.setBackgroundResource(R.drawable.list_row_three_states_bad);
        else 			
        	frame.setBackgroundResource(R.drawable.list_row_three_states);
	}

    //---------------------------------------------------------------------------------
	/*
		Check if question is favourite
	*/
	private boolean isFavourite(int questionId)
	{
		Database db = new Database();
		// If the database cannot be opened, the question is reported as not favourite.
		if (db.open(false, activity))
		{
			boolean state = db.isFavourite(questionId);
			db.close();
			return state;
		}
		else	// error open DB
			return false;
	}
	
	//---------------------------------------------------------------------------------
	/*
		Row pressed to Favourite
	*/
	private void onFavouritePressed(View v)
	{
		int pos = (Integer) v.getTag();
		Question q = qList.get(pos);
		
		// If the database cannot be opened, q.isFavourite is left as it was, and the star simply
		// keeps its current look.
		if (q.isFavourite == false)
		{
			Database db = new Database();
			if (db.open(false, activity))
			{
				q.isFavourite = db.setFavourite(q.questionId);
				db.close();
			}
		}
		else
		{
			Database db = new Database();
			if (db.open(false, activity))
			{
				// The state is the inverse of the removal result, so a removal that returns false
				// keeps the question marked as favourite.
				q.isFavourite = !db.removeFavourite(q.questionId);
				db.close();
			}
		}

		v.setActivated(q.isFavourite);
	}
	
	//---------------------------------------------------------------------------------
	/*
		Change list
	*/
	public void notifyChanges(final ArrayList<Question> questionList, final int firstPos)
	{
		// The list reference is replaced, not copied, inside the UI-thread runnable, because the
		// ListView reads the adapter on that thread.
		activity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				qList = questionList;
				
				notifyDataSetChanged();
				// Runs after notifyDataSetChanged so the position is checked against the new list
				// size.
				setSelection(firstPos);
			}
		});
	}
	
	//---------------------------------------------------------------------------------
	/*
		set opened position
	*/
	public void setSelection(final int pos)
	{
		try
		{
			// An empty list selects nothing, and an out-of-range position falls back to 0; for
			// example, pos 12 or -1 with 5 items selects row 0.
			if (qList.size() > 0)
			{
				if (pos >= 0 && pos < qList.size()) 
					listView.setSelection(pos);
				else
					listView.setSelection(0);
			}
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
	
	//---------------------------------------------------------------------------------
	// question row clicked
	private void onRowPressed(View view) 
	{	
		try
		{
			// The viewer gets the whole current list plus the tapped position, so it can move
			// through the same questions. The result returns with request code ACTIVITY_QUESTION_VIEWER.
			Intent intent = new Intent(activity, ActivityQuestionViewer.class);
			intent.putExtra(ChooseActionActivity.KEY_CATEGORY, category);
			intent.putExtra(ChooseActionActivity.KEY_GROUP_CODE, groupCode);
			intent.putExtra(ActivityQuestionViewer.VIEW_TYPE_KEY, ActivityQuestionViewer.VIEW_QUESTIONS);
			intent.putExtra(ActivityQuestionViewer.QUESTIONS_KEY, ActivityQuestionViewer.getQuestionArrayString(qList));
			// The tag holds the row position set in fillQuestionRow, which becomes the starting
			// index in the viewer.
			intent.putExtra(ActivityQuestionViewer.QUESTION_POS_KEY, ((Integer)view.getTag()).intValue());
			activity.startActivityForResult(intent, ActivityQuestionList.ACTIVITY_QUESTION_VIEWER);
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}
}
