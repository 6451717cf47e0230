/*
 * Checks the app's first launch under Robolectric. Building ActivityMain shows a progress dialog
 * while a paused AsyncTask waits to import the bundled question JSON into Database/database_cs
 * under the files folder. After the work runs, the test compares the row count with the asset and
 * reads the stored question version. It then empties the question table and starts the app again,
 * to show that the import is not repeated.
 */
package cz.raltaria.profesak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStreamReader;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.dlgs.SimpleProgressDlg;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		// AsyncTasks must be paused before the activity is built, so that the progress dialog can
		// be caught while the import has not yet run.
		TestApp.pauseAsyncTasks();
	}

	@Test
	public void firstStartImportsTheBundledQuestionSetOnce() throws Exception {
		Robolectric.buildActivity(ActivityMain.class).setup();
		Dialog shown = ShadowDialog.getLatestDialog();
		assertTrue(shown instanceof SimpleProgressDlg && shown.isShowing());
		// Running the queued work and the main looper here performs the import, so the file and
		// row checks below see its result.
		TestApp.flush();

		File file = new File(TestApp.context().getFilesDir(), "Database/database_cs");
		assertTrue(file.exists());
		int bundled;
		try (InputStreamReader reader = new InputStreamReader(TestApp.context().getAssets().open("otazky_profesak.json"), "UTF-8")) {
			bundled = JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("otazka").size();
		}
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
			assertEquals(bundled, DatabaseUtils.queryNumEntries(db, "quest_tabname"));
			assertEquals("10", DatabaseUtils.stringForQuery(db, "SELECT system_value FROM system_tabname WHERE system_key = 'verzeOtazek'", null));
			// Emptying the table makes a second import visible: if the restart imported again, the
			// count would return to the bundled size instead of 0.
			db.delete("quest_tabname", null, null);
		}

		TestApp.startApp();
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY)) {
			assertEquals(0, DatabaseUtils.queryNumEntries(db, "quest_tabname"));
		}
	}
}
