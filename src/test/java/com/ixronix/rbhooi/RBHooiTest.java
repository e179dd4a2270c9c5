/*
 * Robolectric tests of the main screen. With no place.txt or device.txt the app shows its default
 * place and offers the simulation, while place.txt entry zero sets the shown coordinates. A GPS
 * fix replaces entry zero, and the compass sets the displayed sensor and robot headings. The
 * device list stores the chosen address in device.txt and reconnects. Each test starts RBHooi
 * through the Phone helpers, drives views, shadow services and menus, and reads back texts,
 * dialogs and files.
 */
package com.ixronix.rbhooi;

import static com.ixronix.rbhooi.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RBHooiTest {
	@Test
	public void mainScreenShowsCurrentPlaceAndAsksForSimulation() {
		RBHooi activity = start();
		// Without place.txt the defaults put the current place at 35.7, 139.7.
		assertEquals("35.7", text(activity, R.id.textLatitudeValue));
		assertEquals("139.7", text(activity, R.id.textLongitudeValue));
		assertEquals("0.0", text(activity, R.id.textRobiValue));
		assertEquals("GPS取得 センター 音声入力", text(activity, R.id.buttonGPS) + " " + text(activity, R.id.buttonCenter)
				+ " " + text(activity, R.id.buttonVoice));
		// Voice input stays off until a robot is linked.
		assertFalse(activity.findViewById(R.id.buttonVoice).isEnabled());
		assertEquals("接続Bluetoothデバイスが定義されていません。\nシュミレーションモードで実行しますか?", message());
	}

	@Test
	public void mainScreenShowsEntryZeroFromPlaceFile() throws Exception {
		// place.txt holds word, command, latitude and longitude repeated, each followed by a
		// comma; spaces before the numbers are accepted.
		write("place.txt", "自宅,0, 12.3,-45.6,ロビ,2, 0.0, 0.0,");
		RBHooi activity = start();
		assertEquals("12.3", text(activity, R.id.textLatitudeValue));
		assertEquals("-45.6", text(activity, R.id.textLongitudeValue));
		assertArrayEquals(new String[] { "自宅", "ロビ" }, activity.mVoice.mWord);
		assertEquals(2, activity.mVoice.mCommand[1]);
	}

	@Test
	public void gpsFixBecomesEntryZeroAndIsSaved() throws Exception {
		RBHooi activity = start();
		activity.findViewById(R.id.buttonGPS).performClick();
		// A dialog stays up while the app waits for the fix.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(43.06);
		fix.setLongitude(141.35);
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
		assertEquals("43.1", text(activity, R.id.textLatitudeValue));
		// Coordinates are shown to one decimal: 43.06 becomes 43.1 and 141.35 becomes 141.4.
		assertEquals("141.4", text(activity, R.id.textLongitudeValue));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The saved file pads the numbers to a fixed width and keeps the entries that follow.
		assertTrue(read("place.txt").startsWith("現在地,0, 43.1, 141.4,ニューヨーク,1, 40.7,-74.0,"));
	}

	@Test
	public void gpsOffInSettingsSaysSo() {
		RBHooi activity = start();
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		activity.findViewById(R.id.buttonGPS).performClick();
		assertTrue(message().startsWith("GPSの設定がOFFになっています"));
	}

	@Test
	public void compassReadingIsShownAndInSimulationSetsTheHeading() throws Exception {
		ActivityController<RBHooi> controller = startWithCompass();
		RBHooi activity = controller.get();
		sense(activity, 30.0f);
		assertEquals("30.0", text(activity, R.id.textSensorValue));
		// While the activity is paused readings are not shown, so 60 never replaces 30.
		controller.pause();
		sense(activity, 60.0f);
		assertEquals("30.0", text(activity, R.id.textSensorValue));
		controller.resume();
		// The picture is saved before answering so the simulation starts without a download.
		savePicture();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(activity.mSimulation);
		sense(activity, 90.0f);
		// In the simulation a reading of 90 sets the robot heading to 270.
		assertEquals(270.0f, activity.mRobiDirection, 0.0f);
	}

	@Test
	public void centerTurnsTheHeadingAwayFromThePhone() {
		RBHooi activity = startWithCompass().get();
		sense(activity, 30.0f);
		activity.findViewById(R.id.buttonCenter).performClick();
		// The heading is the reading plus 180: 30 gives 210, and 200 gives 380, which wraps to 20.
		assertEquals("210.0", text(activity, R.id.textRobiValue));
		assertEquals(30.0f, activity.mCenterValue, 0.0f);
		sense(activity, 200.0f);
		activity.findViewById(R.id.buttonCenter).performClick();
		assertEquals("20.0", text(activity, R.id.textRobiValue));
	}

	private static ListView devices(RBHooi activity) {
		// Opens the device list from the menu and returns its list view.
		return (ListView) open(activity, R.id.device, DeviceListActivity.class).findViewById(R.id.listView1);
	}

	@Test
	public void deviceListChoiceIsStoredAndConnected() throws Exception {
		pair("ロビB", "00:11:22:33:44:BB");
		RBHooi activity = connect("ロビA", "00:11:22:33:44:AA");
		ListView list = devices(activity);
		assertEquals(3, list.getCount());
		assertEquals("1 シミュレーションモード", list.getItemAtPosition(0));
		// The order of the bonded set is not fixed, so the test finds which row holds ロビB; rows
		// are numbered from 1, starting with the simulation row.
		int b = list.getItemAtPosition(1).equals("2 ロビB 00:11:22:33:44:BB") ? 1 : 2;
		assertEquals((b == 1 ? "2 ロビB" : "3 ロビB") + " 00:11:22:33:44:BB", list.getItemAtPosition(b));
		shadowOf(list).performItemClick(b);
		// back passes the list activity's result to RBHooi, which connects to B and writes B's
		// address.
		back(activity, (Activity) list.getContext());
		assertEquals("ロビBを認識しました", ShadowToast.getTextOfLatestToast());
		assertEquals("00:11:22:33:44:BB", read("device.txt"));
	}

	@Test
	public void simulationEntryStartsTheSimulationAndADeviceNeedsARestartWithoutAdapter() throws Exception {
		savePicture();
		RBHooi activity = start();
		ListView list = devices(activity);
		shadowOf(list).performItemClick(0);
		back(activity, (Activity) list.getContext());
		assertTrue(activity.mSimulation);
		// The simulation row stores the SIMULATION_DEVICE marker in device.txt.
		assertEquals(RBHooi.SIMULATION_DEVICE, read("device.txt"));

		pair("ロビ", "00:11:22:33:44:AA");
		// This second activity starts with device.txt naming the simulation, so choosing a device
		// only asks for a restart, though the address is still saved.
		activity = start();
		list = devices(activity);
		shadowOf(list).performItemClick(1);
		back(activity, (Activity) list.getContext());
		assertEquals("本プログラムを再起動してください", message());
		assertEquals("00:11:22:33:44:AA", read("device.txt"));
	}
}
