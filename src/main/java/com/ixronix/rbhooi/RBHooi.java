/*
 * Runs the main screen that steers a robot's head by voice: it reads the compass heading from the
 * orientation sensor, takes one GPS fix on request, and hands speech results and menu choices to
 * RXVoice and Bluetooth. RXVoice, built in onCreate, holds the place list whose entry 0 is the
 * phone's own position; this activity writes that entry when a fix arrives and redraws it after
 * the list is reloaded. Picking the simulation device swaps the layout for a Screen view, after
 * which mSimulation is true and the layout's text views are no longer touched. RXVoice reads the
 * public heading, center, direction, enable and finished fields when it works out and sends a
 * turn.
 */
package com.ixronix.rbhooi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

//------------------------------------------------------------
//
//   RobiCon/ Main
//
//------------------------------------------------------------
public class RBHooi extends Activity implements SensorEventListener,
		LocationListener {
	// Intent Request Codes
	private static final int REQUEST_CONNECT_DEVICE = 1;
	/**
	 * These codes must differ from each other and from mVoice.REQUEST (0), because
	 * onActivityResult tells the three kinds of result apart by code alone.
	 */
	private static final int REQUEST_DEFINE_PLACE = 2;

	// Simulation
	public static final String SIMULATION_DEVICE = "シミュレーションモード";

	// Object
	public static Bluetooth mBluetooth;
	/**
	 * Static, so RXVoice sends turns through RBHooi.mBluetooth; onCreate assigns both, so they
	 * refer to the objects made by the latest onCreate.
	 */
	public static RXVoice mVoice;
	protected Screen mScreen;
	protected Dialog mDialog;

	/**
	 * Read here only in onDestroy, to decide whether to release Bluetooth; RXVoice also reads it
	 * before the scan turns.
	 */
	public boolean mEnable = false;
	/**
	 * Set in onDestroy; TurnLater checks it when its delay ends, so turns queued earlier are not
	 * sent after the activity ends.
	 */
	public boolean mFinished = false;
	/**
	 * Above zero, RXVoice shows the prompt for entering a word instead of the one for a command.
	 */
	public int mDefine = 0;
	public int mFailButton = -1;
	/**
	 * Latest compass heading in degrees from onSensorChanged; it stays 0 until the first sensor
	 * event arrives.
	 */
	public float mSensorValue;
	/**
	 * The robot's facing, taken as the phone's heading minus 180 and wrapped into 0 to 360;
	 * RXVoice subtracts it from a place's bearing.
	 */
	public float mRobiDirection = 0.0f;
	/**
	 * Phone heading at the last press of the center button; the forward command turns by the
	 * phone's offset from it.
	 */
	public float mCenterValue = 180.0f;

	// Robi picture directory
	public static final String ROBI_DIRECTORY = "Robi";
	public static final String ROBI_PICTURE_FILE = "RBHooi.mpo";

	private SensorManager sensor_manager;
	/**
	 * Non-null only while a GPS fix is awaited; onLocationChanged clears it after the first fix.
	 */
	private LocationManager location_manager = null;
	private ProgressDialog gps_progress = null;
	private LocationListener location_listener;

	// File Mode
	public static int file_mode = MODE_PRIVATE;

	/**
	 * Set only by StartSimulation; while true, output goes to mScreen or to toasts instead of the
	 * layout's text views.
	 */
	public boolean mSimulation = false;

	// ----------------------------------------------------------
	//
	// LifeCycle management
	//
	// ----------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_robicon);

		mDialog = new Dialog(this); // 表示管理
		mVoice = new RXVoice(this); // 音声管理
		// RXVoice's constructor loads the place list, so it must run before UpdateGPSValue below
		// reads entry 0.
		mBluetooth = new Bluetooth(this); // Bluetooth管理

		// 方角センサーの起動
		sensor_manager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		// 画面表示の内容を設定する
		TextView tv = (TextView) findViewById(R.id.textRobiValue);
		tv.setText(String.format("%.1f", mRobiDirection));
		UpdateGPSValue();

		// Kept in a field because inside the anonymous click listener "this" is the listener, not
		// the activity.
		location_listener = this; // 位置情報

		// GPSボタンのイベントを設定する
		Button gps = (Button) findViewById(R.id.buttonGPS);
		// The handler first checks that the allowed-providers setting contains "gps"; if not, it
		// only shows a message and requests no updates.
		gps.setOnClickListener(new View.OnClickListener() {

			// ------------------------------------------------------
			// ボタンをクリックした時の処理
			// ------------------------------------------------------
			public void onClick(View v) {
				// GPSが設定されているかチェックする.
				if (Settings.Secure.getString(getContentResolver(),
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED)
						.indexOf("gps", 0) < 0) {
					// GPSが設定されていない
					mDialog.show(
							"GPSの設定がOFFになっています。携帯の設定メニューでGPS機能をONにしておいてください",
							0, false);
				} else {
					// 位置情報の取得処理をする
					try {
						// Updates are requested with zero minimum time and distance;
						// onLocationChanged keeps just the first fix and unregisters. If the
						// request throws, only the message is shown and no progress dialog opens.
						location_manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						// 位置情報の取得を開始
						location_manager.requestLocationUpdates(
								LocationManager.GPS_PROVIDER, 0, 0,
								location_listener);
					} catch (Exception e) {
						mDialog.show("GPS機能が使えません", 0, false);
						return;
					}
					// 待ダイアログを表示する
					gps_progress = new ProgressDialog(v.getContext());
					gps_progress.setTitle("位置情報取得中");
					gps_progress.setMessage("しばらくお待ちください.");
					gps_progress
							.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					// The spinner stays until onLocationChanged dismisses it.
					gps_progress.show();
				}
			}
		});
		// センターボタンのイベントを設定する
		Button center = (Button) findViewById(R.id.buttonCenter);
		center.setOnClickListener(new View.OnClickListener() {

			// ------------------------------------------------------
			// ボタンをクリックした時の処理
			// ------------------------------------------------------
			public void onClick(View v) {
				// Example: phone heading 90 gives 90 - 180 = -90, wrapped to 270 as the robot's
				// direction, while mCenterValue keeps 90.
				mRobiDirection = mSensorValue - 180.0f;
				mCenterValue = mSensorValue;
				if (mRobiDirection < 0.0f) {
					mRobiDirection += 360.0f;
				}
				TextView tv = (TextView) findViewById(R.id.textRobiValue);
				tv.setText(String.format("%.1f", mRobiDirection));
			}
		});
		// VoiceUIを設定する
		Button vc = (Button) findViewById(R.id.buttonVoice);
		vc.setOnClickListener(new View.OnClickListener() {

			// ------------------------------------------------------
			// ボタンをクリックした時の処理
			// ------------------------------------------------------
			public void onClick(View v) {
				// The recognizer's result comes back to onActivityResult under mVoice.REQUEST.
				mVoice.StartRecognizer();
			}
		});
	}

	// ----------------------------------------------------------
	//
	// Menu
	//
	// ----------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_robicon, menu);
		return true;
	}

	// ----------------------------------------------------------
	// メニュー選択時の処理をする
	// ----------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent serverIntent;
		boolean ret = true;
		// ---------------------------
		// コンテキストメニューを選択したときの処理
		// ---------------------------
		switch (item.getItemId()) {
		case R.id.device: {
			serverIntent = new Intent(this, DeviceListActivity.class);
			startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
			break;
		}
		case R.id.define: {
			serverIntent = new Intent(this, DefinePlaceActivity.class);
			startActivityForResult(serverIntent, REQUEST_DEFINE_PLACE);
			break;
		}
		default:
			// False lets the framework handle items this menu does not know.
			ret = false;
			break;
		}
		return ret;
	}

	// ----------------------------------------------------------
	//
	// 終了
	//
	// ----------------------------------------------------------
	@Override
	public void onDestroy() {
		// Set first, so any TurnLater runnable still queued sends nothing once destruction begins.
		mFinished = true;
		if (mEnable) {
			mBluetooth.ReleaseBluetooth(); // Bluetoothの接続を切る
		}
		if (location_manager != null) {
			// Non-null only when a GPS request is still waiting for its first fix.
			location_manager.removeUpdates(this); // 位置情報の取得を止める
		}
		super.onDestroy();
	}
	
	// ----------------------------------------------------------
	//
	// 復帰
	//
	// ----------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		// アプリ復帰時のイベントを設定する
		// センサーを取得する
		List<Sensor> sensors = sensor_manager.getSensorList(Sensor.TYPE_ORIENTATION);
		// Without any orientation sensor nothing is registered and mSensorValue keeps its last
		// value.
		if (sensors.size() > 0) {
			// センサーが取得できた場合
			// 最初のセンサーを監視する
			Sensor sensor = sensors.get(0);
			// Registered again on every resume; onPause unregisters it.
			sensor_manager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
		}
	}

	// ----------------------------------------------------------
	//
	// 休止
	//
	// ----------------------------------------------------------
	@Override
	protected void onPause() {
		// センサーの監視を止める
		sensor_manager.unregisterListener(this);
		super.onPause();
	}

	// ----------------------------------------------------------
	//
	// check RobiPicture RBHooi.mpo
	//
	// ----------------------------------------------------------
	public boolean CheckPictureFile() {
		// Any exception while building the path or checking the file leaves the result false.
		boolean ret = false;
		try {
			String path = Environment.getExternalStorageDirectory().getPath();
			path = path + "/" + ROBI_DIRECTORY + "/" + ROBI_PICTURE_FILE;
			File file = new File(path);
			ret = file.exists();
		} catch (Exception e) {
			// ignore
		}
		return ret;
	}

	// ----------------------------------------------------------
	//
	// Start Simulation
	//
	// ----------------------------------------------------------
	public void StartSimulation() {
		// After setContentView below, the layout's text views are no longer in the content view,
		// which is why other methods check mSimulation before calling findViewById.
		mSimulation = true;
		LinearLayout ll = new LinearLayout(this);
		ll.setOrientation(LinearLayout.VERTICAL);
		setContentView(ll);
		mScreen = new Screen(this);
		ll.addView(mScreen);
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ORIENTATION) {
			// 方角センサーの場合
			// センサーの値が変化した場合
			// センサーの値を取得する
			mSensorValue = event.values[0];
			// In simulation the robot's direction follows the phone on every event, with the same
			// formula as the center button.
			if (mSimulation) {
				mRobiDirection = mSensorValue - 180.0f;
				if (mRobiDirection < 0.0f) {
					mRobiDirection += 360.0f;
				}
			} else {
				TextView tv = (TextView) findViewById(R.id.textSensorValue);
				tv.setText(String.format("%.1f", mSensorValue));
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	// ----------------------------------------------------------
	// 位置情報を取得した時に呼ばれる
	// ----------------------------------------------------------
	@Override
	public void onLocationChanged(Location location) {
		// The fix overwrites entry 0, the origin of every bearing in RXVoice.Action, and is saved
		// to the place file; removing updates makes this the only fix used per button press.
		mVoice.mLatitude[0] = (float) location.getLatitude();
		mVoice.mLongitude[0] = (float) location.getLongitude();
		UpdateGPSValue();
		location_manager.removeUpdates(this);
		// Cleared so onDestroy does not remove the updates again.
		location_manager = null;
		mVoice.SaveVoiceWord();
		gps_progress.dismiss();
		gps_progress = null;
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	// ----------------------------------------------------------
	// Update GPS Condition
	// ----------------------------------------------------------
	private void UpdateGPSValue() {
		TextView tv = (TextView) findViewById(R.id.textLatitudeValue);
		// Shown to one decimal, the same precision SaveVoiceWord stores.
		tv.setText(String.format("%.1f", mVoice.mLatitude[0]));
		tv = (TextView) findViewById(R.id.textLongitudeValue);
		tv.setText(String.format("%.1f", mVoice.mLongitude[0]));
	}

	// ----------------------------------------------------
	// 他のアクティビティから返ってきた時に呼ばれる
	// ----------------------------------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than RESULT_OK skips all three branches and only reaches super.
		if ((requestCode == mVoice.REQUEST) && (resultCode == RESULT_OK)) {
			try {
				// 音声認識の実行
				mVoice.VoiceRecognize(data);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, "アクティビティが見つかりませんでした。", Toast.LENGTH_LONG)
						.show();
			}
		} else if ((requestCode == REQUEST_CONNECT_DEVICE)
				&& (resultCode == RESULT_OK)) {
			// BluetoothDeviceListActivityから返事が来た
			String address = data.getExtras().getString(
					DeviceListActivity.EXTRA_SELECT_DEVICE);
			// The address is handed to Bluetooth first, even for the simulation entry; once
			// simulation has started, later selections do nothing more.
			mBluetooth.SetSelectDevice(address);
			if (!mSimulation) {
				// The device list can return SIMULATION_DEVICE instead of an address; choosing it
				// switches to the on-screen simulation.
				if (address.equals(SIMULATION_DEVICE)) {
					StartSimulation();
				} else {
					if (mBluetooth.mAdapter == null) {
						// 接続ができない
						mDialog.show("本プログラムを再起動してください", 0, true);
					} else {
						// 接続に行く
						mBluetooth.InitBluetooth(false);
					}
				}
			}
		} else if ((requestCode == REQUEST_DEFINE_PLACE)
				&& (resultCode == RESULT_OK)) {
			// GPSデータの変更
			mVoice.GetVoiceWord();
			// The place list has just been reloaded from its file; entry 0 is redrawn only while
			// the layout's text views still exist.
			if (!mSimulation) {
				UpdateGPSValue();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

}
