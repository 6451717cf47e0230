/*
 * A modal, borderless progress dialog that shows one of two layouts, a spinner alone or a spinner
 * with a text field. The type chosen through setType decides both the layout picked in onCreate
 * and which of setPercent or setProgress may write into that text field. setType therefore has to
 * be called before the dialog is first shown, and the text setters only work once the content view
 * exists.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import cz.raltaria.profesak.R;

public class SimpleProgressDlg extends Dialog
{

	public static final int TYPE_CIRCLE_ONLY          = 0;
	public static final int TYPE_CIRCLE_WITH_PERCENT  = 1;
	public static final int TYPE_CIRCLE_PROGRESS      = 2;

	// fields
	private int type = 0;

	public SimpleProgressDlg(Context context)
	{
		super(context);

		// The transparent window background leaves only the drawn layout visible around the
		// spinner.
		getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Unknown type values fall back to the plain spinner layout, the same as TYPE_CIRCLE_ONLY.
		switch (type)
		{
			case TYPE_CIRCLE_ONLY:
				setContentView(R.layout.simple_progress_dialog);
				break;
			case TYPE_CIRCLE_WITH_PERCENT:
				setContentView(R.layout.simple_progress_dialog_percent);
				break;
			// TYPE_CIRCLE_PROGRESS reuses the percent layout because both need the same
			// R.id.progress text field.
			case TYPE_CIRCLE_PROGRESS:
				setContentView(R.layout.simple_progress_dialog_percent);
				break;
			default:
				setContentView(R.layout.simple_progress_dialog);
				break;
		}

		// The user cannot close the dialog with Back or by tapping outside, so only code can
		// dismiss it.
		setCancelable(false);
		setCanceledOnTouchOutside(false);
	}

	/**
	 * Read only in onCreate, so a type changed after the first show does not swap the layout.
	 */
	public void setType(int type)
	{
		this.type = type;
	}

	/**
	 * Does nothing unless the type is TYPE_CIRCLE_WITH_PERCENT; it writes a rounded, clamped
	 * integer followed by a percent sign.
	 */
	public void setPercent(double percent)
	{
		if (type != TYPE_CIRCLE_WITH_PERCENT)
		{
			return;
		}

		// Adding 0.5 before the cast rounds halves up, because the cast truncates toward zero:
		// 42.6 becomes 43.1 and then 43. A value of -0.7 becomes -0.2 and then 0, and 99.7 gives
		// 100.
		percent = percent + 0.5;

		int p = (int)(percent);

		if (p < 0)
		{
			p = 0;
		}

		if (p > 100)
		{
			p = 100;
		}

		TextView tv = (TextView)(findViewById(R.id.progress));
		
		tv.setText(p + "%");
	}
	
	/**
	 * Only for TYPE_CIRCLE_PROGRESS; it shows the raw integer with no clamping and no percent
	 * sign.
	 */
	public void setProgress(int progress)
	{
		if (type != TYPE_CIRCLE_PROGRESS)
		{
			return;
		}

		TextView tv = (TextView)(findViewById(R.id.progress));
		
		tv.setText("" + progress);
	}

}
