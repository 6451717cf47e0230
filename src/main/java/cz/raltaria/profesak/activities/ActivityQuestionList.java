/*
 * Shows the questions of one group and category in a list, loaded through GetQuestionListAsync
 * using a QuestionFilter. onCreate reads the category and group code from the launching intent and
 * restores the filter and the saved scroll row. It then builds the adapter and starts the first
 * load. The filter dialog's OK and a long press on the filter frame both reload through
 * getQuestionListAsync with the same filter object. onDestroy saves the filter together with the
 * current top row. When the question viewer returns, the rows are redrawn and the list jumps to
 * the last viewed question if that question is off screen.
 */
package cz.raltaria.profesak.activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.R;
import cz.raltaria.profesak.adapters.QuestionListAdapter;
import cz.raltaria.profesak.api.GetQuestionListAsync;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.dlgs.QuestionFilterDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.json.QuestionFilter;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

import java.util.ArrayList;

/**
 * Класс, отвечающий за окно отображения списка вопросов. 
 * 
 */
public class ActivityQuestionList extends FragmentActivity{

	/**
	 * Request code matched in onActivityResult to recognise a return from the question viewer;
	 * ActivityRunTest also starts the viewer with it.
	 */
	public static final int ACTIVITY_QUESTION_VIEWER =   12000;
	
	private int			category	= 0;
	private int groupCode = -1;
	/**
	 * Row restored from the saved filter and handed to the adapter on the first successful load
	 * only; it is then set to -1.
	 */
	private int lastFirstVisibleItem = -1;
	
	private QuestionFilter      filter 				= new QuestionFilter(); 
	private ArrayList<Question>	list 				= new ArrayList<Question>();
	private QuestionListAdapter adapter				= null;
	
    /**
     * Метод вызывается при первом открывании окна.
     * 
     * @param savedInstanceState состояние сохранения
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question_list);

		readPreferences();
		LanguageHelper.onCreate(this);
		Intent intent = getIntent();
		
		// Assumes the intent carries extras; getInt yields 0 for a missing key.
		category = intent.getExtras().getInt(ChooseActionActivity.KEY_CATEGORY);
		groupCode = intent.getExtras().getInt(ChooseActionActivity.KEY_GROUP_CODE);
		
		// Group and category are put on the filter before load() and loadFirstVisibleItem() run.
		filter.category = category;
		filter.groupCode = groupCode;
		filter.load(this);
		
		lastFirstVisibleItem = filter.loadFirstVisibleItem(this);
		ListView listView = (ListView) this.findViewById(R.id.list);
		// The adapter is stored in the field because the load callback later calls notifyChanges
		// on it.
		listView.setAdapter(adapter = new QuestionListAdapter(this, listView, groupCode, category));
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_default)));
		listView.setDividerHeight(Constants.LIST_DIVIDER_HEIGHT);
		setListeners();
		setTitle();
		// The load is started last, once the adapter field and listeners exist.
		getQuestionListAsync();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	
    	if (requestCode == ActivityQuestionList.ACTIVITY_QUESTION_VIEWER)
	    	onQuestionViewerFinish(data);
    }
	
	protected void onDestroy() {
		
		super.onDestroy();
		
		ListView listView = (ListView) findViewById(R.id.list);
		// The current top row is stored with the filter so the next onCreate can restore it
		// through loadFirstVisibleItem.
		filter.save(this, listView.getFirstVisiblePosition());
	}
	
	/** Определить нажатие кнопки "Назад" */
	public void onBackPressed()
	{
		dismissActivity();
	}
	
	/** Определить нажатие кнопки "Назад" */
	public void onBackButtonPressed(View v)
	{
		dismissActivity();
	}

	/** Определить нажатие кнопки "Filter" */
	public void onFilterPressed(View v)
	{
		// The dialog works on the activity's own filter, so pressing OK only needs to reload with
		// it.
		new QuestionFilterDlg(this, filter, new QuestionFilterDlg.OKListener(){

			public void okPressed() {
				getQuestionListAsync();
			}
			
		}).show();
	}
	
	/**
	 * Метод, считывающий настройки сохранения состояния экрана.
	 */
	private void readPreferences() {
		
		ActivityMain.setKeepScreenOn(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ActivityMain.keepScreenOn", false));
	}
	
	/**
	 * Метод вызова закрытия окна.
	 */
	private void dismissActivity() {
		
		finish();
	}
	
    /**
     * Метод, устанавливающий слушатели на клик во фрейма.
     */
	private void setListeners() {
		
		LinearLayout filterFrame = (LinearLayout) findViewById(R.id.filter);
		filterFrame.setOnLongClickListener(new View.OnLongClickListener(){

			public boolean onLongClick(View v) {

				// A long press clears the filter and reloads the full list, returning true so no
				// normal click follows.
				OtherUtils.vibrate(ActivityQuestionList.this, Constants.LONG_CLICK_VIBRATE_TIME);
				filter.reset();
				getQuestionListAsync();
				
				return true;
			}
		});
	}
	
	private void setTitle() {
		
		((TextView) findViewById(R.id.groupName)).setText(Question.getGroupNameShortString(this, groupCode));
		((TextView) findViewById(R.id.titleName)).setText(Question.getShortCategoryString(this, category));
	}
	
	private void getQuestionListAsync() {
		
		new GetQuestionListAsync(ActivityQuestionList.this, filter, new OkCancelListener(){

			public void onOK(Result result) {
				
				// The result data is cast unchecked to a question list.
				list = (ArrayList<Question>) result.getData();
				adapter.notifyChanges(list, lastFirstVisibleItem);
				// For example, a restored row of 25 is applied once; later reloads after filtering
				// pass -1 instead.
				lastFirstVisibleItem = -1;
				((ImageView) findViewById(R.id.filterImage)).setActivated(filter.isFilterApplied());
			}

			public void onCancel(Result result) {

				// A failed read shows an error toast and closes the list.
				OtherUtils.toast(ActivityQuestionList.this, getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
				dismissActivity();
			}
			
		}).execute();
	}
	
	/********************************************************************************************************
	 * Метод обратного вызова из окна ActivityQuestionViewer.
	 * 
	 ********************************************************************************************************/
	private void onQuestionViewerFinish(Intent intent) {
		
		try {
			// Rows are redrawn whether or not the result carries position extras.
			adapter.notifyDataSetChanged();
			// Both extras are required; a null intent throws here and is caught below.
			if (intent.hasExtra(ActivityQuestionViewer.LAST_ORDER_KEY) && intent.hasExtra(ActivityQuestionViewer.LAST_ID_KEY)) {
		    	
				ListView listView = (ListView) findViewById(R.id.list);
	    		int firstVisible = listView.getFirstVisiblePosition();
	    		int lastVisible = listView.getLastVisiblePosition();
	    		int lastSelected = intent.getIntExtra(ActivityQuestionViewer.LAST_ORDER_KEY, -1);
	    		// Example: with rows 10 to 20 visible, a last order of 25 scrolls to row 25, while
	    		// 15 leaves the list unmoved.
	    		if (lastSelected < firstVisible || lastSelected > lastVisible) {
	    			
	    			adapter.setSelection(lastSelected);
	    		}
			}
		} catch(Exception e) {
			
			e.printStackTrace();
		}
	}
}
