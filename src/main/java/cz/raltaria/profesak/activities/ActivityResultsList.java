/*
 * Lists stored test results and lets the user delete them all or send the unsent ones to a server.
 * LoadTestsAsync reads every test from Database on a worker thread into tList and then shows it
 * through the adapter. DeleteAllTestsAsync empties the table and clears tList. SendTestsAsync
 * receives the same tList. allTestSent marks the unsent entries as sent when the test viewer
 * reports that everything was sent. After a load and after every send, the Send button's
 * visibility is recomputed from tList. Both database tasks show a progress dialog and treat a
 * non-zero Result code as failure, reporting it with a toast.
 */
package cz.raltaria.profesak.activities;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;

import cz.raltaria.profesak.Constants;
import cz.raltaria.profesak.R;
import cz.raltaria.profesak.adapters.TestListAdapter;
import cz.raltaria.profesak.api.Database;
import cz.raltaria.profesak.api.LanguageHelper;
import cz.raltaria.profesak.api.SendTestsAsync;
import cz.raltaria.profesak.dlgs.MessageDlg;
import cz.raltaria.profesak.dlgs.SendTestsDlg;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;
import cz.raltaria.profesak.json.Test;
import cz.raltaria.profesak.listener.OkCancelListener;
import cz.raltaria.profesak.listener.Result;
import cz.raltaria.profesak.utils.OtherUtils;

import java.util.ArrayList;

public class ActivityResultsList extends FragmentActivity{

	/**
	 * Request code for the test view activity; only results with this code can mark tests as sent.
	 */
	public static final int ACTIVITY_VIEW_TEST =   1500;
	/**
	 * Extra that a returning test view adds to mean all tests were sent.
	 */
	public static final String KEY_ALL_TEST_SENT    = "ActivityResultsList.allTestSent";

	/**
	 * Shared list: it is filled by LoadTestsAsync, emptied by DeleteAllTestsAsync, passed to
	 * SendTestsAsync and updated in place by allTestSent.
	 */
	private ArrayList<Test> tList = new ArrayList<Test>();
	private TestListAdapter adapter = null;

	/**
	 * Метод, вызывающийся при создании окна.
	 *
	 * @param savedInstanceState состояние объекта
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_results_list);

		readPreferences();
		LanguageHelper.onCreate(this);

		ListView listView = (ListView) this.findViewById(R.id.list);
		listView.setAdapter(adapter = new TestListAdapter(this, listView));
		listView.setDivider(new ColorDrawable(getResources().getColor(R.color.list_divider_default)));
		listView.setDividerHeight(Constants.LIST_DIVIDER_HEIGHT);

		// Loading runs in the background behind a progress dialog; the adapter is fed in
		// onPostExecute.
		new LoadTestsAsync().execute();
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// All three checks must pass. A cancelled return, or one without the extra, leaves the
		// list as it is.
		if (requestCode == ActivityResultsList.ACTIVITY_VIEW_TEST && resultCode == RESULT_OK && data.hasExtra(KEY_ALL_TEST_SENT))
			allTestSent();
	}

	/** Определить нажатие кнопки "Назад" */
	public void onBackPressed()
	{
		dismissApp();
	}

	/** Определить нажатие кнопки "Назад" */
	public void onBackButtonPressed(View v)
	{
		dismissApp();
	}

	/** Определить нажатие кнопки "Delete All" */
	public void onDeleteAllPressed(View v)
	{
		// No does nothing; Yes starts the background deletion.
		MessageDlg deleteDlg = new MessageDlg(ActivityResultsList.this, new MessageDlg.CancelListener() {

			public void cancelPressed() {
			}
		}, new MessageDlg.OKListener() {

			public void okPressed(String message) {

				new DeleteAllTestsAsync().execute();
			}
		});
		deleteDlg.setTitle(R.string.dialogs_Question);
		deleteDlg.setMessage(R.string.delete_all_results);
		deleteDlg.setOkButtonText(R.string.button_yes);
		deleteDlg.setCancelButtonText(R.string.button_no);
		deleteDlg.show();
	}

	/** Определить нажатие кнопки "Send All" */
	public void onSendAllPressed(View v)
	{
		// The email and password entered in the dialog go straight to the send task.
		new SendTestsDlg(ActivityResultsList.this, new SendTestsDlg.OKListener() {

			public void sendPressed(String email, String password) {
				sendTestsToServerAsync(email, password);
			}
		}).show();
	}

	/**
	 * Метод, считывающий настройки сохранения
	 * состояния экрана.
	 */
	private void readPreferences() {

		ActivityMain.setKeepScreenOn(this, PreferenceManager.getDefaultSharedPreferences(this).getBoolean("ActivityMain.keepScreenOn", false));
	}

	/**
	 * Метод вызова закрытия окна.
	 */
	private void dismissApp() {

		finish();
	}

	/********************************************************************************************************
	 * Метод блокировки кнопки "Send to server"
	 *
	 ********************************************************************************************************/
	private void enableSendButton() {

		// The button is visible only if some test is NOT_SENDED_TO_SERVER. An empty list hides it.
		int visible = View.INVISIBLE;
		// The loop stops at the first unsent test. For example, if one test in a list of five is
		// unsent, the button shows; if none are, or the list is empty, it stays invisible.
		for (Test test:tList) {

			if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER) {
				visible = View.VISIBLE;
				break;
			}
		}

