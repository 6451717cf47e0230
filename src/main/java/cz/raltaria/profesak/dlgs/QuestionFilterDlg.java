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

    private void onOKPressed()
    {
        // difficulty: 0 all, 1 easy, 2 medium, 3 difficult, 4 favourite, 7 unanswered, 8 badly answered
        if (((ImageView)findViewById(R.id.cbAll)).isSelected())
            filter.difficulty = 0;
        else if (((ImageView)findViewById(R.id.cbEasy)).isSelected())
            filter.difficulty = 1;
        else if (((ImageView)findViewById(R.id.cbMedium)).isSelected())
            filter.difficulty = 2;
        else if (((ImageView)findViewById(R.id.cbDifficult)).isSelected())
            filter.difficulty = 3;
        else if (((ImageView)findViewById(R.id.cbFavourite)).isSelected())
            filter.difficulty = 4;
        else if (((ImageView)findViewById(R.id.cbUnanswered)).isSelected())
            filter.difficulty = 7;
        else
            filter.difficulty = 8;

        filter.anyText = ((EditText)findViewById(R.id.anyText)).getText().toString().trim();

        // sortBy: 0 id, 1 difficulty asc, 2 difficulty desc, 3 random
        if (((ImageView)findViewById(R.id.radioOrderById)).isSelected())
            filter.sortBy = 0;
        else if (((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).isSelected())
            filter.sortBy = 1;
        else if (((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).isSelected())
            filter.sortBy = 2;
        else
            filter.sortBy = 3;


        if (oKListener != null)
            oKListener.okPressed();

        try
        {
            dismiss();
        }
        catch (Exception e) { }
    }

    private void setButtons()
    {
        switch (filter.difficulty)
        {
            case 0:
                ((ImageView)findViewById(R.id.cbAll)).setSelected(true);
                break;
            case 1:
                ((ImageView)findViewById(R.id.cbEasy)).setSelected(true);
                break;
            case 2:
                ((ImageView)findViewById(R.id.cbMedium)).setSelected(true);
                break;
            case 3:
                ((ImageView)findViewById(R.id.cbDifficult)).setSelected(true);
                break;
            case 4:
                ((ImageView)findViewById(R.id.cbFavourite)).setSelected(true);
                break;
            case 7:
                ((ImageView)findViewById(R.id.cbUnanswered)).setSelected(true);
                break;
            case 8:
                ((ImageView)findViewById(R.id.cbBadAnswered)).setSelected(true);
                break;
        }

        ((EditText)findViewById(R.id.anyText)).setText(filter.anyText);

        switch (filter.sortBy)
        {
            case 0:
                ((ImageView)findViewById(R.id.radioOrderById)).setSelected(true);
                break;
            case 1:
                ((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).setSelected(true);
                break;
            case 2:
                ((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).setSelected(true);
                break;
            case 3:
                ((ImageView)findViewById(R.id.radioOrderByDifficultyRand)).setSelected(true);
                break;
        }
    }

    private void onOrderPressed(int imageId)
    {
        ((ImageView)findViewById(R.id.radioOrderById)).setSelected(false);
        ((ImageView)findViewById(R.id.radioOrderByDifficultyAsc)).setSelected(false);
        ((ImageView)findViewById(R.id.radioOrderByDifficultyDesc)).setSelected(false);
        ((ImageView)findViewById(R.id.radioOrderByDifficultyRand)).setSelected(false);

        ((ImageView)findViewById(imageId)).setSelected(true);
    }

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
