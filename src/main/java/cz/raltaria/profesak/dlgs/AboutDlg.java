/*
 * Shows the About dialog with the app's version name and an OK button. The owner activity's
 * orientation is fixed while the dialog is open and restored to the default when the dialog's
 * window is detached.
 */
package cz.raltaria.profesak.dlgs;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import cz.raltaria.profesak.R;
import cz.raltaria.profesak.activities.ActivityMain;

public class AboutDlg extends Dialog implements View.OnClickListener{

	private Activity ownerActivity;
	
	public AboutDlg(Activity ownerActivity) {
		super(ownerActivity);
		
		this.ownerActivity = ownerActivity;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.about_dlg);
		
		// Paired with setDefaultOrientation in onDetachedFromWindow.
		ActivityMain.fixCurrentOrientation(ownerActivity);
		
		LinearLayout buttonOK = (LinearLayout) findViewById(R.id.buttonOK);
		buttonOK.setOnClickListener(this);
		
		// If the package lookup fails, the version is shown as "?".
		try {
			PackageInfo pInfo = this.ownerActivity.getPackageManager().getPackageInfo(this.ownerActivity.getPackageName(), 0);
			TextView version = (TextView) findViewById(R.id.appVersion);
			version.setText(ownerActivity.getString(R.string.Version) + " " + pInfo.versionName);
			
		} catch (PackageManager.NameNotFoundException e) {
			TextView version = (TextView) findViewById(R.id.appVersion);
			version.setText(ownerActivity.getString(R.string.Version) + " " + "?");
			
			e.printStackTrace();
		}
	}
	
	
	
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		
		ActivityMain.setDefaultOrientation(ownerActivity);
	}
	
	
	@Override
	public void onClick(View v) {
		
		int id = v.getId();
		if(id == R.id.buttonOK || id == R.id.titleBar){
			onCancelPressed();
		}
		
	}
	
	
	private void onCancelPressed(){
		
		// Any exception from dismiss is ignored.
		try{
			dismiss();
		}catch (Exception e) {
		}
		
	}

}
