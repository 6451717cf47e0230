/*
 * Shows one quiz question in a pager page: category and points, the question text or image, up to
 * five answers with optional pictures, plus favourite and explanation buttons. The adapter calls
 * setData before the view exists. onCreateView then inflates the layout, restores the question
 * from saved state if needed, renders it through showQuestion and wires click handlers. viewType
 * decides whether answers can be clicked and whether correctness is shown, and viewQuestionMode
 * can hide every answer but the chosen one. A click stores a 1-based userAnswer, redraws the
 * highlights and icons in activateAnswer, and reports the changed question to the listener.
 */
package cz.raltaria.profesak.frag;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityImageView;
import cz.raltaria.profesak.activities.ActivityQuestionViewer;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.dlgs.MessageDlg;
import cz.raltaria.profesak.json.Question;
import cz.raltaria.profesak.utils.OtherUtils;

public class QuestionViewFrag extends Fragment 
{

	/**
	 * Called after each answer click, with the same Question object whose userAnswer was just
	 * changed.
	 */
	public interface OnDataChangedListener
	{
		void dataChanged(Question question);
	}

	
	private Activity                activity       = null;
	private View                    fragmentView   = null;
	private OnDataChangedListener   listener       = null;
	/**
	 * HIDE_BAD mode hides unchosen rows in VIEW_QUESTIONS and blanks the A to C labels.
	 */
	private int                     viewQuestionMode = ActivityQuestionViewer.VIEW_QUESTION_MODE_TEST;
	
	// sub layouts
	private LinearLayout   rowAnswer1 = null;
	/**
	 * The five answer rows are cached in onCreateView and indexed 0 to 4, while userAnswer counts
	 * them 1 to 5.
	 */
	private LinearLayout   rowAnswer2 = null;
	private LinearLayout   rowAnswer3 = null;
	private LinearLayout   rowAnswer4 = null;
	private LinearLayout   rowAnswer5 = null;
	
	// data
	private int viewType = ActivityQuestionViewer.VIEW_QUESTIONS; // odpoved nebo jen ukoly nebo s neodpovezenymi ukoly
	/**
	 * Set by setData, by the database load, or by the Gson restore in onCreateView; every render
	 * step reads it.
	 */
	private Question question = null;
	
	public QuestionViewFrag()
	{
	}

	/**
	 * Must be called before the fragment's view is created, since showQuestion reads these fields.
	 */
	public void setData(Question question, int viewType, int viewQuestionMode, OnDataChangedListener listener)
	{
		this.viewType  = viewType;
		this.question  = question;
		this.viewQuestionMode = viewQuestionMode;
		this.listener  = listener;
		
		// keep question id and load the rest of data
		if (question.questionId == -1)
		{
			// When the database returns a question, the field is replaced; in RUN_TEST the
			// replacement also gets its answers shuffled.
			loadQuestionFromDatabase();
		}
	}

