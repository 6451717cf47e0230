/*
 * A dialog in which the user picks one of three question-selection modes for a test: random,
 * unanswered, or previously wrong. The constructor builds the whole UI, locks the owner activity's
 * orientation and marks the initial choice. Row clicks only move the radio mark and the stored
 * index. OK passes the current index to the listener and then dismisses, while Cancel and the
 * title bar just dismiss. The orientation lock is released when the dialog's window detaches.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityMain;

//////////////////////////////////////////////////////////////////////
// Setup Test Dialog
//////////////////////////////////////////////////////////////////////

public class TestSetupDlg extends Dialog implements View.OnClickListener{

    /**
     * Receives the chosen mode as 0, 1 or 2, matching the row order random, unanswered, bad
     * answered.
     */
    public static interface OKListener{
    	void okPressed(int choise);
    }
	
	// fields
    private OKListener oKListener  = null;
    /**
     * Kept so the orientation lock set in the constructor can be undone on detach.
     */
    private Activity   ownerActivity;
    /**
     * The selection that OK reports; setChoise keeps it in step with the radio images.
     */
    private int        questionSelection =  0;

    public TestSetupDlg(Activity activity, int questionSelection, OKListener oKListener){
        super(activity);
        this.ownerActivity = activity;
        this.questionSelection = questionSelection;
        this.oKListener = oKListener;
        
        // Must come before setContentView, because a window feature cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_test_setup);

        // Locks rotation while the dialog is open; onDetachedFromWindow restores the default.
        ActivityMain.fixCurrentOrientation(activity);
        
        // Needs the content view already set, since it looks up the radio ImageViews.
        setChoise(questionSelection);

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonOK)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);

        ((TableRow)findViewById(R.id.rowRandomChoose)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowUnanswered)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowBadAnswered)).setOnClickListener(this);
    }
    
	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		
		// Runs on any dismissal, whether from OK, Cancel, the title bar or elsewhere, so the lock
		// never outlives the dialog.
		ActivityMain.setDefaultOrientation(ownerActivity);
	}

	@Override
    public void onClick(View view) 
	{
		switch (view.getId())
		{
			// Row clicks only change the selection; nothing is reported until OK.
			case R.id.rowRandomChoose:
				setChoise(0);
				break;
			case R.id.rowUnanswered:
				setChoise(1);
				break;
			case R.id.rowBadAnswered:
				setChoise(2);
				break;
			case R.id.buttonCancel:
				// if Cancel button is pressed goto onCancelPressed
				onCancelPressed();
				break;
			case R.id.buttonOK:
				// if OK button is pressed goto onOKPressed
				onOKPressed();
				break;
			case R.id.titleBar:
				// if Title button is pressed goto onCancelPressed
				onCancelPressed();
				break;
			default:
				break;
		}

    }

	/**
	 * Exceptions from dismiss are swallowed so a failed dismissal never reaches the click handler.
	 */
	private void onCancelPressed()
    {
        try{
            dismiss();
        }catch (Exception e) {
        }
    }

	private void onOKPressed()
    {
        // pokud byl predan oKListener tak pouzit tento
		if (this.oKListener != null)
		{
			// The listener runs before dismiss, so it sees the dialog still showing.
			this.oKListener.okPressed(this.questionSelection);
		}
        // ukonci dialog
		try{
            dismiss();
        }catch (Exception e) {
        }
    }

    /**
     * Clears all three radio images first, so at most one stays selected.
     */
    private void setChoise(final int newQuestionSelection)
    {
		this.questionSelection = newQuestionSelection;
		 
		((ImageView)findViewById(R.id.radioRandomChoose)).setSelected(false);
		((ImageView)findViewById(R.id.radioUnanswered)).setSelected(false);
		((ImageView)findViewById(R.id.radioBadAnswered)).setSelected(false);

		// A value outside 0 to 2 is stored but leaves every radio unselected.
		switch (this.questionSelection)
		{
			case 0:
				((ImageView)findViewById(R.id.radioRandomChoose)).setSelected(true);
				break;
			case 1:
				((ImageView)findViewById(R.id.radioUnanswered)).setSelected(true);
				break;
			case 2:
				((ImageView)findViewById(R.id.radioBadAnswered)).setSelected(true);
				break;
		}
		
    }
    
}
