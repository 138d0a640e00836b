package com.veldevan.MicroBlog;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: the app running in its host. It starts the stand-in server, launches the launcher
 * activity MainPage, lets the app go on, saves what the screen shows to target/start.png and
 * prints its texts. Run with: mvn -B -ntp test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Host.startServer();
		Activity shown = Robolectric.buildActivity(MainPage.class).setup().get();
		Host.run(3000);
		// Follows each page the shown one starts, 2 s apiece, until none is waiting, so the
		// picture shows the last screen.
		while (org.robolectric.Shadows.shadowOf(shown).peekNextStartedActivity() != null) {
			shown = Host.next(shown);
			Host.run(2000);
		}
		View root = shown.getWindow().getDecorView();
		// The decor view must be laid out: a zero width or height makes createBitmap throw.
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		// Real pixels need the NATIVE graphics mode set on the class.
		root.draw(new Canvas(bmp));
		File png = new File("target/start.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: " + shown.getClass().getSimpleName() + " (" + png + ")");
		printTexts(root);
	}

	private static void printTexts(View v) {
		// A hidden view's children are skipped along with it.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}
}