	@Override 
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) 
	{
		// Inflate the layout resource that'll be returned
		this.activity = getActivity();
		
		// The row lookups below depend on this inflate, and every later findViewById goes through
		// fragmentView.
		fragmentView = inflater.inflate(R.layout.question_view_frag, container, false);

		rowAnswer1 = (LinearLayout)(fragmentView).findViewById(R.id.rowAnswer1);
		rowAnswer2 = (LinearLayout)(fragmentView).findViewById(R.id.rowAnswer2);
		rowAnswer3 = (LinearLayout)(fragmentView).findViewById(R.id.rowAnswer3);
		rowAnswer4 = (LinearLayout)(fragmentView).findViewById(R.id.rowAnswer4);
		rowAnswer5 = (LinearLayout)(fragmentView).findViewById(R.id.rowAnswer5);

		// Restore the view
		if (savedInstanceState != null && this.question == null)
		{
			// Runs only when setData was not called, as happens when the pager recreates a saved
			// page. viewQuestionMode and listener are not restored here.
			this.viewType = savedInstanceState.getInt("viewType", ActivityQuestionViewer.RUN_TEST);
			String json = savedInstanceState.getString("question", "");
			this.question = new Gson().fromJson(json, Question.class);
		}

		// showQuestion comes before setListeners so the answer rows already have their click
		// handlers and visibility set.
		showQuestion();

		setListeners();
		
		return fragmentView;
	}
 
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The question is stored as a JSON string with nulls included, which the Gson call in
		// onCreateView reads back.
		savedInstanceState.putSerializable("viewType", this.viewType);
        GsonBuilder gsonBuilder = new GsonBuilder();
        savedInstanceState.putSerializable("question", gsonBuilder.serializeNulls().create().toJson(this.question));
	}

	public void setUserVisibleHint(boolean visible)
	{
	    super.setUserVisibleHint(visible);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onAppIsDestroyed()
	{
	}
	
	private void showQuestion()
	{
		// Any failure while building the category or points text leaves the label empty instead of
		// aborting the render.
		try
		{
			((TextView)(fragmentView.findViewById(R.id.category))).setText(Question.getCategoryString(this.activity, this.question.kategorie) + " " + this.activity.getResources().getQuantityString(R.plurals.for_x_points, this.question.body, this.question.body));
		}
		catch (Exception ex)
		{
			((TextView)(fragmentView.findViewById(R.id.category))).setText("");
			ex.printStackTrace();
		}
		
		((LinearLayout)(fragmentView.findViewById(R.id.favouriteButton))).setActivated(this.question.isFavourite);

		setInfoButton();

		final TextView questionTextView = (TextView)fragmentView.findViewById(R.id.question);
		// The question text and the title image are each hidden when their string is empty, so a
		// question can have text, image, both or neither.
		if (!question.zadaniText.isEmpty())
		{
			questionTextView.setText(question.zadaniText);
			questionTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			questionTextView.setVisibility(View.GONE);
		}

		final ImageView singlePic = (ImageView)fragmentView.findViewById(R.id.singlePic);
		if (!question.zadaniFile.isEmpty())
		{
			singlePic.setVisibility(View.VISIBLE);
			setMainImage(singlePic);
		}
		else
		{
			singlePic.setVisibility(View.GONE);
		}

		// === answers ===
		showAnswer(rowAnswer1, R.id.textAnswer1, R.id.answerPic1, 0);
		showAnswer(rowAnswer2, R.id.textAnswer2, R.id.answerPic2, 1);
		showAnswer(rowAnswer3, R.id.textAnswer3, R.id.answerPic3, 2);
		showAnswer(rowAnswer4, R.id.textAnswer4, R.id.answerPic4, 3);
		showAnswer(rowAnswer5, R.id.textAnswer5, R.id.answerPic5, 4);

		// highlight users answer / show correect answers
		activateAnswer();
		
	}

	private void showAnswer(final LinearLayout row, final int textId, final int imageId, final int index)
	{
		// A row is hidden only when both its text and its file are empty, so an image-only answer
		// still shows.
		final TextView answerTextView = (TextView)(fragmentView.findViewById(textId));
		if (question.getMixed_vText(index).isEmpty() && question.getMixed_vFile(index).isEmpty())
		{
			row.setVisibility(View.GONE);
		}
		else
		{
			row.setVisibility(View.VISIBLE);
			answerTextView.setText(question.getMixed_vText(index));
		}
		
		// In RUN_TEST and VIEW_QUESTIONS the tag holds the row index for onAnswerPressed; in
		// VIEW_TEST rows are read-only.
		switch (viewType)
		{
			case ActivityQuestionViewer.RUN_TEST:
			case ActivityQuestionViewer.VIEW_QUESTIONS:
				row.setClickable(true);
				row.setTag(index);
				row.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) 
					{
						onAnswerPressed(v);
					}
				});
				break;
				
			case ActivityQuestionViewer.VIEW_TEST:
				row.setClickable(false);
				break;
				
		}
		
		// The picture is shown only when this answer has a file name and is loaded from the
		// answer-picture asset folder.
		if (question.getMixed_vFile(index).isEmpty())
		{
			(fragmentView.findViewById(imageId)).setVisibility(View.GONE);
		}
		else
		{
			final ImageView answerPic = (ImageView)fragmentView.findViewById(imageId);
			answerPic.setVisibility(View.VISIBLE);
			
			OtherUtils.setImageFromAssets(this.activity, answerPic, Question.QUESTION_ANSFER_PIC_PATH, question.getMixed_vFile(index), null);
		}
		
		// Runs once per answer row, so it runs five times for each render.
		setVisibilityABC();
	}
	
	
	// OnClick Odpoved
	private void onAnswerPressed(final View v)
	{
		// priradim tagem z onclik listeneru misto IDcka cislo odpovedi (0 az 4)
		int choise = (Integer)(v.getTag());
		// ulozim cislo odpovedi do user answer do struktury question
		this.question.userAnswer = choise + 1;
		// odpoved by mela byt zvyraznena podle toho co je v question.userAnswer ulozeno
		activateAnswer();

		// oznamim zmenu dat posluchaci
		if (listener != null)
		{
			listener.dataChanged(this.question);
		}
	}

	private void hideAnswers(final boolean answer1, final boolean answer2, final boolean answer3, final boolean answer4, final boolean answer5)
	{
		// Acts only in VIEW_QUESTIONS together with HIDE_BAD mode; each false flag hides that row,
		// and rows hidden here stay hidden until showAnswer runs again.
		if ((viewType == ActivityQuestionViewer.VIEW_QUESTIONS) && (viewQuestionMode == ActivityQuestionViewer.VIEW_QUESTION_MODE_HIDE_BAD))
		{
			if (answer1 == false) rowAnswer1.setVisibility(View.GONE);
			if (answer2 == false) rowAnswer2.setVisibility(View.GONE);
			if (answer3 == false) rowAnswer3.setVisibility(View.GONE);
			if (answer4 == false) rowAnswer4.setVisibility(View.GONE);
			if (answer5 == false) rowAnswer5.setVisibility(View.GONE);
		}
	}
	
	private void activateAnswer()
	{
		// Clears all highlights first so that at most one row is ever activated.
		this.rowAnswer1.setActivated(false);
		this.rowAnswer2.setActivated(false);
		this.rowAnswer3.setActivated(false);
		this.rowAnswer4.setActivated(false);
		this.rowAnswer5.setActivated(false);

		
		// A userAnswer of 0 or anything outside 1 to 5 highlights nothing and hides nothing.
		switch (question.userAnswer)
		{
			case 1:
				this.rowAnswer1.setActivated(true);
				hideAnswers(
						true, 
						false, 
						false, 
						false,
						false);
				break;
			case 2:
				this.rowAnswer2.setActivated(true);
				hideAnswers(
						false, 
						true, 
						false,
						false, 
						false);
				break;
			case 3:
				this.rowAnswer3.setActivated(true);
				hideAnswers(
						false, 
						false, 
						true,
						false, 
						false);
				break;
			case 4:
				this.rowAnswer4.setActivated(true);
				hideAnswers(
						false, 
						false, 
						false, 
						true,
						false);
				break;
			case 5:
				this.rowAnswer5.setActivated(true);
				hideAnswers(
						false, 
						false, 
						false, 
						false,
						true);
				break;
		}
		
		// vysricovani ikon spravne odpovedi
		TextView answerIcon1 = ((TextView)fragmentView.findViewById(R.id.iconAnswer1));
		// All five icons reset to neutral on each call, so marks from an earlier answer never
		// remain.
		answerIcon1.setBackgroundResource(R.drawable.answer_icon_neutral);

		TextView answerIcon2 = ((TextView)fragmentView.findViewById(R.id.iconAnswer2));
		answerIcon2.setBackgroundResource(R.drawable.answer_icon_neutral);

		TextView answerIcon3 = ((TextView)fragmentView.findViewById(R.id.iconAnswer3));
		answerIcon3.setBackgroundResource(R.drawable.answer_icon_neutral);

		TextView answerIcon4 = ((TextView)fragmentView.findViewById(R.id.iconAnswer4));
		answerIcon4.setBackgroundResource(R.drawable.answer_icon_neutral);

		TextView answerIcon5 = ((TextView)fragmentView.findViewById(R.id.iconAnswer5));
		answerIcon5.setBackgroundResource(R.drawable.answer_icon_neutral);

		
		// vysricovani ikon uzivatvelovi odpovedi
		switch (viewType)
		{
			// When an answer exists, the chosen icon gets the mistake mark if it is wrong, and
			// then markCorrectAnswer marks the right one. For example, userAnswer 2 with correct
			// answer 4 shows a mistake on icon 2 and the correct mark on icon 4. If the user was
			// right, the correct mark replaces the neutral icon. With no answer, nothing is
			// revealed.
			case ActivityQuestionViewer.VIEW_TEST:
			case ActivityQuestionViewer.VIEW_QUESTIONS:
				// pripadne oznaceni spatne odpovedi
				switch (question.userAnswer)
				{
					case 1:
						if (question.getMixed_spravne() != 1)
						{
							answerIcon1.setBackgroundResource(R.drawable.answer_icon_mistake);
						}
						markCorrectAnswer(answerIcon1, answerIcon2, answerIcon3, answerIcon4, answerIcon5);
						break;
					case 2:
						if (question.getMixed_spravne() != 2)
						{
							answerIcon2.setBackgroundResource(R.drawable.answer_icon_mistake);
						}
						markCorrectAnswer(answerIcon1, answerIcon2, answerIcon3, answerIcon4, answerIcon5);
						break;
					case 3:
						if (question.getMixed_spravne() != 3)
						{
							answerIcon3.setBackgroundResource(R.drawable.answer_icon_mistake);
						}
						markCorrectAnswer(answerIcon1, answerIcon2, answerIcon3, answerIcon4, answerIcon5);
						break;
					case 4:
						if (question.getMixed_spravne() != 4)
						{
							answerIcon4.setBackgroundResource(R.drawable.answer_icon_mistake);
						}
						markCorrectAnswer(answerIcon1, answerIcon2, answerIcon3, answerIcon4, answerIcon5);
						break;
					case 5:
						if (question.getMixed_spravne() != 5)
						{
							answerIcon5.setBackgroundResource(R.drawable.answer_icon_mistake);
						}
						markCorrectAnswer(answerIcon1, answerIcon2, answerIcon3, answerIcon4, answerIcon5);
						break;
				}
				break;

			// In a running test the choice is shown without any hint of correctness.
			case ActivityQuestionViewer.RUN_TEST:
				switch (question.userAnswer)
				{
					case 1:
						answerIcon1.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
					case 2:
						answerIcon2.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
					case 3:
						answerIcon3.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
					case 4:
						answerIcon4.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
					case 5:
						answerIcon5.setBackgroundResource(R.drawable.answer_icon_hidden);
						break;
				}
				break;
				
		}
	}

	/**
	 * Marks the correct icon using the 1-based correct index in the mixed order; a value outside 1
	 * to 5 marks nothing.
	 */
	private void markCorrectAnswer(TextView answerIcon1, TextView answerIcon2, TextView answerIcon3, TextView answerIcon4, TextView answerIcon5)
	{
		// zobrazeni spravne odpovedi
		switch (question.getMixed_spravne())
		{
			case 1:
				answerIcon1.setBackgroundResource(R.drawable.answer_icon_correct);
				break;
			case 2:
				answerIcon2.setBackgroundResource(R.drawable.answer_icon_correct);
				break;
			case 3:
				answerIcon3.setBackgroundResource(R.drawable.answer_icon_correct);
				break;
			case 4:
				answerIcon4.setBackgroundResource(R.drawable.answer_icon_correct);
				break;
			case 5:
				answerIcon5.setBackgroundResource(R.drawable.answer_icon_correct);
				break;
		}
	}
	
	private void setInfoButton()
	{
		switch (this.viewType)
		{
			// The explanation is never offered while a test is running; in other modes the button
			// appears only if there is explanation text.
			case ActivityQuestionViewer.RUN_TEST:
			{
				((LinearLayout)(fragmentView.findViewById(R.id.infoButton))).setVisibility(View.GONE);
				break;
			}
			case ActivityQuestionViewer.VIEW_TEST:
			case ActivityQuestionViewer.VIEW_QUESTIONS:
			{
				// Info button for question explanation if any
				if (question.vysvetleni.isEmpty())
				{
					((LinearLayout)(fragmentView.findViewById(R.id.infoButton))).setVisibility(View.GONE);
				}
				else
				{
					((LinearLayout)(fragmentView.findViewById(R.id.infoButton))).setVisibility(View.VISIBLE);
				}
				break;
			}
		}
	}
	
	
	/**
	 * Returns false only when the database cannot be opened. A missing question still returns true
	 * and leaves the partial question in place.
	 */
	private boolean loadQuestionFromDatabase()
	{
		// --- connect database
		final Database database = new Database();
		
		boolean dbRes =  database.open(false, activity);
		
		if (dbRes == false)
		{
			return false;
		}
		
		// Looks the question up by question.id, since questionId is -1 on the partial object.
		final Question q = database.getQuestion(question.id);

		if (q != null)
		{
			this.question = q;
			// The favourite flag is read here because the partial question passed to setData does
			// not carry it.
			this.question.isFavourite = database.isFavourite(q.questionId);
		}
		
		database.close();
		
		// === nasypat odpovedi na question x
		if (viewType == ActivityQuestionViewer.RUN_TEST && q != null)
		{
			// q and this.question are the same object here, so the shuffle changes what is
			// displayed.
			q.mixAnswerOrder();
		}
		
		return true;
	}
	
	private void setListeners()
	{
		((LinearLayout)(fragmentView.findViewById(R.id.favouriteButton))).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				onFavouritePressed();
			}
		});
		((LinearLayout)(fragmentView.findViewById(R.id.infoButton))).setOnClickListener(new View.OnClickListener(){
			public void onClick(View v)
			{
				onInfoPressed();
			}
		});

		// File names are captured now, so listeners are attached even to hidden, image-less views
		// and use the order at this moment.
		setImageViewListener(R.id.singlePic,  Question.QUESTION_TITLE_PIC_PATH, question.zadaniFile);
		setImageViewListener(R.id.answerPic1, Question.QUESTION_ANSFER_PIC_PATH, question.getMixed_vFile(0));
		setImageViewListener(R.id.answerPic2, Question.QUESTION_ANSFER_PIC_PATH, question.getMixed_vFile(1));
		setImageViewListener(R.id.answerPic3, Question.QUESTION_ANSFER_PIC_PATH, question.getMixed_vFile(2));
		setImageViewListener(R.id.answerPic4, Question.QUESTION_ANSFER_PIC_PATH, question.getMixed_vFile(3));
		setImageViewListener(R.id.answerPic5, Question.QUESTION_ANSFER_PIC_PATH, question.getMixed_vFile(4));
	}
	
	private void setImageViewListener(final int viewId, final String assetsPath, final String fileName)
	{
		ImageView imageView = (ImageView)fragmentView.findViewById(viewId);
		imageView.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) 
			{
				onImagePressed(assetsPath, fileName);
			}
		});
	}
	
	private void onImagePressed(String assetsPath, String imageFile)
	{
		try
		{
			// The asset is copied into the external cache, and the viewer activity receives that
			// directory and the copied file name. ACTIVITY_IMAGE_VIEW is the request code.
			String tempPath = getActivity().getExternalCacheDir().getCanonicalPath();
			// The returned name, not imageFile, is what the viewer receives.
			String fileName = OtherUtils.copyImageFromAssets(getActivity(), assetsPath, imageFile, tempPath);

			if (tempPath == null) return; // cesta pro docasny soubor neni ziskana

			Intent i = new Intent(getActivity(), ActivityImageView.class);
			i.putExtra(ActivityImageView.KEY_PATH, tempPath);
			i.putExtra(ActivityImageView.KEY_NAME, fileName);
			startActivityForResult(i, ActivityQuestionViewer.ACTIVITY_IMAGE_VIEW);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void onFavouritePressed()
	{
		LinearLayout favButton = (LinearLayout)(fragmentView.findViewById(R.id.favouriteButton));
		
		// The database is changed by questionId. The flag and the button's activated state are
		// updated only after a successful open.
		Database database = new Database();

		if (database.open(false, activity))
		{
			// The flag is flipped before writing, so the new value decides whether to add or
			// remove the favourite.
			question.isFavourite = !question.isFavourite;
			if (question.isFavourite)
			{
				database.setFavourite(question.questionId);
			}
			else
			{
				database.removeFavourite(question.questionId);
			}
			database.close();
			
			favButton.setActivated(question.isFavourite);
		}
	}
	
	private void onInfoPressed()
	{
		// The OK callback is empty; the dialog only displays the explanation.
		MessageDlg messageDlg = new MessageDlg(activity, null, new MessageDlg.OKListener(){
			public void okPressed(String text) 
			{
			}
		});
		
		messageDlg.setTitle("");
		messageDlg.setMessage(question.vysvetleni);
		messageDlg.show();
	}
	
	private void setMainImage(ImageView imageView)
	{
		int[] imageSize = new int[2];
		
		OtherUtils.setImageFromAssets(activity, imageView, Question.QUESTION_TITLE_PIC_PATH, question.zadaniFile, imageSize);
	}
	
	public void setQuestionViewMode(int viewMode)
	{
		this.viewQuestionMode = viewMode;
	}
	
	/**
	 * Only the first three labels are touched; icons 4 and 5 keep their layout text.
	 */
	private void setVisibilityABC()
	{
		TextView abc1 = (TextView)fragmentView.findViewById(R.id.iconAnswer1);
		TextView abc2 = (TextView)fragmentView.findViewById(R.id.iconAnswer2);
		TextView abc3 = (TextView)fragmentView.findViewById(R.id.iconAnswer3);
		
		// In HIDE_BAD mode at most the chosen row remains visible, so the letters are blanked.
		if (this.viewQuestionMode == ActivityQuestionViewer.VIEW_QUESTION_MODE_HIDE_BAD)
		{
			abc1.setText("");
			abc2.setText("");
			abc3.setText("");
		}
		else
		{
			abc1.setText("A");
			abc2.setText("B");
			abc3.setText("C");
		}
	}
	
}
