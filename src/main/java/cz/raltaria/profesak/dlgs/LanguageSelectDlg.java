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
import cz.raltaria.profesak.api.LanguageHelper;

public class LanguageSelectDlg extends Dialog implements View.OnClickListener
{
    public interface OKListener
    {
        void okPressed(int setNewLanguage);
    }

    private Activity ownerActivity;
    private OKListener oKListener;
    // 1 = Czech, 2 = English, 3 = Russian
    private int language = 1;

    public LanguageSelectDlg(Activity ownerActivity, OKListener oKListener)
    {
        super(ownerActivity);
        this.ownerActivity = ownerActivity;
        this.oKListener = oKListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.language_select_dlg);
        ActivityMain.fixCurrentOrientation(ownerActivity);

        int currentLanguage = LanguageHelper.getLanguage();
        setLanguage(currentLanguage);

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonOK)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);

        ((TableRow)findViewById(R.id.rowCzech)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowEnglish)).setOnClickListener(this);
        ((TableRow)findViewById(R.id.rowRussian)).setOnClickListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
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
            case R.id.rowCzech:
                setLanguage(1);
                break;
            case R.id.rowEnglish:
                setLanguage(2);
                break;
            case R.id.rowRussian:
                setLanguage(3);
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
        if (oKListener != null)
            oKListener.okPressed(language);
        try
        {
            dismiss();
        }
        catch (Exception e) { }
    }

    private void setLanguage(int setLanguage)
    {
        language = setLanguage;

        ((ImageView)findViewById(R.id.radioCzech)).setSelected(false);
        ((ImageView)findViewById(R.id.radioEnglish)).setSelected(false);
        ((ImageView)findViewById(R.id.radioRussian)).setSelected(false);

        switch (language)
        {
            case 1:
                ((ImageView)findViewById(R.id.radioCzech)).setSelected(true);
                break;
            case 2:
                ((ImageView)findViewById(R.id.radioEnglish)).setSelected(true);
                break;
            case 3:
                ((ImageView)findViewById(R.id.radioRussian)).setSelected(true);
                break;
        }
    }
}
