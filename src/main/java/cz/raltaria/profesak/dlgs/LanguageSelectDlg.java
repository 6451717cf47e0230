/*
 * Lets the user pick Czech, English or Russian from a radio-style list and reports the choice only
 * when OK is pressed. The field language holds the pending choice: the constructor loads it from
 * LanguageHelper.getLanguage(), and each row click replaces it through setLanguage, which also
 * redraws the three radio images. Cancel or a title-bar click dismisses without calling the
 * listener. As in the other dialogs, the activity's orientation is fixed while the dialog is shown
 * and restored on detach.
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
import cz.raltaria.profesak.api.LanguageHelper;

public class LanguageSelectDlg extends Dialog implements View.OnClickListener
{
    public interface OKListener
    {
        void okPressed(int language);
    }

    private Activity ownerActivity;
    private OKListener oKListener;
    /**
     * Pending selection; this initial value is always replaced in the constructor by
     * setLanguage(currentLanguage).
     */
    private int language = LanguageHelper.CZECH;

    public LanguageSelectDlg(Activity ownerActivity, OKListener oKListener)
    {
        super(ownerActivity);
        this.ownerActivity = ownerActivity;
        this.oKListener = oKListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.language_select_dlg);
        ActivityMain.fixCurrentOrientation(ownerActivity);

        int currentLanguage = LanguageHelper.getLanguage();
        // Must run after setContentView, since setLanguage looks up the radio ImageViews in the
        // inflated layout.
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
                setLanguage(LanguageHelper.CZECH);
                break;
            case R.id.rowEnglish:
                setLanguage(LanguageHelper.ENGLISH);
                break;
            case R.id.rowRussian:
                setLanguage(LanguageHelper.RUSSIAN);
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
     * The listener receives the pending language, not the one the dialog opened with: opening with
     * Czech and tapping the Russian row gives okPressed(LanguageHelper.RUSSIAN). With a null
     * listener, OK just closes the dialog.
     */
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

    /**
     * Clears all three radios before marking one, so only one looks selected. A value matching
     * none of the three constants leaves every radio cleared, yet it is still stored in language
     * and passed on OK.
     */
    private void setLanguage(int newLanguage)
    {
        language = newLanguage;

        ((ImageView)findViewById(R.id.radioCzech)).setSelected(false);
        ((ImageView)findViewById(R.id.radioEnglish)).setSelected(false);
        ((ImageView)findViewById(R.id.radioRussian)).setSelected(false);

        switch (language)
        {
            case LanguageHelper.CZECH:
                ((ImageView)findViewById(R.id.radioCzech)).setSelected(true);
                break;
            case LanguageHelper.ENGLISH:
                ((ImageView)findViewById(R.id.radioEnglish)).setSelected(true);
                break;
            case LanguageHelper.RUSSIAN:
                ((ImageView)findViewById(R.id.radioRussian)).setSelected(true);
                break;
        }
    }
}
