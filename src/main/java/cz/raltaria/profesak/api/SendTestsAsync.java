/*
 * Uploads the user's unsent tests to the server in the background while a progress dialog is
 * shown. doInBackground fills tList from the database when no list was given, then sendTests
 * checks the login with checkUser, builds TestForSend objects from the tests flagged as not sent,
 * and posts them as URL-encoded JSON. When the server answers "ok", those tests are marked as sent
 * in memory and in the database. onPostExecute turns the numeric Result code into a toast or a
 * login dialog, then calls listener.onOK for code 0 and listener.onCancel for any other code.
 */
package cz.raltaria.profesak.api;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.R;
import cz.raltaria.profesak.dlgs.FailedLoginDlg;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.json.ServerResponse;
import cz.raltaria.profesak.json.Test;
import cz.raltaria.profesak.json.TestForSend;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.HttpUtils;
import cz.raltaria.profesak.utils.OtherUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class SendTestsAsync extends AsyncTask<Void, Void, Result>{
	
	private Activity activity;
	private SimpleProgressDlg progressDlg = null;
	private String email;
	private String password;
	private ArrayList<Test> tList;
	private OkCancelListener listener;
	
	
	
	
	public SendTestsAsync(Activity activity, ArrayList<Test> tList, String email, String password, OkCancelListener listener){
		this.activity = activity;
		this.tList = tList;
		this.email = email;
		this.password = password;
		this.listener = listener;
	}
	
	
	@Override
	protected void onPreExecute() {
		progressDlg = new SimpleProgressDlg(activity);
		progressDlg.show();
	}
	
	
	@Override
	protected void onPostExecute(Result result) {
		
		try{
			// The dialog was created in onPreExecute; any exception from the check or the dismiss
			// is ignored, so the listener below is still reached.
			if(progressDlg.isShowing()){
				progressDlg.dismiss();
			}
		}catch (Exception e) {
		}
		
		// Code 0 comes only from a fully successful sendTests; codes 1 to 6 are the failure kinds
		// produced by doInBackground, sendTests and checkUser.
		if(result.getCode() == 0){
			listener.onOK(null); //ALL IS OK
			
		}else{
			
			//Something wrong happened - show error and call cancel listener
			switch(result.getCode()){
				
				case 1:
					OtherUtils.toast(activity, activity.getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
					break;
				
				case 2:
					OtherUtils.toast(activity, activity.getString(R.string.error_InternetError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
					break;
					
				case 3:
					OtherUtils.toast(activity, activity.getString(R.string.error_Internal), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
					break;
					
				case 4:
				// Both login rejections from checkUser lead here; 5 means the server's reason
				// mentioned "heslo", 4 means any other reason.
				case 5:
					//Open dialog to autorizate again
					openFailedLoginDlg();
					break;
					
				case 6:
					OtherUtils.toast(activity, activity.getString(R.string.error_ServerError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
					break;
					
			}
			
			// Every nonzero code ends here, including a code that no case above matches.
			listener.onCancel(null);
		}
		
	}


	@Override
	protected Result doInBackground(Void... params) {
		
		//If no list was given, load all tests from the database
		if(tList == null){
			// createList appends to this new list; if it fails, the task ends with code 1 and
			// nothing is sent.
			tList = new ArrayList<Test>();
			if(!createList()){
				return new Result(1, "Impossible to load list", null);
			}
		}
		
		
		
		return sendTests();
	}

	
	private Result sendTests(){
		
		//Check user
		Result checkResult = checkUser();
		// Login is checked before the database is opened, so a failed check is passed on with its
		// own code and no database is left open.
		if(	checkResult.getCode() != 0 )return checkResult;
		
		//Open database
		Database db = new Database();
		if(!db.open(false, activity)){
			return new Result(1, "Impossible to open database", null);
		}
		
		//Create tests array for send
		TestForSend[] tests = getTestsForSend(db);
		// Null means a test's questions could not be loaded; each early return after db.open
		// closes the database first.
		if(tests == null){
			db.close();
			return new Result(1, "error creating TestForSend[]", null);
		}
		
		//Send tests to server (JSON)
		Gson gson = new GsonBuilder().create();
		String params;
		try {
			// The body has the form json=<encoded JSON array>; if UTF-8 encoding throws, the raw
			// JSON is sent instead.
			params = "json=" + URLEncoder.encode(gson.toJson(tests), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			params = "json=" + gson.toJson(tests);
		}
		String response = HttpUtils.httpPost(Constants.SEND_TESTS_URL, params, false, null, false);
		
		//Check the result
		if(response == null){
			db.close();
			return new Result(2, "server error", null);
		}
		
		ServerResponse uploadResp = new Gson().fromJson(response, ServerResponse.class);
		// Only a case-insensitive "ok" counts as accepted; any other answer gives code 6 and
		// leaves every test flagged as unsent.
		if(!uploadResp.vysledek.equalsIgnoreCase("ok")){
			db.close();
			return new Result(6, "server error", null);
		}
		
		// Tests are marked only after the server has accepted them, so after a failure they remain
		// unsent and a later run picks them up again.
		setSendedAttributeToAllTests(db);
		db.close();
		return new Result(0, "OK");
		
	}
	
	
	
	private Result checkUser(){
		
		//Create sha1
		String sha1 = "";
		// An empty password leaves sha1 as "" and it is sent as an empty heslo; a null result from
		// getSha1Hex gives code 3.
		if(!password.isEmpty()){
			sha1 = OtherUtils.getSha1Hex(password);
		}
		
		if(sha1 == null){
			return new Result(3, "SHA1 error");
		}
		
		
		//CheckLogin on server (JSON)
		String encodedEmail;
		try {
			encodedEmail = URLEncoder.encode(email, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			encodedEmail = email;
		}
		String params = "hash=" + Licence.getMD5() + "&email=" + encodedEmail + "&heslo=" + sha1;
		String response = HttpUtils.httpPost(Constants.LOGIN_URL, params, false, null, false);
		if(response == null){
			return new Result(2, "Impossible to open database", null);
		}
		
		
		//Return result
		ServerResponse resp = new Gson().fromJson(response, ServerResponse.class);
		
		if(resp.vysledek.equalsIgnoreCase("OK")){
			return new Result(0, "OK");
		}else{
			
			// The reason text decides the code: containing "heslo" gives 5, anything else gives 4.
			if(resp.duvod.contains("heslo")){
				return new Result(5, "Password login error, " + resp.duvod);
				
			}else{
				return new Result(4, "Internal login error, " + resp.duvod);
			}
		}
		
	}
	
	
	
	/**
	 * Makes two passes: the first counts unsent tests so the array is exactly that size, for
	 * example 2 for a list of 5 tests with 2 unsent. The second loads each unsent test's questions
	 * and computes its results before wrapping it. Null is returned on the first load failure.
	 */
	private TestForSend[] getTestsForSend(Database db){

		//Get num of tests to send
		Test t;
		int needToSendNum = 0;
		for(int i = 0; i < tList.size(); i++){
			t = tList.get(i);
			if(t.sendedToServer == Test.NOT_SENDED_TO_SERVER){
				needToSendNum++;
			}
		}
		
		
		//Get version code
		int version = getVersionCode();
		
	
		//Create and fill array
		int listSize = tList.size();
		TestForSend[] testsForSend = new TestForSend[needToSendNum];
		int sendIndex = 0;

		for(int i = 0; i < listSize; i++){
			t = tList.get(i);
			
			if(t.sendedToServer == Test.NOT_SENDED_TO_SERVER){
				
				t.questionArr = db.getTestQuestionArr(t.id);
				if(t.questionArr == null){
					return null;
				}
				
				if(!db.loadTestQuestions(t)){
					return null;
				}				
				
				t.calculateResults();
				testsForSend[sendIndex] = new TestForSend(t, version, email);
				sendIndex++;
			}				
		}
		
		return testsForSend;
	}
	
	
	/**
	 * Falls back to 0 when the package lookup fails.
	 */
	private int getVersionCode(){
		
		try {
			return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionCode;
				
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return 0;
		}
		
	}
	
	/**
	 * Always returns true; each test that was unsent gets the value 1 written to the database.
	 */
	private boolean setSendedAttributeToAllTests(Database db){
	
		Test t;
		for(int i = 0; i < tList.size(); i++){
			t = tList.get(i);
			
			if(t.sendedToServer == Test.NOT_SENDED_TO_SERVER){
				t.sendedToServer = Test.SENDED_TO_SERVER;
				db.writeSendedToDatabaseAttr(t.id, 1);				
			}
		}
		
		return true;
	}
	
	
	
	/**
	 * Reads every row through the cursor; a null test closes the cursor and the database and
	 * returns false, as does a database that fails to open.
	 */
	private boolean createList(){

		Database db = new Database();
		if(db.open(false, activity)){
			Cursor c = db.getAllTestCursor();
			if(c == null){
				db.close();
				return false;
			}
			
			for(c.moveToFirst(); !c.isAfterLast(); c.moveToNext()){
				
				Test tmp = db.getTest(c, false);								
				if(tmp != null){
					tList.add(tmp);
				}else{
					c.close();
					db.close();
					return false;
				}
			}
			
			c.close();
			db.close();
			
		}else{
			return false;
		}
		
		return true;
	}
	
	
	private void openFailedLoginDlg(){
		new FailedLoginDlg(activity, email).show();
	}
	
	
}
