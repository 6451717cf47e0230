package cz.raltaria.profesak.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.R;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.utils.OtherUtils;

public class ActivityImageView extends FragmentActivity
{
	public static final String KEY_PATH = "ActivityImageView.path";
	public static final String KEY_NAME = "ActivityImageView.fileName";
	private WebView webView;    //displays question image
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		//set locale
		LanguageHelper.onCreate( this );

		setContentView( R.layout.activity_image_view );
		// The orientation is locked before the page is built, because loadImage picks width or
		// height scaling from the metrics at that moment and the page is never rebuilt.
		ActivityMain.fixCurrentOrientation( this );	//keep current orientation

		//get image location
		Intent intent = getIntent();
		// The extras must be present. Missing keys fall back to "", which leaves an empty path and
		// file name.
		String path = intent.getExtras().getString( KEY_PATH, "" );
		String fileName = intent.getExtras().getString( KEY_NAME, "" );

		setWebView();
		loadImage( path, fileName );
	}

	//dismiss activity when pressed on back
	@Override
	public void onBackPressed()
	{
		dismissActivity();
	}

	public void onBackButtonPressed( View view )
	{
		dismissActivity();
	}

	//dismiss this activity
	private void dismissActivity()
	{
		finish();
	}

	//set webView
	private void setWebView()
	{
		webView = findViewById( R.id.webView );
		WebSettings settings = webView.getSettings();

		settings.setSupportZoom( true );	//enable zoom
		settings.setBuiltInZoomControls( true );	//enable built-in zoom
		settings.setDisplayZoomControls( false );	//disable + - buttons
		settings.setAllowFileAccess( true );	//read from file
		settings.setLoadsImagesAutomatically( true );
		settings.setSaveFormData( false );

		//don't open new browser window
		webView.setWebViewClient( new WebViewClient()
		{

			@Override
			public void onPageStarted( WebView view, String url, Bitmap favicon )
			{
			}

			@Override
			public void onPageFinished( WebView view, String url )
			{
			}

			//don't open new browsers, open these pages in this webView control
			@Override
			public boolean shouldOverrideUrlLoading( WebView view, String url )
			{
				// Any link followed from the page loads in this WebView. Returning true stops the
				// system from handing it to a browser.
				view.loadUrl(url);
				return true;    //don't open new browser
			}
		} );
	}

	//loads image into webView
	//parameters: imgPath - image file path, without file name
	//			  imgFileName - image file name
	private void loadImage( String imgPath, String imgFileName )
	{
		Log.d( Constants.DEBUG_TAG, "imagePath = " + imgPath );
		Log.d( Constants.DEBUG_TAG, "imageName = " + imgFileName );

		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics( metrics );

		//create html file content
		String html;
		// A 1080x1920 display is portrait, so the image fills the width. A square display has
		// equal sides and falls into the landscape branch.
		if( metrics.widthPixels < metrics.heightPixels )	//portrait display
			html = "<html><body><img src=\"" + imgFileName + "\" width=\"100%\" " + " \"/></body></html>";
		else	//landscape display
			html = "<html><body><img src=\"" + imgFileName + "\" height=\"100%\" " + " \"/></body></html>";

		// The page is written into the image's own folder, so the relative src=imgFileName
		// resolves next to it.
		OtherUtils.saveStringToFile( imgPath, "index.html", html );
		// imgPath is expected without a trailing slash, since "/index.html" is appended.
		webView.loadUrl( "file://" + imgPath + "/index.html" );
	}
}
