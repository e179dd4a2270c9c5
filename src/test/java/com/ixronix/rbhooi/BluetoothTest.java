/*
 * Robolectric tests of the link to the robot. Each test pairs shadow devices and writes device.txt
 * through the Phone helpers, starts RBHooi, then checks the dialogs, the toasts and the bytes the
 * app wrote to the shared shadow RFCOMM socket. The connection runs on the app's own threads, so
 * tests poll with until before asserting. They drain earlier output with sent() so each hex
 * comparison sees only the packets of the step under test.
 */
package com.ixronix.rbhooi;

import static com.ixronix.rbhooi.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.io.IOException;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BluetoothTest {
	private static final String A = "00:11:22:33:44:AA";
	private static final String B = "00:11:22:33:44:BB";

	@Test
	public void connectsTheChosenRobotAndStartsItsServos() throws Exception {
		RBHooi activity = connect("ロビ", A);
		assertEquals("ロビを認識しました", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.findViewById(R.id.buttonVoice).isEnabled());
		// Three packets, each starting FA AF; in every expected packet in this class the last byte
		// is the XOR of the bytes after FA AF, e.g. 01^00^24^01^01^01 = 24.
		assertEquals("FA AF 01 00 24 01 01 01 24 FA AF 01 00 23 01 01 64 46 FA AF 01 00 1E 02 01 00 00 1C",
				hex(sent()));
	}

	@Test
	public void bluetoothOffAsksAndYesTurnsItOnAndConnects() throws Exception {
		pair("ロビ", A);
		// Bluetooth is turned off after pair, because pair switches the adapter on when it adds
		// the first bonded device.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		write("device.txt", A);
		final RBHooi activity = start();
		assertTrue(message().startsWith("Bluetoothの使用を許可されていません。"));
		answer(AlertDialog.BUTTON_POSITIVE);
		// Enabling finishes asynchronously, so the test polls until the app flags the link as up.
		until(() -> activity.mEnable);
		assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
	}

	@Test
	public void bluetoothOffAndNoRunsTheSimulation() throws Exception {
		pair("ロビ", A);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		write("device.txt", A);
		// A saved picture lets the simulation start without asking to download one.
		savePicture();
		RBHooi activity = start();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertTrue(activity.mSimulation);
		assertNotNull(activity.mScreen.getParent());
	}

	@Test
	public void noPairedRobotSaysSoAndOkCloses() throws Exception {
		// The adapter is on but nothing is bonded, so device.txt names an address that is not
		// paired.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		write("device.txt", A);
		RBHooi activity = start();
		assertEquals("Bluetoothデバイスが見つかりません。携帯の設定メニュー等でペアリングを行ってください", message());
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void initBluetoothPicksTheChosenOrTheOnlyDevice() throws Exception {
		pair("ロビB", B);
		RBHooi activity = connect("ロビA", A);
		assertEquals("ロビAを認識しました", ShadowToast.getTextOfLatestToast());
		// With two bonded devices and no selection the app cannot choose, so it asks the user to
		// pick one.
		activity.mBluetooth.mSelectDevice = "";
		activity.mBluetooth.InitBluetooth(false);
		assertEquals("本アプリケーションの接続設定でデバイスを選択してください", message());
		// A lower-case address still finds ロビB, so the match ignores case.
		activity.mBluetooth.mSelectDevice = B.toLowerCase();
		activity.mBluetooth.InitBluetooth(false);
		assertEquals("ロビBを認識しました", ShadowToast.getTextOfLatestToast());
		// pair adds ロビC to the set, but setBondedDevices then replaces the set with ロビC alone;
		// with one bonded device that device is used, although the selection still names B.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(pair("ロビC", "00:11:22:33:44:CC")));
		activity.mBluetooth.InitBluetooth(false);
		assertEquals("ロビCを認識しました", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void failedConnectAsksForSimulation() throws Exception {
		// Closing the socket that every shadow device hands out (see Phone.socket) makes the app's
		// connect fail.
		socket().close();
		pair("ロビ", A);
		write("device.txt", A);
		start();
		// The connect runs off the main thread, so the test waits for the dialog to appear.
		until(() -> dialog() != null);
		assertTrue(message().startsWith("Bluetoothデバイスとの接続ができません"));
	}

	@Test
	public void droppedLinkIsReportedOnceAndYesRunsTheSimulation() throws Exception {
		savePicture();
		final RBHooi activity = connect("ロビ", A);
		// One byte is fed into the socket's input from another thread; the test then waits for the
		// app to mark the link down and show the disconnect dialog.
		Thread robot = new Thread(() -> {
			try {
				shadowOf(socket()).getInputStreamFeeder().write(1);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		});
		robot.start();
		robot.join();
		until(() -> !activity.mEnable);
		assertTrue(message().startsWith("Bluetoothデバイスが切断されました"));
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.mSimulation);
	}

	@Test
	public void runningShareServiceWarnsAndYesOpensItsSettings() throws Exception {
		// A running Bluetooth PBAP service is the condition that produces the warning asserted
		// below.
		ActivityManager.RunningServiceInfo pbap = new ActivityManager.RunningServiceInfo();
		pbap.service = new ComponentName("com.android.bluetooth", "com.android.bluetooth.pbap.BluetoothPbapService");
		shadowOf((ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(pbap));
		RBHooi activity = connect("ロビ", A);
		assertTrue(message().startsWith("Bluetooth共有プロセスが立ち上がっています"));
		answer(AlertDialog.BUTTON_POSITIVE);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
		assertEquals("package:com.android.bluetooth", settings.getDataString());
	}

	@Test
	public void exitReleasesTheServosAndClosesTheLink() throws Exception {
		pair("ロビ", A);
		write("device.txt", A);
		ActivityController<RBHooi> controller = Robolectric.buildActivity(RBHooi.class).setup();
		until(() -> controller.get().mEnable);
		// Drains the start-up packets so only what destroy writes is compared.
		sent();
		controller.destroy();
		// Same as the first start-up packet except 00 in place of 01, with the checksum recomputed
		// to 25.
		assertEquals("FA AF 01 00 24 01 01 00 25", hex(sent()));
		assertFalse(socket().isConnected());
	}

	@Test
	public void packetsCarryHeaderLittleEndianValuesAndChecksum() throws Exception {
		Bluetooth robot = connect("ロビ", A).mBluetooth;
		sent();
		robot.turn(-10.0f);
		// -10.0 goes out as 9C FF, the little-endian 16-bit -100, so the angle is sent in tenths
		// of a degree.
		assertEquals("FA AF 01 00 1E 02 01 9C FF 7F", hex(sent()));
		robot.turn(12.5f);
		// 12.5 becomes 7D 00 = 125; checksum 1C^7D = 61.
		assertEquals("FA AF 01 00 1E 02 01 7D 00 61", hex(sent()));
		robot.ServoChange(1, -1);
		assertEquals("FA AF 01 10 FF FF 00 11 FA AF 01 40 FF 00 00 BE", hex(sent()));
		robot.ServoTest(2);
		// ServoTest(2) puts 02 in the third byte and sends 900 (84 03) and then 0.
		assertEquals("FA AF 02 00 1E 02 01 84 03 98 FA AF 02 00 1E 02 01 00 00 1F", hex(sent()));
	}

	@Test
	public void relativeServoMovesAreClamped() throws Exception {
		Bluetooth robot = connect("ロビ", A).mBluetooth;
		robot.mButtonData = new int[] { 0x111, 1000 };
		robot.send(0);
		sent();
		robot.send(0);
		// After two sends the packet carries DC 05, which is 1500 rather than 2000, so the
		// relative position is clamped.
		assertEquals("FA AF 01 00 1E 02 01 DC 05 C5", hex(sent()));
	}
}
