/*
 * Asks the user to rate the app or send an email, passes each action to a listener supplied by the
 * caller, and then closes. Click handlers are set only on the rate button, the email button and
 * the title bar, and a title-bar click just closes the dialog. Orientation is locked while the
 * dialog is attached and restored on detach.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityMain;

public class RateAppDlg extends Dialog implements View.OnClickListener
{
    public interface RateAppListener
    {
        void ratePressed();
    }

    public interface SendEmailListener
    {
        void sendEmail();
    }

    private Activity ownerActivity;
    private RateAppListener rateAppListener;
    private SendEmailListener sendEmailListener;


    public RateAppDlg(Activity ownerActivity,
                      RateAppListener rateAppListener,
                      SendEmailListener sendEmailListener)
    {
        super(ownerActivity);

        this.ownerActivity = ownerActivity;
        this.rateAppListener = rateAppListener;
        this.sendEmailListener = sendEmailListener;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_app_dlg);
        ActivityMain.fixCurrentOrientation(ownerActivity);


        ((LinearLayout)findViewById(R.id.buttonRate)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonSendEmail)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ActivityMain.setDefaultOrientation(ownerActivity);
    }

    @Override
    public void onClick(View view)
    {
        // Both listeners are called without a null check, so the constructor needs non-null
        // listeners for these buttons. Each action runs before the dialog closes.
        switch (view.getId())
        {
            case R.id.buttonRate:
                rateAppListener.ratePressed();
                dismissDlg();
                break;
            case R.id.buttonSendEmail:
                sendEmailListener.sendEmail();
                dismissDlg();
                break;
            case R.id.titleBar:
                dismissDlg();
                break;
        }

    }

    /**
     * Swallows any exception from dismiss, so a click cannot crash the activity.
     */
    private void dismissDlg()
    {
        try
        {
            dismiss();
        }
        catch (Exception e) { }
    }
}
