/*
 * Robolectric tests of the simulation view, run with native graphics. The helpers load a picture
 * whose frames are told apart by hue and start the simulation. They then step the main looper in
 * 100 ms slices to record which frames the Screen shows as it turns toward an angle, swings,
 * scans, scrolls and zooms. Two tests route the picture download through an HTTP proxy on a local
 * port, with or without a local picture server. stopServer undoes this after each test.
 */
package com.ixronix.rbhooi;

import static com.ixronix.rbhooi.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenTest {
	private Process server;

	@After
	public void stopServer() {
		if (server != null) {
			server.destroy();
		}
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/** Points the app's picture URL at this machine; with serve, the stand-in in stubs/ answers. */
	private void proxy(boolean serve) throws Exception {
		int port;
		// Binding port 0 and then closing the socket finds a free port; with serve false nothing
		// listens there, so the download fails.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		if (serve) {
			// Runs the server source file with the current JDK's java launcher, then waits for the
			// server's first output line, which shows that it is ready.
			server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"stubs/PictureServer.java", String.valueOf(port)).redirectErrorStream(true).start();
			assertTrue(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine().startsWith("PictureServer"));
		}
		// The app's HTTP requests through URL connections then go to the local port.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** The frame the view shows, told by its colour (frame i of n has hue i / n). */
	private static int frame(Screen screen) {
		// The bitmap is one pixel larger than mDestRect's right and bottom so the whole
		// destination fits.
		Bitmap bitmap = Bitmap.createBitmap(screen.mDestRect.right + 1, screen.mDestRect.bottom + 1, Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		float[] hsv = new float[3];
		Color.colorToHSV(bitmap.getPixel(screen.mDestRect.centerX(), screen.mDestRect.centerY()), hsv);
		// The hue over 360, times 21 frames, is rounded; the modulo maps a result of 21, from a
		// hue near 360, back to 0.
		return Math.round(hsv[0] / 360.0f * 21) % 21;
	}

	/** Runs the animation to its end and gives each frame it showed. */
	private static List<Integer> animate(Screen screen) {
		List<Integer> frames = new ArrayList<Integer>(List.of(frame(screen)));
		// Runs 80 slices of 100 ms, 8 seconds in all, and records a frame only when it changes.
		for (int i = 0; i < 80; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			int shown = frame(screen);
			if (frames.get(frames.size() - 1) != shown) {
				frames.add(shown);
			}
		}
		return frames;
	}

	private static Screen simulation() throws Exception {
		savePicture();
		RBHooi activity = start();
		answer(AlertDialog.BUTTON_POSITIVE);
		return activity.mScreen;
	}

	@Test
	public void simulationDownloadsThePictureSavesItAndTurnsToAPlace() throws Exception {
		proxy(true);
		RBHooi activity = start();
		answer(AlertDialog.BUTTON_POSITIVE);
		// With no saved picture, the app asks before downloading.
		assertEquals("シミュレーション画像をロードするためにインターネットに接続しますか?", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		until(() -> message().startsWith("画像にタッチしてロビに命令してください。"));
		// The loaded view starts at frame 10, the middle of 0 to 20.
		assertEquals(10, frame(activity.mScreen));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Robi/RBHooi.mpo").exists());
		say(activity, "ロンドン");
		assertEquals("ロンドン", ShadowToast.getTextOfLatestToast());
		List<Integer> frames = animate(activity.mScreen);
		// London shows frame 9, and the view stays on it for the whole run.
		assertEquals(List.of(9), frames);
	}

	@Test
	public void failedDownloadSaysSoAndTheAppKeepsRunning() throws Exception {
		proxy(false);
		RBHooi activity = start();
		answer(AlertDialog.BUTTON_POSITIVE);
		answer(AlertDialog.BUTTON_POSITIVE);
		until(() -> message().equals("画像の取得に失敗しました"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void simulationHeadsForTheFrameOfTheAngle() throws Exception {
		Screen screen = simulation();
		// 45 moves the view three frames right of the middle.
		screen.Simulation(45.0f);
		assertEquals(List.of(11, 12, 13), animate(screen));
		screen.Simulation(-14.0f);
		// -14 goes back to frame 10 rather than one frame below 13, so the angle is absolute and
		// is not added to the previous one.
		assertEquals(List.of(12, 11, 10), animate(screen));
	}

	@Test
	public void pastOneFiftySwingsAndNoMatchScans() throws Exception {
		Screen screen = simulation();
		List<Integer> swing = animate(screenAt(screen, -200.0f));
		// Past -150 the view swings to the edge at 0, across to 10 and back to 0.
		assertEquals(List.of(9, 8, 7, 6, 5, 4, 3, 2, 1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1, 0), swing);
		List<Integer> back = animate(screenAt(screen, 200.0f));
		assertEquals(20, (int) back.get(back.size() - 1));
		assertTrue(back.containsAll(List.of(10, 20)));
		// Returning to 0 makes the scan below start from the middle.
		screen.Simulation(0.0f);
		animate(screen);
		// The -999 angle makes the view scan from 10 down to 4, up to 16 and back to 10.
		assertEquals(List.of(10, 9, 8, 7, 6, 5, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 15, 14, 13, 12, 11, 10),
				animate(screenAt(screen, -999.0f)));
	}

	private static Screen screenAt(Screen screen, float angle) {
		screen.Simulation(angle);
		return screen;
	}

	@Test
	public void scrollStepsThroughEveryFrameAndPansWhenZoomed() throws Exception {
		Screen screen = simulation();
		// Each 4-pixel scroll steps one frame; the extra scroll at 20 is absorbed, since the first
		// step back gives 19.
		for (int i = 11; i <= 20; i++) {
			screen.ScrollView(4, 0);
			assertEquals(i, frame(screen));
		}
		screen.ScrollView(4, 0);
		for (int i = 19; i >= 0; i--) {
			screen.ScrollView(-4, 0);
			assertEquals(i, frame(screen));
		}
		assertEquals(64, screen.mSrcRect.width());
		// Two zoom calls shrink the 64-wide source rectangle to 32 by 24 around its centre.
		screen.ZoomView(0, 0, 100, 0);
		screen.ZoomView(0, 0, 200, 0);
		assertEquals(new android.graphics.Rect(16, 12, 48, 36), screen.mSrcRect);
		// When zoomed, a scroll of (10, 5) pans the source rectangle by exactly that amount and
		// leaves the frame at 0.
		screen.ScrollView(10, 5);
		assertEquals(new android.graphics.Rect(26, 17, 58, 41), screen.mSrcRect);
		assertEquals(0, frame(screen));
	}
}
