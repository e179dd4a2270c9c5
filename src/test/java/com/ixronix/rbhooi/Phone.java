package com.ixronix.rbhooi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;

/** Test helper: the phone and the robot as Robolectric's shadows play them. */
final class Phone {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	static void write(String file, String text) throws IOException {
		try (FileOutputStream out = context().openFileOutput(file, Context.MODE_PRIVATE)) {
			out.write(text.getBytes());
		}
	}

	static String read(String file) throws IOException {
		try (FileInputStream in = context().openFileInput(file)) {
			return new String(in.readAllBytes());
		}
	}

	/** Pairs a robot with the phone and turns Bluetooth on. */
	static BluetoothDevice pair(String name, String address) {
		BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
		shadowOf(device).setName(name);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> bonded = new HashSet<BluetoothDevice>(adapter.getBondedDevices());
		if (bonded.isEmpty()) {
			shadowOf(adapter).setEnabled(true);
		}
		bonded.add(device);
		shadowOf(adapter).setBondedDevices(bonded);
		return device;
	}

	/** The RFCOMM socket every paired device hands out. */
	static BluetoothSocket socket() throws IOException {
		return ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
	}

	/** What the app has written to the robot since the last call. */
	static byte[] sent() throws IOException {
		InputStream sink = shadowOf(socket()).getOutputStreamSink();
		byte[] data = new byte[sink.available()];
		sink.read(data);
		return data;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String hex(byte[] data) {
		StringBuilder text = new StringBuilder();
		for (byte b : data) {
			text.append(String.format("%02X ", b));
		}
		return text.toString().trim();
	}

	/** Puts the simulation picture where the app looks for it. */
	static void savePicture() throws IOException {
		File dir = new File(Environment.getExternalStorageDirectory(), "Robi");
		dir.mkdirs();
		Files.copy(Paths.get("stubs/sample7.mpo"), new File(dir, "RBHooi.mpo").toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/** Starts the app with a robot chosen and paired, and waits for the link. */
	static RBHooi connect(String name, String address) throws Exception {
		pair(name, address);
		write("device.txt", address);
		final RBHooi activity = start();
		until(() -> activity.mEnable);
		return activity;
	}

	static RBHooi start() {
		RBHooi activity = Robolectric.buildActivity(RBHooi.class).setup().get();
		idle();
		return activity;
	}

	/** Starts the app on a phone with a compass. */
	static ActivityController<RBHooi> startWithCompass() {
		ActivityController<RBHooi> controller = Robolectric.buildActivity(RBHooi.class).create();
		shadowOf((SensorManager) controller.get().getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
		controller.start().postCreate(null).resume().visible();
		idle();
		return controller;
	}

	/** The compass reads the given azimuth. */
	static void sense(RBHooi activity, float azimuth) {
		SensorManager manager = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor compass = manager.getSensorList(Sensor.TYPE_ORIENTATION).get(0);
		shadowOf(manager).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder().setSensor(compass).setValues(new float[] { azimuth, 0, 0 }).build());
	}

	/** Picks a menu item and starts the activity it asks for. */
	static <T extends Activity> T open(RBHooi activity, int item, Class<T> type) {
		shadowOf(activity).clickMenuItem(item);
		return Robolectric.buildActivity(type, shadowOf(activity).peekNextStartedActivity()).setup().get();
	}

	/** Hands the result of an activity that the app started back to the app. */
	static void back(RBHooi activity, int resultCode, Intent data) {
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(request.intent, resultCode, data);
		idle();
	}

	static void back(RBHooi activity, Activity child) {
		back(activity, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
	}

	/** Starts the speech recognizer as the user does and answers with the candidates. */
	static void say(RBHooi activity, String... candidates) {
		if (activity.mSimulation) {
			activity.mScreen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		} else {
			activity.findViewById(R.id.buttonVoice).performClick();
		}
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(activity).peekNextStartedActivity().getAction());
		back(activity, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList(candidates))));
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the given seconds pass on the main looper. */
	static void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	/** Lets the app's own threads and the main looper run until the condition holds. */
	static void until(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	/** Presses a button of the latest dialog. */
	static void answer(int which) {
		dialog().getButton(which).performClick();
		idle();
	}
}
