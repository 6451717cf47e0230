/*
 * Asks the server to send a new password to an email address on a background thread, with a
 * progress dialog shown meanwhile and a toast for the outcome. sendNewPassword returns code 0 when
 * the server answers OK, 2 when no response arrives and 6 when the server reports a reason for
 * failure, and onPostExecute maps these codes to messages.
 */
package cz.raltaria.profesak.api;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.google.gson.Gson;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.R;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.json.ServerResponse;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.HttpUtils;
import cz.raltaria.profesak.utils.OtherUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The AsyncTask runs onPreExecute and onPostExecute on the UI thread and doInBackground on a
 * worker thread, so the dialog is shown and dismissed from the UI thread.
 */
public class SendNewPasswordAsync extends AsyncTask<Void, Void, Result> {

    private Context context = null;
    private String email;
    private SimpleProgressDlg progressDlg = null;

    public SendNewPasswordAsync(final Context context, final String email) {
        this.context = context;
        this.email = email;
    }


    @Override
    protected void onPreExecute() {
        progressDlg = new SimpleProgressDlg(context);
        progressDlg.show();
    }


    @Override
    protected void onPostExecute(Result result) {
        // Any exception from dismissing the dialog is swallowed, so the result toast is still
        // shown.
        try {
            if (progressDlg.isShowing()) {
                progressDlg.dismiss();
            }
        }catch (Exception ex){
        }

        // Only codes 0, 2 and 6 have messages, and those are the only codes sendNewPassword
        // returns.
        switch (result.getCode()) {
            case 0:
                OtherUtils.toast(context, context.getString(R.string.FailedLoginDlg_PasswordSent), Toast.LENGTH_LONG, OtherUtils.TYPE_OK);
                break;
            case 2:
                OtherUtils.toast(context, context.getString(R.string.error_InternetError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                break;
            case 6:
                OtherUtils.toast(context, context.getString(R.string.FailedLoginDlg_ServerError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
                break;
        }
    }

    @Override
    protected Result doInBackground(Void... voids) {
        return sendNewPassword();
    }

    /**
     * Poslat nove heslo
     */
    private Result sendNewPassword() {
        String encodedEmail;
        try {
            // UTF-8 is always available on the Java platform, so the raw fallback is not normally
            // reached; a null email is encoded as the text "null".
            encodedEmail = URLEncoder.encode(String.valueOf(email), "UTF-8");
        } catch (UnsupportedEncodingException ex) {
            encodedEmail = email;
        }
        // Form-encoded body. Only the email is URL-encoded; the hash and language values are sent
        // as returned.
        String postMessage = "hash=" + Licence.getMD5() + "&lng=" +  LanguageHelper.getLocaleAbbreviation() +  "&email=" + encodedEmail ;
        String msg = HttpUtils.httpPost(Constants.SEND_NEW_PASSWORD_URL, postMessage, false, null, false);
        // A null reply from httpPost is reported as a connection problem (code 2).
        if (msg == null) {
            return new Result(2, "Impossible to open database", null);
        }
        Gson gson = new Gson();
        ServerResponse response = gson.fromJson(msg, ServerResponse.class);
        // The reply's vysledek field is compared to "OK" case-insensitively; any other value gives
        // code 6 with duvod appended to the message.
        if (response.vysledek.equalsIgnoreCase("OK")) {
            return new Result(0, "OK");
        } else {
            return new Result(6, "Server error, " + response.duvod);
        }
    }


}
