/*
 * Asks the trial server about this installation in the background, and the first time it gets a
 * reply it records the trial outcome in the licence state. doInBackground sends an HTTP GET with
 * the licence hash, brand, app version and language. onPostExecute, on the UI thread, routes code
 * 0 to the listener's onOK and any other code to onCancel.
 */
package cz.raltaria.profesak.api;

import android.content.Context;
import android.os.AsyncTask;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.HttpUtils;
import cz.raltaria.profesak.utils.OtherUtils;

public class ActivateTrialAsync extends AsyncTask<Void, Void, Result> 
{
	private OkCancelListener listener = null;
	private Context context = null;
	
	protected void onPreExecute() { }

	//---------------------------------------------------------------------------------
	public ActivateTrialAsync(Context context, OkCancelListener listener)
	{
		this.context = context;
		this.listener = listener;
	}
	
	//---------------------------------------------------------------------------------
	@Override
	protected void onPostExecute(Result result)
	{
		// A missing server response comes back as code 2, so it reaches onCancel.
		if (result.getCode().intValue() == 0)
			listener.onOK(result);
		else // error
			listener.onCancel(result);
	}

	//---------------------------------------------------------------------------------
	@Override
	protected Result doInBackground(Void... arg0)
	{
		return getTrial();
	}
	
	//---------------------------------------------------------------------------------
	// Get trial parameters
	private Result getTrial()
	{
		// Builds a query string of the form hash=...&brand=...&version=...&lng=... for the GET
		// request.
		String request = 
    		"hash=" + Licence.getMD5() +
    		"&brand=" + Constants.BRAND + 
    		"&version=" + OtherUtils.getVersionCode(context) +
    		"&lng=" + LanguageHelper.getLocaleAbbreviation();
		
		String response = HttpUtils.httpGet(Constants.TRIAL_URL, request);
		// With no response, the licence state is left untouched, so a later run goes through the
		// first-time step again.
		if (response == null) // response from server
			return new Result(Integer.valueOf(2), "");

		// Only when the saved state is 0. Any reply other than "ok" (in any letter case) sets the
		// test count to the trial maximum, and then state 1 is saved so later calls skip this
		// block.
		if (Licence.loadState(context) == 0)
		{
			if (!response.equalsIgnoreCase("ok")) 
				Licence.setTestNumToTrialMax(context);

			Licence.saveState(context, 1);
		}
		
		// Any reply counts as success, and the raw response text is passed on as the result data.
		return new Result(Integer.valueOf(0), "OK", response); 
	}
}