		LinearLayout sendButton = (LinearLayout) findViewById(R.id.sendButton);
		sendButton.setVisibility(visible);
	}

	/********************************************************************************************************
	 * Метод асинхронной отправки тестов на сервер.
	 *
	 ********************************************************************************************************/
	private void sendTestsToServerAsync(String email, String password) {

		// Success and failure are handled the same way: the button and rows are recomputed from
		// tList.
		new SendTestsAsync(this, tList, email, password, new OkCancelListener() {

			public void onOK(Result result) {
				checkSendedTestsForSending();

			}

			public void onCancel(Result result) {
				checkSendedTestsForSending();
			}

		}).execute();
	}

	/********************************************************************************************************
	 * Обновление списка тестов
	 *
	 ********************************************************************************************************/
	private void checkSendedTestsForSending() {

		enableSendButton();
		adapter.notifyDataSetChanged();
	}

	/********************************************************************************************************
	 * Метод юбновления данных о том, что все тесты посланы
	 *
	 ********************************************************************************************************/
	private void allTestSent() {

		// Only unsent entries are switched, so the refresh that follows hides the Send button.
		for (Test test:tList) {

			if (test.sendedToServer == Test.NOT_SENDED_TO_SERVER)
				test.sendedToServer = Test.SENDED_TO_SERVER;
		}

		checkSendedTestsForSending();
	}

	/************************************************************************************
	 * Класс, отвечающий за загрузку тестов из базы данных.
	 *
	 *
	 ************************************************************************************/
	private class LoadTestsAsync extends AsyncTask<Void, Void, Result> {

		/**
		 * Created in onPreExecute and dismissed in onPostExecute.
		 */
		private SimpleProgressDlg progressDlg = null;

		protected void onPreExecute() {

			progressDlg = new SimpleProgressDlg(ActivityResultsList.this);
			progressDlg.show();
		}

		protected void onPostExecute(Result result) {

			// Exceptions from dismissing are ignored so that the result is still handled.
			try {

				if (progressDlg.isShowing())
					progressDlg.dismiss();
			} catch (Exception e) {

			}

			// On failure only a toast appears; the adapter is not given the list.
			if (result.getCode() != 0)
				OtherUtils.toast(ActivityResultsList.this, getString(R.string.error_DatabaseReadError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
			else {

				enableSendButton();
				// The button is set from the loaded list before the adapter receives it.
				adapter.notifyChanges(tList);
			}
		}

		/**
		 * Runs on a worker thread and appends to tList there, before onPostExecute reads it.
		 */
		protected Result doInBackground(Void... items) {

			return loadTestsFromDatabase();
		}

		/********************************************************************************************************
		 * Метод загрузки тестов из базы данных.
		 *
		 * @return результат выполнения операции
		 ********************************************************************************************************/
		private Result loadTestsFromDatabase() {

			Database database = new Database();
			// If the database cannot be opened, the task returns code 1 and no cursor is touched.
			boolean opened = database.open(false, ActivityResultsList.this);
			if (!opened)
				return new Result(1, "Impossible to open database", null);

			Cursor cursor = database.getAllTestCursor();
			if (cursor == null) {

				database.close();
				return new Result(1, "Cursor error");
			}
			// On an empty cursor isAfterLast is already true, so the loop is skipped and code 0
			// comes back with an empty list.
			cursor.moveToFirst();

			while (!cursor.isAfterLast()) {

				Test test = database.getTest(cursor, false);
				// A row that cannot be read aborts the loop and closes both cursor and database;
				// tests appended before it stay in tList.
				if (test == null) {

					cursor.close();
					database.close();
					return new Result(1, "Database read error");
				}

				tList.add(test);
				cursor.moveToNext();
			}

			cursor.close();
			database.close();

			return new Result(0, "OK");
		}
	}

	/************************************************************************************
	 * Класс, отвечающий за удаление сохраненных тестов из базы данных.
	 *
	 *
	 ************************************************************************************/
	private class DeleteAllTestsAsync extends AsyncTask<Void, Void, Result> {

		private SimpleProgressDlg progressDlg = null;

		protected void onPreExecute() {

			progressDlg = new SimpleProgressDlg(ActivityResultsList.this);
			progressDlg.show();
		}

		protected void onPostExecute(Result result) {

			try {

				if (progressDlg.isShowing())
					progressDlg.dismiss();
			} catch (Exception e) {

			}

			// tList is emptied only after the database deletion succeeded.
			if (result.getCode() == 0) {

				tList.clear();
				adapter.notifyChanges(tList);
			} else
				OtherUtils.toast(ActivityResultsList.this, getString(R.string.error_DatabaseWriteError), Toast.LENGTH_LONG, OtherUtils.TYPE_ERROR);
		}

		protected Result doInBackground(Void... items) {

			return deleteAllTestsFromDatabase();
		}

		/********************************************************************************************************
		 * Метод удаления всех тестов из базы данных.
		 *
		 * @return результат выполнения операции
		 ********************************************************************************************************/
		private Result deleteAllTestsFromDatabase() {

			Database database = new Database();
			boolean opened = database.open(false, ActivityResultsList.this);
			if (!opened)
				return new Result(1, "Impossible to open database", null);

			// A false result closes the database and returns code 1, so the list is kept.
			boolean result = database.deleteAllTests();
			if (!result) {

				database.close();
				return new Result(1, "Impossible to read questions", null);
			}

			database.close();

			return new Result(0, "OK");
		}
	}
}
