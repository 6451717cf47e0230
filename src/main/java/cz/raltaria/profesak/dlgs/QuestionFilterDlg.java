/*
 * Edits a QuestionFilter in place: which questions to show (all, one of three difficulties,
 * favourite, unanswered or badly answered), a free-text search term and a sort order. setButtons
 * copies the filter into the widgets when the dialog is built. Row clicks only move the selection
 * among image views, so the filter object stays untouched until OK. At that point onOKPressed
 * reads the widgets back into filter and then notifies the listener, which takes no arguments and
 * must read the shared filter itself. Cancel or a title-bar click leaves the filter as it was.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.json.QuestionFilter;

public class QuestionFilterDlg extends Dialog implements View.OnClickListener
{
    public interface OKListener
    {
        void okPressed();
    }

    private Activity ownerActivity;
    /**
     * The same object the caller passed in; onOKPressed writes into its fields, so the caller sees
     * the new values through its own reference.
     */
    private QuestionFilter filter;
    private OKListener oKListener;

    public QuestionFilterDlg(Activity ownerActivity, QuestionFilter filter, OKListener oKListener)
    {
        super(ownerActivity);
        this.ownerActivity = ownerActivity;
        this.filter = filter;
        this.oKListener = oKListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dlg_question_filter);
        ActivityMain.fixCurrentOrientation(this.ownerActivity);

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonOK)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);

        ((TableRow)findViewById(R.id.rowAll)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowEasy)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowMedium)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowDifficult)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowFavourite)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowUnanswered)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowBadAnswered)).setOnClickListener(this);

        ((TableRow)findViewById(R.id.rowOrderById)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowOrderByDifficultyAsc)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowOrderByDifficultyDesc)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowOrderByDifficultyRand)).setOnClickListener(this);

        // Must follow setContentView, because it looks up widgets. It only ever selects images and
        // never clears them.
        setButtons();

    }

    @Override
    public void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        ActivityMain.setDefaultOrientation(ownerActivity);
    }

    @Override
    public void onClick(View v)
    {
        // Show rows and order rows behave as two separate radio groups. A click selects its own
        // image and clears the others in the same group, leaving the other group as it is.
        switch (v.getId())
        {
            case R.id.buttonCancel:
            case R.id.titleBar:
                onCancelPressed();
                break;

            case R.id.buttonOK:
                onOKPressed();
                break;

            case R.id.rowAll:
                onShowPressed(R.id.cbAll);
                break;

            case R.id.rowEasy:
                onShowPressed(R.id.cbEasy);
                break;

            case R.id.rowMedium:
                onShowPressed(R.id.cbMedium);
                break;

            case R.id.rowDifficult:
                onShowPressed(R.id.cbDifficult);
                break;

            case R.id.rowFavourite:
                onShowPressed(R.id.cbFavourite);
                break;

            case R.id.rowUnanswered:
                onShowPressed(R.id.cbUnanswered);
                break;

            case R.id.rowBadAnswered:
                onShowPressed(R.id.cbBadAnswered);
                break;

            case R.id.rowOrderById:
                onOrderPressed(R.id.radioOrderById);
                break;

            case R.id.rowOrderByDifficultyAsc:
                onOrderPressed(R.id.radioOrderByDifficultyAsc);
                break;

            case R.id.rowOrderByDifficultyDesc:
                onOrderPressed(R.id.radioOrderByDifficultyDesc);
                break;

            case R.id.rowOrderByDifficultyRand:
                onOrderPressed(R.id.radioOrderByDifficultyRand);
                break;
        }
    }

    private void onCancelPressed()
    {
        try
        {
            dismiss();
        }
        catch (Exception e) { }
    }

    /**
     * Checks the show group from top to bottom and takes the first selected image. If none is
     * selected, difficulty falls back to BAD_ANSWERED, just as sortBy falls back to SORT_RANDOM
     * below. For example, a filter whose difficulty matched no case in setButtons has no image
     * selected, so pressing OK without touching the rows stores BAD_ANSWERED.
     */
    private void onOKPressed()
    {
        if (((ImageView)findViewById(R.id.cbAll)).isSelected())
            filter.difficulty = QuestionFilter.ALL;
        else if (((ImageView)findViewById(R.id.cbEasy)).isSelected())
            filter.difficulty = QuestionFilter.DIFFICULTY_EASY;
        else if (((ImageView)findViewById(R.id.cbMedium)).isSelected())
            filter.difficulty = QuestionFilter.DIFFICULTY_MEDIUM;
        else if (((ImageView)findViewById(R.id.cbDifficult)).isSelected())
            filter.difficulty = QuestionFilter.DIFFICULTY_DIFF;
        else if (((ImageView)findViewById(R.id.cbFavourite)).isSelected())
            filter.difficulty = QuestionFilter.FAVOURITE;
        else if (((ImageView)findViewById(R.id.cbUnanswered)).isSelected())
            filter.difficulty = QuestionFilter.UNANSWERED;
        else
            filter.difficulty = QuestionFilter.BAD_ANSWERED;

        // Trimmed, so a search term of only spaces is stored as an empty string.
        filter.anyText = ((EditText)findViewById(R.id.anyText)).getText().toString().trim();

        if (((ImageView)findViewById(R.id.radioOrderById)).isSelected())
            filter.sortBy = QuestionFilter.SORT_ID;
        else if (((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).isSelected())
            filter.sortBy = QuestionFilter.SORT_DIFF_ASC;
        else if (((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).isSelected())
            filter.sortBy = QuestionFilter.SORT_DIFF_DESC;
        else
            filter.sortBy = QuestionFilter.SORT_RANDOM;


        // The listener is called only after difficulty, anyText and sortBy have all been written,
        // so it always sees the complete new filter.
        if (oKListener != null)
            oKListener.okPressed();

        try
        {
            dismiss();
        }
        catch (Exception e) { }
    }

    /**
     * Copies filter into the widgets. A difficulty or sortBy value not among the listed constants
     * selects nothing in that group, and that changes what onOKPressed stores if the user presses
     * OK without choosing.
     */
    private void setButtons()
    {
        switch (filter.difficulty)
        {
            case QuestionFilter.ALL:
                ((ImageView)findViewById(R.id.cbAll)).setSelected(true);
                break;
            case QuestionFilter.DIFFICULTY_EASY:
                ((ImageView)findViewById(R.id.cbEasy)).setSelected(true);
                break;
            case QuestionFilter.DIFFICULTY_MEDIUM:
                ((ImageView)findViewById(R.id.cbMedium)).setSelected(true);
                break;
            case QuestionFilter.DIFFICULTY_DIFF:
                ((ImageView)findViewById(R.id.cbDifficult)).setSelected(true);
                break;
            case QuestionFilter.FAVOURITE:
                ((ImageView)findViewById(R.id.cbFavourite)).setSelected(true);
                break;
            case QuestionFilter.UNANSWERED:
                ((ImageView)findViewById(R.id.cbUnanswered)).setSelected(true);
                break;
            case QuestionFilter.BAD_ANSWERED:
                ((ImageView)findViewById(R.id.cbBadAnswered)).setSelected(true);
                break;
        }

        ((EditText)findViewById(R.id.anyText)).setText(filter.anyText);

        switch (filter.sortBy)
        {
            case QuestionFilter.SORT_ID:
                ((ImageView)findViewById(R.id.radioOrderById)).setSelected(true);
                break;
            case QuestionFilter.SORT_DIFF_ASC:
                ((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).setSelected(true);
                break;
            case QuestionFilter.SORT_DIFF_DESC:
                ((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).setSelected(true);
                break;
            case QuestionFilter.SORT_RANDOM:
                ((ImageView)findViewById(R.id.radioOrderByDifficultyRand)).setSelected(true);
                break;
        }
    }

    /**
     * Clears all four order images and then selects the given one, so the group acts as radio
     * buttons. Callers pass one of those four ids.
     */
    private void onOrderPressed(int imageId)
    {
        ((ImageView)findViewById(R.id.radioOrderById)).setSelected(false);
        ((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).setSelected(false);
        ((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).setSelected(false);
        ((ImageView)findViewById(R.id.radioOrderByDifficultyRand)).setSelected(false);

        ((ImageView)findViewById(imageId)).setSelected(true);
    }

    /**
     * Gives the seven show images the same radio behaviour; despite the cb prefix, only one can be
     * selected at a time.
     */
    private void onShowPressed(int imageId)
    {
        ((ImageView)findViewById(R.id.cbAll)).setSelected(false);
        ((ImageView)findViewById(R.id.cbEasy)).setSelected(false);
        ((ImageView)findViewById(R.id.cbMedium)).setSelected(false);
        ((ImageView)findViewById(R.id.cbDifficult)).setSelected(false);
        ((ImageView)findViewById(R.id.cbFavourite)).setSelected(false);
        ((ImageView)findViewById(R.id.cbUnanswered)).setSelected(false);
        ((ImageView)findViewById(R.id.cbBadAnswered)).setSelected(false);

        ((ImageView)findViewById(imageId)).setSelected(true);
    }

}
