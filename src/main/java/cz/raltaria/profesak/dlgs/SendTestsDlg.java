/*
 * Collects an email and a password for sending tests, filling both fields from default
 * SharedPreferences under the keys SendTestsDlg.email and SendTestsDlg.password. Send validates
 * the trimmed email, saves both values back under the same keys, passes them to the listener and
 * closes. An invalid email only marks the field as activated and keeps the dialog open. Cancel or
 * a title-bar click closes without saving. Orientation is fixed while the dialog is shown and
 * restored on detach.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.preference.PreferenceManager;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.utils.Validator;

public class SendTestsDlg extends Dialog implements View.OnClickListener {

    public interface OKListener
    {
        void sendPressed(String email, String password);
    }

    private OKListener listener = null;
    private Activity activity = null;

    public SendTestsDlg(Activity activity, OKListener listener)
    {
        super(activity);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.send_dlg);
        // Uses the constructor argument rather than the field, because this.activity is assigned
        // only a few lines below.
        ActivityMain.fixCurrentOrientation(activity);

        this.activity = activity;
        this.listener = listener;

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonSend)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);

        // Restores the values saved by the last successful send, so the user does not have to
        // retype them.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        ((EditText)findViewById(R.id.email)).setText(preferences.getString("SendTestsDlg.email", ""));
        ((EditText)findViewById(R.id.password)).setText(preferences.getString("SendTestsDlg.password", ""));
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

            case R.id.buttonSend:
                onSendPressed();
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

    private void onSendPressed()
    {
        String email = ((EditText)findViewById(R.id.email)).getText().toString().trim();
        // Marking the field as activated is the only feedback for a bad email; nothing is saved
        // and the listener is not called.
        if (!Validator.email(email))
        {
            EditText text = findViewById(R.id.email);
            text.setActivated(true);
            return;
        }
        // Unlike the email, the password is not trimmed, so leading or trailing spaces are kept
        // exactly as typed.
        String password = ((EditText)findViewById(R.id.password)).getText().toString();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
        editor.putString("SendTestsDlg.email", email);
        editor.putString("SendTestsDlg.password", password);
        // commit writes synchronously, so both values are stored before the listener runs.
        editor.commit();

        // The listener must be non-null. It receives the same values that were just saved, and the
        // dialog is dismissed only after it returns.
        listener.sendPressed(email, password);

        try
        {
            dismiss();
        }
        catch (Exception e)
        {

        }
    }
}
