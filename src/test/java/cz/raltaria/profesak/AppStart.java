package cz.raltaria.profesak;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import cz.raltaria.profesak.activities.ActivityMain;
import cz.raltaria.profesak.api.Licence;
import cz.raltaria.profesak.api.LanguageHelper;

/**
 * Starts the app here: the quiz site's stand-in first, then ActivityMain as the launcher starts it.
 * Prints what the main screen shows and saves a screenshot to target/main-screen.png.
 * Run it with: mvn -B test -Dtest=AppStart (the plain test run does not pick it up).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		try (QuizSite site = new QuizSite()) {
			TestApp.pauseAsyncTasks();
			ActivityMain main = TestApp.startApp().get();
			View screen = main.getWindow().getDecorView();

			System.out.println("=== Main screen ===");
			printTexts(screen);
			System.out.println("Licence state: " + Licence.loadState(main) + " (1 = trial activated by the quiz site)");
			System.out.println("Trial tests left: " + Licence.getRemainingTestNum(main, 0)
					+ " of " + LanguageHelper.getTestNumLimit());

			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			File png = new File("target/main-screen.png");
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screenshot: " + png.getAbsolutePath());
		}
	}

	private static void printTexts(View view) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
