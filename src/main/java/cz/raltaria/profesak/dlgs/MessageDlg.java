/*
 * Builds a general-purpose dialog from one layout: title, message, icon, an optional text field
 * and up to two buttons, each shown only when the caller sets it. The constructor hides the title
 * text, the message and the edit area, and hides each button whose listener is null; callers then
 * use setTitle, setMessage, setEdit and the like before showing it. OK passes the trimmed edit
 * text to its listener, while cancel or a title-bar click calls the cancel listener, and both then
 * dismiss. Orientation is fixed while the dialog is shown and restored on detach.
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
import android.widget.Space;
import android.widget.TextView;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityMain;

public class MessageDlg extends Dialog implements View.OnClickListener
{
    public interface OKListener
    {
        void okPressed(String text);
    }

    public interface CancelListener
    {
        void cancelPressed();
    }

    /**
     * Each listener stays null when the matching constructor argument is null, and in that case
     * its button is also hidden.
     */
    private CancelListener mCancelListener = null;
    private OKListener mOKListener = null;
    private Activity ownerActivity;


    public MessageDlg(Activity ownerActivity, CancelListener cancelListener,
                      OKListener OkListener)
    {
        super(ownerActivity);
        this.ownerActivity = ownerActivity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message_dlg);
        ActivityMain.fixCurrentOrientation(ownerActivity);

        ((TextView)findViewById(R.id.titleName)).setVisibility(View.GONE);
        ((TextView)findViewById(R.id.message)).setVisibility(View.GONE);
        ((LinearLayout)findViewById(R.id.linearLayoutEdit)).setVisibility(View.GONE);

        // Without a cancel listener, the cancel button and the space next to it are hidden,
        // leaving OK on its own; a title-bar click still closes the dialog through
        // onCancelPressed.
        if (cancelListener == null)
        {
            ((LinearLayout)findViewById(R.id.buttonCancel)).setVisibility(View.GONE);
            ((Space)findViewById(R.id.centerSpace)).setVisibility(View.GONE);
        }
        else
        {
            mCancelListener = cancelListener;
        }

        if (OkListener == null)
        {
            ((LinearLayout)findViewById(R.id.buttonOK)).setVisibility(View.GONE);
        }
        else
        {
            mOKListener = OkListener;
        }

        ((LinearLayout)findViewById(R.id.buttonCancel)).setOnClickListener(this);
        ((LinearLayout)findViewById(R.id.buttonOK)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.titleBar)).setOnClickListener(this);

        displayButtonSpace();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ActivityMain.setDefaultOrientation(ownerActivity);
    }

    /**
     * An empty title hides the whole title bar instead of showing blank text. The title must not
     * be null, because isEmpty is called on it.
     */
    public void setTitle(String title)
    {
        if (!title.isEmpty())
        {
            TextView view = findViewById(R.id.titleName);
            view.setText(title);
            view.setVisibility(View.VISIBLE);
        }
        else
            ((RelativeLayout)findViewById(R.id.titleBar)).setVisibility(View.GONE);
    }

    /**
     * Sends resource titles through the String overload, so they get the same empty-title
     * handling.
     */
    @Override
    public void setTitle(int resourceId)
    {
        setTitle(getContext().getString(resourceId));
    }

    public void setMessage(String message)
    {
        TextView view = findViewById(R.id.message);
        view.setText(message);
        view.setVisibility(View.VISIBLE);
    }

    public void setMessage(int resourceId)
    {
        setMessage(getContext().getString(resourceId));
    }

    public void setTitleIcon(int resource)
    {
        ImageView view = findViewById(R.id.icon);
        view.setVisibility(View.VISIBLE);
        view.setImageResource(resource);
    }

    public void hideTitleIcon()
    {
        ImageView view = findViewById(R.id.icon);
        view.setVisibility(View.GONE);
    }

    /**
     * setEdit and setEditHint both reveal the edit area, so calling either one is enough to show
     * the field.
     */
    public void setEdit(String s)
    {
        EditText editText = findViewById(R.id.editText);
        editText.setText(s);
        ((LinearLayout)findViewById(R.id.linearLayoutEdit)).setVisibility(View.VISIBLE);
    }

    public void setEditHint(String s)
    {
        EditText editText = findViewById(R.id.editText);
        editText.setHint(s);
        ((LinearLayout)findViewById(R.id.linearLayoutEdit)).setVisibility(View.VISIBLE);
    }

    public void setEditHint(int resourceId)
    {
        setEditHint(getContext().getString(resourceId));
    }

    @Override
    public void setCancelable(boolean cancelable)
    {
        super.setCancelable(cancelable);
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
        }
    }

    /**
     * The cancel listener runs before dismiss. With a null listener, cancel and title-bar clicks
     * only close the dialog.
     */
    private void onCancelPressed()
    {
        if (mCancelListener != null)
            mCancelListener.cancelPressed();
        try
        {
            dismiss();
        }
        catch (Exception e) { }
    }

    /**
     * Reads the edit field even if it was never shown, and trims the text first, so "  abc "
     * reaches the listener as "abc".
     */
    private void onOKPressed()
    {
        if (mOKListener != null)
            mOKListener.okPressed(((EditText)findViewById(R.id.editText)).getText().toString().trim());
        try
        {
            dismiss();
        }
        catch (Exception e) { }
    }

    /**
     * Takes a string resource id, not literal text; setOkButtonText below works the same way.
     */
    public void setCancelButtonText(int resourceId)
    {
        ((TextView)findViewById(R.id.buttonCancelText)).setText(resourceId);
    }

    public void setOkButtonText(int resourceId)
    {
        ((TextView)findViewById(R.id.buttonOkText)).setText(resourceId);
    }

    /**
     * Passing false stops title-bar clicks from cancelling, because a view that is not clickable
     * does not deliver clicks to its listener.
     */
    public void setTitleClickable(boolean clickable)
    {
        ((RelativeLayout)findViewById(R.id.titleBar)).setClickable(clickable);
    }

    private void displayButtonSpace()
    {
    }
}
