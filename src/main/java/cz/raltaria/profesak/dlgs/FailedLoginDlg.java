/*
 * Shows a title-less dialog after a failed login, with the user's email filled into its message,
 * offering either to cancel or to request a new password for that email. The constructor locks the
 * activity's orientation through ActivityMain, and onDetachedFromWindow restores the default, so
 * the lock lasts only while the dialog's window is attached. Clicks on the cancel button, the
 * title bar and the send button all go through onClick.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.api.SendNewPasswordAsync;

public class FailedLoginDlg extends Dialog implements View.OnClickListener
{
    private Activity activity;
    private String email;

    public FailedLoginDlg(Activity activity, String email)
    {
        super(activity);

        this.activity = activity;
        this.email = email;

        // requestWindowFeature must be called before setContentView, because Android throws if a
        // window feature is requested after content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.failed_login_dlg);
        ActivityMain.fixCurrentOrientation(activity);

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.sendPassword)).setOnClickListener(this);

        ((TextView)findViewById(R.id.message)).setText(String.format(getContext().getString(R.string.FailedLoginDlg_Text), email));
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ActivityMain.setDefaultOrientation(activity);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.buttonCancel:
            case R.id.titleBar:
                onCancelPressed();
                break;
            case R.id.sendPassword:
                onSendPassword();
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
     * Starts the password request for the stored email and closes the dialog at once, without
     * waiting for the request to finish; any exception thrown by dismiss is swallowed so the click
     * cannot crash the activity.
     */
    private void onSendPassword()
    {
        new SendNewPasswordAsync(getContext(), email).execute();
        try {
            dismiss();
        }
        catch (Exception e) { }
    }
}
