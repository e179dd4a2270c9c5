/*
 * Resolves the launcher activity through the package manager's launch intent and loads its class
 * by name. It then drives that activity through Robolectric's lifecycle and drains the main looper
 * before reading any state. NATIVE graphics mode lets the decor view draw real pixels into the
 * bitmap.
 */
package com.ixronix.rbhooi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start in Robolectric, the Android host: `mvn test -Dtest=Start`. Starts the launcher
 * activity from the manifest, writes its window as target/screen.png and prints the message of the
 * dialog the app opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Returns null when the manifest declares no launcher activity, so the next line would
		// throw.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
		// setup() runs create, start, postCreate, resume and visible in order.
		Activity activity = Robolectric.buildActivity(main, launch).setup().get();
		// Runs tasks posted during startup, so layout sizes are set and a dialog posted later is
		// already shown.
		shadowOf(Looper.getMainLooper()).idle();

		View root = activity.getWindow().getDecorView();
		// A zero width or height makes createBitmap throw, so the window must be laid out first.
		Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screen));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			screen.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Needs a dialog to have been shown, and that dialog must be an android.app.AlertDialog
		// for the cast.
		System.out.println(shadowOf(ShadowDialog.getLatestDialog()).getTitle() + ": "
				+ shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
	}
}
