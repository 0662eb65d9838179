package me.galvedex.start;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import dealsapi.DealsApiServer;

/**
 * Starts the app as Android would, with Robolectric as its host: the deals API stand-in on
 * 127.0.0.1 with galvedex.api pointing at it, the sign-in stand-in given an account (the
 * galvedex.signin.* system properties, a default when unset), and the launcher activity that the
 * manifest names. Prints the texts on its screen, saves a PNG of it under target/, and exits.
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure failure : result.getFailures())
			System.err.println(failure.getTrace());
		// Robolectric's main thread and Volley's dispatchers would keep the JVM alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public static class Screen {

		@Test
		public void launch() throws Exception {
			DealsApiServer server = DealsApiServer.start(0);
			System.setProperty("galvedex.api", server.address());
			defaultProperty("galvedex.signin.id", "1001");
			defaultProperty("galvedex.signin.email", "ada@example.com");
			defaultProperty("galvedex.signin.name", "Ada Lovelace");
			defaultProperty("galvedex.signin.token", "token-1001");

			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

			View screen = activity.getWindow().getDecorView();
			System.out.println(launcher.getSimpleName() + " (deals API at " + server.address() + ")");
			printTexts(screen);
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(),
					Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			String png = "target/" + launcher.getSimpleName().toLowerCase() + ".png";
			try (FileOutputStream out = new FileOutputStream(png)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen saved to " + png);
			server.stop();
		}

		private static void defaultProperty(String key, String value) {
			if (System.getProperty(key) == null)
				System.setProperty(key, value);
		}

		private static void printTexts(View view) {
			if (view.getVisibility() != View.VISIBLE)
				return;
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
				System.out.println("  " + ((TextView) view).getText());
			if (view instanceof ViewGroup)
				for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
					printTexts(((ViewGroup) view).getChildAt(i));
		}
	}
}
