package cz.raltaria.profesak.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.Folders;
import cz.raltaria.profesak.api.InitApplicationAsync;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.api.LicenceInAppBilling;
import cz.raltaria.profesak.api.RateApplication;
import cz.raltaria.profesak.dlgs.AboutDlg;
import cz.raltaria.profesak.dlgs.LanguageSelectDlg;
import cz.raltaria.profesak.dlgs.MessageDlg;
import cz.raltaria.profesak.dlgs.RateAppDlg;
import cz.raltaria.profesak.dlgs.TestSetupDlg;
import cz.raltaria.profesak.json.Test;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

public class ActivityMain extends FragmentActivity
{
	/**
	 * Of these request codes, only ACTIVITY_CHOOSE_ACTION is acted on in onActivityResult.
	 */
	private final static int ACTIVITY_CHOOSE_ACTION = 10000;
	private final static int ACTIVITY_RESULTS_LIST = 10001;
	public final static String KEY_PURCHASE = "ActivityMain.purchase";
	private final static int ACTIVITY_PURCHASE = 10002;

	public final static String KEY_GROUP_CODE = "ActivityMain.groupCode";
	@SuppressLint( "StaticFieldLeak" )
	private Licence licence = new Licence();
	/**
	 * Static and shared by all instances. It is reset to "" before each price query, so readers
	 * get "" until the asynchronous reply arrives.
	 */
	private static String priceString = "";

	/**
	 * Static so other activities can read it. It is loaded from preferences in readPreferences
	 * before the layout is set.
	 */
	public static boolean keepScreenOn = false;
	public final static String KEY_KEEP_SCREEN_ON = "ActivityMain.keepScreenOn";

	//================== LifeCycles ================================================================
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		//set locale (language personalization), it must be called before setContentView
		LanguageHelper.onCreate( this );

		//Load preferences
		readPreferences();

		setContentView( R.layout.activity_main );

