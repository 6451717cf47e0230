/*
 * A pager adapter that creates one QuestionViewFrag per entry of a Question array and passes it
 * the shared viewType, viewQuestionMode and listener through setData. Because getItemPosition
 * always reports POSITION_NONE, a notifyDataSetChanged call rebuilds every page, and that is how a
 * new viewQuestionMode reaches the pages.
 */
package cz.raltaria.profesak.frag;

import android.app.Activity;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.json.Question;

public class QuestionViewPagerAdapter extends FragmentStatePagerAdapter
{
	private Activity activity = null;
	private Question[] questionArr = null;
	private int viewType = ActivityQuestionViewer.RUN_TEST;
	/**
	 * Not set by the constructor; it starts as TEST mode until setQuestionViewMode is called.
	 */
	private int viewQuestionMode = ActivityQuestionViewer.VIEW_QUESTION_MODE_TEST;
	private QuestionViewFrag.OnDataChangedListener listener = null;

	public QuestionViewPagerAdapter(final FragmentManager fm, Activity activity, final Question[] questionArr, int viewType, QuestionViewFrag.OnDataChangedListener listener)
	{
		super(fm);
		this.viewType    = viewType;
		this.activity    = activity;
		this.questionArr = questionArr;
		this.listener    = listener;
	}

	@Override
	public Fragment getItem(int position)
	{
		final QuestionViewFrag frag = new QuestionViewFrag();
		// Each page shares the array element itself, so changes made by a fragment, such as
		// userAnswer, show up in questionArr.
		frag.setData(this.questionArr[position], this.viewType, this.viewQuestionMode, this.listener);
		return frag;
	}
	
	@Override
	public int getCount()
	{
		// A null array gives an empty pager instead of failing.
		if (this.questionArr == null) return 0;
		return this.questionArr.length;
	}

	public void setVisibility(boolean showHistory) 
	{
	}
	
	/**
	 * Affects only fragments created afterwards; call notifyDataSetChanged to rebuild the pages
	 * already shown.
	 */
	public void setQuestionViewMode(int viewMode)
	{
		this.viewQuestionMode = viewMode;
	}
	
    @Override
    public int getItemPosition(Object object) 
    {
        // vzdy vratim POSITION_NONE, aby se stranky znovu vytvorily
        return POSITION_NONE;
    }
	
}