		//get display metrics
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );
		OtherUtils.onCreate( metrics.heightPixels );
		Folders.onCreate( this );

		//hide or display menu
		SavedState prevState = (SavedState)getLastCustomNonConfigurationInstance();
		// There is no retained state on a fresh start, so the menu begins hidden.
		if( prevState == null )
		{
			hideMenu();
		}
		else
		{
			//if menu was visible, display menu again
			if( prevState.isMenuVisible )
				displayMenu( (LinearLayout)findViewById( R.id.menuLayout ) );
			else	//hide menu
				hideMenu();

			// The Licence object from before the configuration change replaces the new one.
			// onCreate is then called on it again with this activity.
			licence = prevState.licence;
		}

		//get purchased status
		licence.onCreate( this );
		// The rate dialog is only considered after the purchase check has finished, and only when
		// some group is purchased.
		licence.initiateInAppBilling( new LicenceInAppBilling.OnCheckingPurchaseListener()
		{
			@Override
			public void checkingFinished()
			{
				//if user has purchased application, lets rate application
				if( LicenceInAppBilling.isAnyGroupPurchased() )
				{
					if( RateApplication.test( ActivityMain.this ) )
					{
						Log.d( Constants.DEBUG_TAG, "Show rate dialog" );
						openRateDialog();
					}
					else
						Log.d( Constants.DEBUG_TAG, "Do not show rate dialog" );
				}
				else
					Log.d( Constants.DEBUG_TAG, "Not purchased" );
			}
		} );

		//init config constants and set defaults
		initApplicationAsync( );

		//set trial licence
		initLicence();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();

		// On a configuration change this also runs on the Licence object that the next instance
		// reuses and calls onCreate on again.
		if( licence != null )
			licence.onDestroy();
	}

	//on retain saved state
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		SavedState savedState = new SavedState();
		LinearLayout menuLayout = (LinearLayout)findViewById( R.id.menuLayout );
		// Only the visibility is kept. The menu contents are refilled by displayMenu.
		savedState.isMenuVisible = menuLayout.getVisibility() == View.VISIBLE;
		savedState.licence = licence;
		return savedState;
	}

	//================ Activity result =============================================================
	//called when returned from another activity
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		super.onActivityResult( requestCode, resultCode, data );

		switch( requestCode )
		{
			case ACTIVITY_CHOOSE_ACTION:
				// data is only read on RESULT_OK. The presence of KEY_PURCHASE, not its value,
				// triggers the purchase.
				if( resultCode == RESULT_OK )
				{
					//purchase application if it's required
					if( data.hasExtra( KEY_PURCHASE ) )
					{
						// A missing group code becomes -1, the same value the menu purchase button
						// passes.
						int groupCode = data.getIntExtra( KEY_GROUP_CODE, -1 );
						purchaseApp( groupCode );
					}
				}
				break;
		}
	}

	//================= Application Dismiss ========================================================
	//on back button pressed
	@Override
	public void onBackPressed()
	{
		// The first back press only closes an open menu. A later one asks whether to close the
		// app.
		if( closeMenu() )
			return;

		//dismiss application dialog
		openDismissDlg();
	}

	//opens application dismiss dialog
	private void openDismissDlg()
	{
		MessageDlg dlg = new MessageDlg( this, new MessageDlg.CancelListener()
		{
			@Override
			public void cancelPressed()
			{
			}
		}, new MessageDlg.OKListener()
		{
			@Override
			public void okPressed( String text )
			{
				dismissApp();
			}
		} );
		dlg.setTitle( R.string.close_app_title );
		dlg.setMessage( R.string.close_app_text );
		dlg.show();
	}

	//dismiss application
	private void dismissApp()
	{
		finish();
	}

	//close menu if menu displayed
	//return true if menu closed
	private boolean closeMenu()
	{
		LinearLayout menu = (LinearLayout)findViewById( R.id.menuLayout );

		if( menu.getVisibility() == View.VISIBLE )
		{
			hideMenu( menu );
			return true;
		}

		return false;
	}
	//================== Participants ==============================================================
	public void onMenuPressed( View view )
	{
		LinearLayout menu = (LinearLayout)findViewById( R.id.menuLayout );

		if( menu.getVisibility() == View.VISIBLE )
			hideMenu( menu );
		else
			displayMenu( menu );
	}

	//fade out menu
	public void onMenuBackPressed( View view )
	{
		hideMenu();
	}

	//language selection pressed
	public void onLanguagePressed( View view )
	{
		hideMenu();
		new LanguageSelectDlg( this, new LanguageSelectDlg.OKListener()
		{
			@Override
			public void okPressed( int language )
			{
				LanguageHelper.setLanguage( language, ActivityMain.this );
				restartApp( ActivityMain.this );    //restart app to make change
			}
		} ).show();
	}

	//test setup pressed
	public void onTestSetupPressed( View view )
	{
		//open dialog
		new TestSetupDlg( this, Test.questionChoose, new TestSetupDlg.OKListener()
		{
			@Override
			public void okPressed( int result )
			{
				// The dialog's result is stored as the test preference.
				Test.savePreferences( ActivityMain.this, result );
			}
		} ).show();

		//fade out menu
		hideMenu();
	}

	//delete statistics pressed
	public void onDeleteStatisticsPressed( View view )
	{
		hideMenu();

		//ask and delete statistics
		MessageDlg dlg = new MessageDlg( this, new MessageDlg.CancelListener()
		{
			@Override
			public void cancelPressed()
			{
			}
		}, new MessageDlg.OKListener()
		{
			@Override
			public void okPressed( String text )
			{
				Database db = new Database();
				// If the database cannot be opened, nothing is shown. close is only called on a
				// database that opened.
				if( db.open( false, ActivityMain.this ) )
				{
					if( !db.removeStatistics() )
						OtherUtils.toast( ActivityMain.this, getString( R.string.error_DatabaseWriteError ), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR );
					db.close();
				}
			}
		} );
		dlg.setTitle( R.string.removeStatistics );
		dlg.setMessage( R.string.ActivityMain_DeleteStatistics );
		dlg.show();
	}

	//buy application pressed
	public void onPurchasePressed( View view )
	{
		hideMenu();
		// -1 means no specific group.
		purchaseApp( -1 );
	}

	//write us pressed
	public void onWriteUsPressed( View view )
	{
		hideMenu();
		OtherUtils.sendText( this, getString( R.string.app_name ), "" );
	}

	//web pages pressed
	public void onWebPagesPressed( View view )
	{
		hideMenu();
		OtherUtils.openPage( this, LanguageHelper.getHomePage() );
	}

	//about pressed
	public void onAboutPressed( View view )
	{
		hideMenu();
		new AboutDlg( this ).show();
	}

	//close application pressed
	public void onCloseApplicationPressed( View view )
	{
		hideMenu();
		openDismissDlg();
	}

	//open home page
	public void onTitlePressed( View view )
	{
		OtherUtils.openPage( this, LanguageHelper.getHomePage() );
	}

	//Results pressed
	public void onResultsPressed( View view )
	{
		hideMenu();
		openResultsListActivity();
	}

	//Group C pressed
	public void onPressedGroupC( View view )
	{
		hideMenu();
		// Group codes are 0 for C, 1 for D and 2 for CD. The same code drives the price lookup and
		// the started activity.
		openChooseActionActivity( 0 );
	}

	//Group D pressed
	public void onPressedGroupD( View view )
	{
		hideMenu();
		openChooseActionActivity( 1 );
	}

	//Group CD pressed
	public void onPressedGroupCD( View view )
	{
		hideMenu();
		openChooseActionActivity( 2 );
	}

	//Group autoskola pressed
	public void onPressedAutoskola( View view )
	{
		//show dialog and open application on google play
		hideMenu();
		MessageDlg dlg = new MessageDlg( this, new MessageDlg.CancelListener()
		{
			@Override
			public void cancelPressed()
			{
			}
		}, new MessageDlg.OKListener()
		{
			@Override
			public void okPressed( String text )
			{
				try
				{
					// The market: scheme opens the store app. If no app handles it, the https
					// store page is opened instead, and that call is not guarded.
					startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=cz.raltaria.autoskola" ) ) );
				}
				catch( ActivityNotFoundException anfe )
				{
					startActivity( new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=cz.raltaria.autoskola" ) ) );
				}
			}
		} );
		dlg.setTitle( R.string.groupName_Autoskola );
		dlg.setMessage( R.string.groupName_Autoskola_GooglePlay );
		dlg.show();
	}
	
	//====================== Menu ==================================================================
	//hides menu
	private void hideMenu()
	{
		hideMenu( (LinearLayout)findViewById( R.id.menuLayout ) );
	}

	//hides menu
	private void hideMenu( LinearLayout menuLayout )
	{
		// Returning early lets callers hide the menu freely without replaying the hide animation.
		if( menuLayout.getVisibility() == View.GONE )
			return;

		Animation animation = AnimationUtils.loadAnimation( this, R.anim.view_hide_to_left );
		menuLayout.startAnimation( animation );
		menuLayout.setVisibility( View.GONE );

		ViewSwitcher switcher = (ViewSwitcher)findViewById( R.id.switcher );
		// The switcher shows child 0 while the menu is hidden and child 1 while it is shown. Both
		// menu methods must keep this pairing.
		switcher.setDisplayedChild( 0 );
	}

	//displays menu
	private void displayMenu( LinearLayout menuLayout )
	{
		fillMenuViews();

		Animation animation = AnimationUtils.loadAnimation( this, R.anim.view_show_from_left );
		// The menu is made visible before its show animation starts.
		menuLayout.setVisibility( View.VISIBLE );
		menuLayout.startAnimation( animation );

		ViewSwitcher switcher = (ViewSwitcher)findViewById( R.id.switcher );
		switcher.setDisplayedChild( 1 );
	}

	//fill textViews String
	private void fillMenuViews()
	{
		//application version
		try
		{
			// If the package lookup fails, the version shows as "?".
			PackageInfo pInfo = this.getPackageManager().getPackageInfo( this.getPackageName(), 0 );
			((TextView)findViewById( R.id.appVersion )).setText( pInfo.versionName );
		}
		catch( PackageManager.NameNotFoundException e )
		{
			((TextView)findViewById( R.id.appVersion )).setText( "?" );
			e.printStackTrace();
		}

		//Keep screen on checkbox
		setKeepScreenOnCheckBox();

		//purchasing table row is always hidden
		TableRow purchaseRow = (TableRow)findViewById( R.id.menuPurchase );
		// The purchase row is hidden again every time the menu is filled.
		purchaseRow.setVisibility( View.GONE );
	}

	//Keep screen on
	public void onKeepScreenOnPressed( View view )
	{
		//toggle keep screen on
		//noinspection NonAtomicOperationOnField
		keepScreenOn = !keepScreenOn;

		//update view to display current state
		setKeepScreenOnCheckBox();

		//save preferences
		savePreferences();

		//set flag
		setKeepScreenOn( this, keepScreenOn );
	}

	//set checkbox image
	private void setKeepScreenOnCheckBox()
	{
		ImageView image = findViewById( R.id.menuKeepScreenOnImage );
		image.setSelected( keepScreenOn );
	}

	//=============== Preferences ==================================================================
	//load preferences
	private void readPreferences()
	{
		//read preferences
		SharedPreferences savedParam = PreferenceManager.getDefaultSharedPreferences( this );

		//get preferences
		keepScreenOn = savedParam.getBoolean( KEY_KEEP_SCREEN_ON, false );

		//apply keep screen on flag
		setKeepScreenOn( this, keepScreenOn );

		//load test preferences
		Test.readPreferences( savedParam );
	}

	//sets keep screen on flag
	public static void setKeepScreenOn( Activity activity, boolean keepScreenOn )
	{
		// The flag belongs to the given activity's window only, so each activity has to apply it
		// itself.
		if( keepScreenOn )
			activity.getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		else
			activity.getWindow().clearFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
	}

	//save preferences
	private void savePreferences()
	{
		//open preferences editor
		SharedPreferences savedParam = PreferenceManager.getDefaultSharedPreferences( this );
		// commit writes synchronously on the calling thread.
		SharedPreferences.Editor editor = savedParam.edit();

		//put values
		editor.putBoolean( KEY_KEEP_SCREEN_ON, keepScreenOn );

		//save
		editor.commit();
	}

	//==================== Orientation =============================================================
	//restart application
	private void restartApp( Context context )
	{
		try
		{
			//set information text
			OtherUtils.toast( this, getString( R.string.app_restart ), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL );

			//restart
			Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage( context.getPackageName() );
			// The task is cleared and the launcher activity restarted. Exiting the process then
			// makes all static state, such as keepScreenOn and priceString, load fresh in the new
			// language.
			context.startActivity( Intent.makeRestartActivityTask( launchIntent.getComponent() ) );
			// If there is no launch intent, the failure is caught and printed, and the app keeps
			// running without a restart.
			Runtime.getRuntime().exit( 0 );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	//Set default orientation (SCREEN_ORIENTATION_USER)
	public static void setDefaultOrientation( Activity activity )
	{
		// This releases a lock set by fixCurrentOrientation.
		activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_USER );	//user's preferred orientation
	}

	//sets request orientation into the current state
	public static void fixCurrentOrientation( Activity activity )
	{
		try
		{
			//get display orientation and direction
			int orientation = activity.getResources().getConfiguration().orientation;	//landscape or portrait
			// Mapping: portrait at rotation 0 or 270 gives PORTRAIT, any other rotation
			// REVERSE_PORTRAIT. Landscape at 0 or 90 gives LANDSCAPE, otherwise REVERSE_LANDSCAPE.
			int rotation = ((WindowManager)activity.getSystemService( Context.WINDOW_SERVICE )).getDefaultDisplay().getRotation();

			//is orientation horizontal or vertical?
			if( orientation == Configuration.ORIENTATION_PORTRAIT )
			{
				if( (rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_270) )
				{
					//portrait normal
					activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
				}
				else
				{
					//portrait reversed
					activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT );
				}
			}
			else
			{
				// Every orientation other than portrait, including undefined, takes this branch.
				if( (rotation == Surface.ROTATION_0) || (rotation == Surface.ROTATION_90) )
				{
					//landscape positive
					activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
				}
				else
				{
					//landscape negative
					activity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
				}
			}
		}
		catch( Exception e )
		{
			// On failure the requested orientation is left unchanged.
			e.printStackTrace();
		}
	}

	//======================== Init application ====================================================
	//initializes application asynchronously, dismisses it when initialization fails
	private void initApplicationAsync()
	{
		// If the configuration cannot be loaded, the app shows the message and closes. Success
		// needs no action.
		new InitApplicationAsync( this, new OkCancelListener()
		{
			@Override
			public void onCancel( Result result )
			{
				OtherUtils.toast( ActivityMain.this, result.getMessage(), Toast.LENGTH_SHORT, OtherUtils.TYPE_NEUTRAL );
				dismissApp(); //dismiss application, there a configuration was not loaded
			}

			@SuppressWarnings( "EmptyMethod" )
			@Override
			public void onOK( Result result )
			{
			}
		} ).execute();
	}

	//======================== App =========================================================
	//Open choose action activity
	private void openChooseActionActivity( int selectedGroup )
	{
		// The price query starts before ChooseActionActivity opens, so the price may arrive while
		// that activity is already showing. It reads the price through getPriceString.
		try
		{
			//get price
			checkPriceAsync( selectedGroup );

			Intent intent = new Intent( this, ChooseActionActivity.class );
			// The group goes out under ChooseActionActivity's key, but it comes back in the result
			// under this activity's KEY_GROUP_CODE.
			intent.putExtra( ChooseActionActivity.KEY_GROUP_CODE, selectedGroup );
			startActivityForResult( intent, ACTIVITY_CHOOSE_ACTION );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	//Open results list activity
	private void openResultsListActivity()
	{
		try
		{
			startActivityForResult( new Intent( this, ActivityResultsList.class ), ACTIVITY_RESULTS_LIST );
		}
		catch( Exception e )
		{
			e.printStackTrace();
		}
	}

	//================ Licence =====================================================================
	//initialize licence
	private void initLicence()
	{
		// Only state 0 starts trial activation. Every other state leaves the licence as loaded.
		int licenceState = Licence.loadState( this );
		switch( licenceState )
		{
			case 0:
				Licence.activateTrialAsync( this );
				break;
		}
	}

	//purchases an application
	private void purchaseApp( int groupCode )
	{
		//get current purchaseID
		String abbreviation = LanguageHelper.getLocaleAbbreviation();

		String purchaseId = LicenceInAppBilling.getPremiumGooglePlayId( abbreviation, groupCode );
		// An unknown purchase id stops here, before the billing connection is checked.
		if( purchaseId.isEmpty() )
		{
			OtherUtils.toast( this, getString( R.string.purchaseIdNotFound ), Toast.LENGTH_LONG, 2 );
			return;
		}

		//really purchase application
		if( !licence.isConnected() )
			OtherUtils.toast( this, getString( R.string.billingServiceDisconnected ), Toast.LENGTH_LONG, 2 );
		else
			licence.purchase( purchaseId );
	}

	//opens rate dialog
	private void openRateDialog()
	{
		//add flag that dialog has been displayed
		RateApplication.setDialogDisplayed( this );

		//open dialog
		new RateAppDlg( this, new RateAppDlg.RateAppListener()
		{
			@Override
			public void ratePressed()
			{
				//rate -> // open application on Google Play Store
				RateApplication.rateApplication( ActivityMain.this, ActivityMain.this );

				// add flag that application has been rated
				RateApplication.applicationRated( ActivityMain.this );
			}
		}, new RateAppDlg.SendEmailListener()
		{
			@Override
			public void sendEmail()
			{
				//open email client with application name as subject
				OtherUtils.sendText( ActivityMain.this, getString( R.string.app_name ), "" );

				// add flag that application has been rated
				RateApplication.applicationRated( ActivityMain.this );
			}
		} ).show();
	}
	
	/**
	 * Returns "" until the price query started by checkPriceAsync succeeds.
	 */
	public static String getPriceString()
	{
		return priceString;
	}

	//finds actual price on Google Play store
	private void checkPriceAsync( int groupCode )
	{
		//reset user filled price string
		priceString = "";

		//receive actual prices from Google Play for this language
		String abbreviation = LanguageHelper.getLocaleAbbreviation();

		String purchaseId = LicenceInAppBilling.getPremiumGooglePlayId( abbreviation, groupCode );

		//checks price
		licence.checkPriceAsync( purchaseId, new OkCancelListener()
		{
			@Override
			public void onOK( Result result )
			{
				// The result data is cast to String.
				priceString = (String)result.getData();
				Log.d( Constants.DEBUG_TAG, "priceString = " + priceString );
			}

			@Override
			public void onCancel( Result result )
			{
			}
		} );
	}

	//============ Saved state =====================================================================
	//Saved state class - keeps activity state across configuration changes
	public class SavedState
	{
		/**
		 * Defaults used when nothing was retained: menu hidden and a new Licence.
		 */
		boolean isMenuVisible = false;

		@SuppressLint( "StaticFieldLeak" )
		Licence licence = new Licence();
	}
}
