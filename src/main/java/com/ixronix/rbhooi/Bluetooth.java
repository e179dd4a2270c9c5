/*
 * Wraps the Bluetooth link to a servo controller: it reads the chosen device address from a
 * private file, pairs that address against the bonded devices, and connects on a ClientThread. A
 * successful socket is handed to a ConnectedThread, which both writes servo packets and watches
 * for disconnection. Both threads report back through mHandler with obj 1 (connected), 2 (connect
 * failed) or 3 (disconnected). turn, send, init_servo, ServoTest and ServoChange build packets
 * whose last byte is set by calc_checksum. They all write through mConnection, so they need a live
 * connection first. mPosition, mMaxTorque and mTorqueMode keep per-servo state so that relative
 * button presses can build on earlier ones.
 */
package com.ixronix.rbhooi;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Bluetooth {

	//ボタンに割り当て電文
	protected int[]		mButtonData = null;
	// ボタンの数
	protected int		mDefaultButton;
	// 共有サービス名
	String				mServicePackege;
	// SPP UUID
	UUID				MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	// 接続設定ファイル名
	String				file_name = "device.txt";
	
	// 用途別スレッド
	ClientThread		clientThread = null;
	/**
	 * Null until ClientThread connects. Every packet-sending method dereferences it without a
	 * check.
	 */
	ConnectedThread		mConnection = null;

	// Android Bluetooth Adapter
 	public BluetoothAdapter mAdapter = null;		

	// Servoの動作状態
	private int[] mTorqueMode = new int[16];
	// サーボ毎のMaxトルク
	private int[] mMaxTorque = {100,100,100,100,100,100,100,100,100,100,100,100,100,100,100,100};
	// 暗黙の位置指定案件用、常にサーボポジションを記録する
	private int[] mPosition = new int[16];

	/**
	 * The context passed to the constructor must be an RBHooi, because its dialog, flags and views
	 * are used throughout.
	 */
	private RBHooi	mParent;

	/**
	 * Bluetooth address to connect to. It is empty when no file exists, or equals
	 * RBHooi.SIMULATION_DEVICE for simulation mode.
	 */
	public String	mSelectDevice;


	/**
	 * コンストラクタ
	 * @param context 親アクティビティ(RBHooi)
	 */
	public Bluetooth(Context context){
		mParent = (RBHooi)context;
		// Bluetoothデバイス情報取得及びBluetooth設定処理
		// Bluetoothデバイス選択確認
		mSelectDevice = GetSelectDevice();
		// With no saved device or with simulation chosen, no adapter is touched; mAdapter stays
		// null and only dialog 2 is shown.
		if(mSelectDevice.equals("") || mSelectDevice.equals(RBHooi.SIMULATION_DEVICE)) {
			String dialog_message = "";
			if(mSelectDevice.equals("")){
				dialog_message += "接続Bluetoothデバイスが定義されていません。\n";
			}
			// 既定のデバイスが選択されていない場合
			dialog_message += "シュミレーションモードで実行しますか?";
			mParent.mDialog.show(dialog_message,2,false);
		}else{
			// Bluetooth許可確認
			mAdapter = BluetoothAdapter.getDefaultAdapter();
			// InitBluetooth runs right away only when the adapter is already on; otherwise dialog
			// 1 asks the user first.
			if (mAdapter.isEnabled()) {
				// Bluetoth接続
				InitBluetooth(false);				
			}else{
				// Bluetoothを強制許可する
				mParent.mDialog.show("Bluetoothの使用を許可されていません。\n許可しますか?\nいいえの場合シュミレーションモードで実行します", 1,false);
			}
		}		
	}

	/**
	 * bluetooth初期化
	 * @param reset trueの場合アダプタを一旦無効にしてから再接続する
	 */
	protected void InitBluetooth(boolean reset) {
		// Android Bluetoothデバイスの状態をアクティブにする
		if (reset == true) {
			// Bluetoothにリセット指示があった場合
			mParent.mEnable = false;
			// The reset path blocks the calling thread: an 8 second wait, then one-second polls
			// until the adapter is off, then polls until it is back on. mEnable is cleared first
			// so that closing the ConnectedThread socket does not raise the disconnect dialog.
			boolean result = mAdapter.isEnabled();

			if (result == true) {
				// Bluetoothが使用許可されている場合、切断する
				if (clientThread != null) {
					//	 clientThreadを停止させる。
					clientThread.cancel();
				}
				if (mConnection != null) {
					// mConnectionを終了させる
					mConnection.cancel();
				}
				// アクティブ状態を解除
				mAdapter.disable();
				// 8秒待つ
				try {
					Thread.sleep(8000);
				} 
				catch(InterruptedException e) {}

				// 念のため解除を確認
				while (true) {
					result = mAdapter.isEnabled();
					if (result != true ) {
						break;
					}
					try {
						// 1秒待つ
						Thread.sleep(1000);
					} 
					catch(InterruptedException e) {
					}
				}
			}
			// アクティブにする
			mAdapter.enable();

			// Bluetoothの状態を確認する
			while (true) {
				result = mAdapter.isEnabled();
				if (result == true ) {
					break;
				}
				try {
					Thread.sleep(1000);
				} 
				catch(InterruptedException e) {
				}
			}
		}
		// Only bonded devices are considered; no discovery is done here.
		mAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> device_list = mAdapter.getBondedDevices();
		int device_cnt = device_list.size();
		if (device_cnt == 0) {
			// デバイスが一つも無い場合
			String dialog_message = "Bluetoothデバイスが見つかりません。携帯の設定メニュー等でペアリングを行ってください";
			mParent.mDialog.show(dialog_message,0,true);
		}else {
			// With several bonded devices, one must have been saved. With exactly one, it is used
			// even if the saved address differs.
			if(device_cnt > 1 && mSelectDevice.equals("")) {
				// デバイスが複数あり、単独接続指定が無い場合
				String dialog_message = "本アプリケーションの接続設定でデバイスを選択してください";
				mParent.mDialog.show(dialog_message,0,false);
			}else{
				// BluetoothデバイスListを操作
				for (BluetoothDevice device :device_list) {
					// Addresses are matched case-insensitively. A saved address that matches no
					// bonded device starts no thread and shows no message.
					if (device_cnt == 1 || mSelectDevice.equalsIgnoreCase(device.getAddress())) {
						// デバイスが1つ、または既に選択されている場合
						Toast.makeText(mParent, device.getName()+"を認識しました", Toast.LENGTH_SHORT).show();
						// デバイスへ接続クライアント作成＆開始
						clientThread = new ClientThread(device);
						clientThread.start();					
					}
				}
				// This check runs after the connect thread has started, so the dialog appears
				// while connecting goes on.
				if(CheckServiceProcess() == true){
					// デバイス共有サービスが立ち上がっている場合
					String dialog_message = "Bluetooth共有プロセスが立ち上がっています\n";
					dialog_message +="このプロセスが立ち上がっていると";
					dialog_message +="Bluetoothデバイスと接続できない事があります\n";
					dialog_message +="Bluetooth共有プロセスを終了しますか\n";
					dialog_message +="はいを答えると携帯の設定メニュに遷移します";
					dialog_message +="ので強制停止をクリックしてください";
					dialog_message +="携帯の戻るボタンで本アプリケーションに戻ります";
					mParent.mDialog.show(dialog_message, 3, false);
				}
			}
		}
	}

	/**
	 * bluetoothを解放
	 */
	protected void ReleaseBluetooth() {
		// init_servo(false) must run before cancel, because it writes through mConnection.
		if(mConnection != null) {
			// サーボデータを解放する
			init_servo(false);
			// bluetooth接続 クローズ
			mConnection.cancel();
			mConnection = null;
		}
		
		if(clientThread != null){
			clientThread.cancel();
			clientThread = null;
		}
	}

	/**
	 * サービスプロセスの確認
	 * 実行中のサービスにBluetoothPbapServiceがあれば、そのパッケージ名を保持する
	 * @return BluetoothPbapServiceが見つかった場合true
	 */
	@SuppressWarnings("deprecation")
	private boolean CheckServiceProcess(){
		boolean result = false;
		ActivityManager am = (ActivityManager)mParent.getSystemService(Context.ACTIVITY_SERVICE);
		// At most 100 running services are inspected.
		List<ActivityManager.RunningServiceInfo> list = am.getRunningServices(100);
		if(list != null){						//nullの場合リストが受け取れなかった場合
			for(ActivityManager.RunningServiceInfo srvInfo : list){
				String service_name;
				service_name = srvInfo.service.getShortClassName();
				// The suffix match below takes the last 20 characters, the length of
				// "BluetoothPbapService", so shorter names are skipped to keep substring from
				// failing.
				if(service_name.length() < 20){
					continue;
				}
				if(service_name.substring(service_name.length()-20).equalsIgnoreCase("BluetoothPbapService") == true){
					// The package is kept for StopServiceProcess, which relies on
					// CheckServiceProcess having found it.
					mServicePackege = srvInfo.service.getPackageName();
					result = true;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * BluetoothPbapサービス強制停止
	 * 設定のアプリ詳細画面を開く
	 */
	protected void StopServiceProcess(){
		// Opens the system app-details page for that package, where the user can force-stop it.
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS , Uri.parse("package:" + mServicePackege));
		mParent.startActivity(intent);
	}

	private String GetSelectDevice(){
		String result	= "";
		try{
			FileInputStream fis = mParent.openFileInput(file_name);
			
			// The whole file is read in one call, sized by available(). A missing file or a read
			// error gives "".
			byte[] readBytes = new byte[fis.available()];
			fis.read(readBytes);
			fis.close();
			result = new String(readBytes);
		}catch(FileNotFoundException e){
		}catch(IOException e){
		}
		return result;
	}
	protected boolean SetSelectDevice(String device){
		boolean result = false;
		// The in-memory selection changes even when writing the file fails; the return value only
		// reports whether the write succeeded.
		mSelectDevice = device;
		try {
			FileOutputStream fos = mParent.openFileOutput(file_name, RBHooi.file_mode);
			fos.write(device.getBytes());
			fos.close();
			result = true;
		}catch(FileNotFoundException e){
			
		}catch(IOException e){
			
		}
		return result;
	}

	/**
	 * 接続済みソケットで通信用スレッドを作成し開始する
	 * 作成したスレッドでパケット通信を行う
	 * @param socket 接続済みソケット
	 */
	public void manageConnectedSocket(BluetoothSocket socket) {
		// Runs on the ClientThread; the new thread takes over the socket.
		mConnection = new ConnectedThread(socket);
		mConnection.start();
	}

	/**
	 * 角度でサーボを操作する
	 * @param deg	角度
	 */
	protected void turn(float deg) {
		byte[] buffer = new byte[10];
		// Degrees become tenths and are sent as two little-endian bytes. For example, -90.0 gives
		// -900 = 0xFC7C, so byte 7 is 0x7C and byte 8 is 0xFC.
		int set_deg = (int)(deg * 10.0f);
		buffer[0] = (byte) 0xfa;
		buffer[1] = (byte) 0xaf;
		buffer[2] = (byte) 1;
		buffer[3] = (byte) 0;
		buffer[4] = (byte) 30;
		buffer[5] = (byte) 2;
		buffer[6] = (byte) 1;
		buffer[7] = (byte) (set_deg & 0xff);
		buffer[8] = (byte) ((set_deg & 0xff00) >> 8);
		this.calc_checksum(buffer);
		mConnection.write(buffer);
	}
	/**
	 * 指定のボタン番号が押下されたときに送信する
	 * @param button_no ボタン番号
	 */
	protected void send(int button_no) {
		byte[] buffer;
		// For example, an even entry of 0x121 gives command 1, servo 2 and the relative flag set.
		int command = mButtonData[button_no * 2] & 0xf;
		int servo = (mButtonData[button_no * 2] & 0xf0) >> 4;
		boolean motion;
		if( (mButtonData[button_no *2] & 0x100 ) != 0){
			motion = true;
		}else{
			motion = false;
		}
		// Command 1 carries a two-byte value and the others one byte, so the packets are 10 and 9
		// bytes long. Any command other than 1 or 3 is treated as a mode setting.
		if(command == 1){
			// サーボ位置設定であれば
			buffer = new byte[10];
		}else{
			// サーボトルク、モード設定
			buffer = new byte[9];
		}
		buffer[0] = (byte) 0xfa;
		buffer[1] = (byte) 0xaf;
		buffer[2] = (byte) servo;
		buffer[3] = (byte) 0;
		buffer[6] = (byte) 1;
		if(command == 1){
			// サーボ位置設定
			buffer[4] = (byte) 30;
			buffer[5] = (byte) 2;
			if(motion == true){
				// 暗黙の位置指定の場合、すでに管理している位置情報を更新
				mPosition[servo-1] += mButtonData[button_no* 2 + 1];
				if(mPosition[servo-1] > 1500){
					mPosition[servo-1] = 1500;
				}else if(mPosition[servo-1] < -1500){
					mPosition[servo-1] = -1500;
				}
			}else{
				// 今までの明示的位置指定
				mPosition[servo-1] = mButtonData[button_no* 2 + 1];
			}
			buffer[7] = (byte) (mPosition[servo-1] & 0xff);
			buffer[8] = (byte) ((mPosition[servo-1] & 0xff00) >> 8);
		}else{
			// サーボトルク、モード設定
			if(command == 3){
				// サーボトルク設定
				buffer[4] = (byte) 35;
				if(motion == true){
					// Torque is clamped to 0..100. For example, 90 + 20 gives 100.
					mMaxTorque[servo-1] += mButtonData[button_no * 2 + 1];
					if(mMaxTorque[servo-1] > 100){
						mMaxTorque[servo-1] = 100;
					}else if(mMaxTorque[servo-1] < 0){
						mMaxTorque[servo-1] = 0;
					}
				}else{
					mMaxTorque[servo-1] = mButtonData[button_no * 2 + 1];
				}
				buffer[7] = (byte) mMaxTorque[servo-1];
			}else{
				// サーボモード設定
				buffer[4] = (byte) 36;
				if(motion == true){
					// The mode wraps between 0 and 1 rather than clamping: 1 + 1 becomes 0, and 0
					// - 1 becomes 1.
					mTorqueMode[servo-1] += mButtonData[button_no* 2 + 1];
					if(mTorqueMode[servo-1] > 1){
						mTorqueMode[servo-1] = 0;
					}else if(mTorqueMode[servo-1] < 0){
						mTorqueMode[servo-1] = 1;
					}
				}else{
					mTorqueMode[servo-1] = mButtonData[button_no* 2 + 1];
				}
				buffer[7] = (byte) mTorqueMode[servo-1];				//モード
			}
			buffer[5] = (byte) 1;
		}

		// Byte 3 and any unset bytes stay 0 from array creation, and the checksum fills the last
		// byte.
		this.calc_checksum(buffer);
		mConnection.write(buffer);
	}

	/**
	 * サーボの動作。脱力設定
	 * @param flg		サーボ脱力フラグ
	 */
	protected void init_servo(boolean flg) {
		byte[] data = new byte[9];
		data[0] = (byte) 0xfa;
		data[1] = (byte) 0xaf;
		data[2] = (byte) 0x01;
		data[4] = (byte) 0x24;
		data[5] = (byte) 0x01;
		data[6] = (byte) 0x01;
		// This last byte is overwritten by calc_checksum before sending.
		data[8] = (byte) 0x24;
		if(flg == true){
			// 脱力モード
			data[7] = (byte) 0x0001;
		}else{
			// 非脱力モード
			data[7] = (byte) 0x0000;
		}

		this.calc_checksum(data);
		this.mConnection.write(data);
		// Only the true path sends the extra torque and position packets. They are sent as built,
		// without calc_checksum, so their last bytes go out as written.
		if(flg == true){
			// 最大トルク設定
			byte[] torque = new byte[9];
			torque[0] = (byte) 0xfa;
			torque[1] = (byte) 0xaf;
			torque[2] = (byte) 0x01;
			torque[4] = (byte) 0x23;
			torque[5] = (byte) 0x01;
			torque[6] = (byte) 0x01;
			torque[7] = (byte) 0x64;
			torque[8] = (byte) 0x46;
			this.mConnection.write(torque);
			
			// 位置設定
			byte[] position = new byte[10];
			position[0] = (byte) 0xfa;
			position[1] = (byte) 0xaf;
			position[2] = (byte) 0x01;
			position[4] = (byte) 0x1e;
			position[5] = (byte) 0x02;
			position[6] = (byte) 0x01;
			position[9] = (byte) 0x1c;
			this.mConnection.write(position);
		}
	}
	/**
	 * チェックサム計算
	 * @param data パケットデータ
	 */
	private void calc_checksum (byte[] data)
	{
		int check_sum,ii;

		check_sum = 0;
		// The checksum is the XOR of every byte from index 2 up to, but not including, the last
		// byte, which receives it. The two header bytes are left out.
		for(ii = 2; ii < data.length-1; ii++){
			check_sum ^= data[ii];
		}
		data[data.length-1] = (byte)check_sum;
	}
	/**
	 * サーボテスト
	 * @param id サーボのID
	 */
	protected void ServoTest(int id){
		byte[] buffer = new byte[10];
		buffer[0] = (byte) 0xfa;
		buffer[1] = (byte) 0xaf;
		buffer[2] = (byte) 0x01;
		buffer[3] = (byte) 0x00;
		buffer[4] = (byte) 0x1e;
		buffer[5] = (byte) 0x02;
		buffer[6] = (byte) 0x01;
		buffer[7] = (byte) 0x84;
		buffer[8] = (byte) 0x03;
		buffer[9] = (byte)0x1c;
		// The ID replaces the preset byte 2 before the checksum is computed.
		buffer[2] = (byte)id;
		calc_checksum(buffer);
		mConnection.write(buffer);

		try {
			// Sleeps on the calling thread between the two position packets.
			Thread.sleep(1000);
		} 
		catch(InterruptedException e) {
		}

		// The second packet sends a position of 0 to the same servo, with its checksum recomputed.
		buffer[7] = (byte)0x00;
		buffer[8] = (byte)0x00;
		
		calc_checksum(buffer);
		mConnection.write(buffer);
	}
	
	/**
	 * ID変更
	 * @param connect_id	現在のID
	 * @param change_id		新しいID
	 */
	protected void ServoChange(int connect_id,int change_id) {
		byte[] buffer;
		// A change_id of -1 selects the 8-byte form instead of the ID-change packet.
		if(change_id == -1){
			// IDの初期化
			buffer = new byte[8];
			buffer[0] = (byte) 0xfa;
			buffer[1] = (byte) 0xaf;
			buffer[2] = (byte) 0x01;
			buffer[3] = (byte) 0x10;
			buffer[4] = (byte) 0xff;
			buffer[5] = (byte) 0xff;
			buffer[7] = (byte) 0x11;
		}else{
			// ID変更
			buffer = new byte[9];
			buffer[0] = (byte) 0xfa;
			buffer[1] = (byte) 0xaf;
			buffer[2] = (byte) 0x01;
			buffer[4] = (byte) 0x04;
			buffer[5] = (byte) 0x01;
			buffer[6] = (byte) 0x01;
			buffer[7] = (byte) 0x02;
			buffer[8] = (byte) 0x07;
			// The requested ID replaces the preset byte 7; byte 8 is then overwritten by the
			// checksum.
			buffer[7] = (byte)change_id;
		}
		// The first packet is addressed to the servo's current ID.
		buffer[2] = (byte)connect_id;
		calc_checksum(buffer);
		mConnection.write(buffer);
		buffer = new byte[8];
		buffer[0] = (byte) 0xfa;
		buffer[1] = (byte) 0xaf;
		buffer[2] = (byte) 0x01;
		buffer[3] = (byte) 0x40;
		buffer[4] = (byte) 0xff;
		buffer[7] = (byte) 0xbe;
		// The follow-up packet goes to the servo's new ID, or to ID 1 after the -1 form.
		if(change_id == -1){
			buffer[2] = (byte) 1;
		}else{
			buffer[2] = (byte)change_id;
		}
		calc_checksum(buffer);
		mConnection.write(buffer);
	}
	/**
	 * Sub Thread
	 * デバイスへの接続を行う
	 */
	 private class ClientThread extends Thread {
		 private final BluetoothSocket mmSocket;

		 public ClientThread(BluetoothDevice device) {
			 // Temporary object
			 BluetoothSocket tmp = null;
			 // デバイスへのRFCOMMソケットを作成
			 try {
				 tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
			 } catch (IOException e) { }
			 // If socket creation fails, mmSocket is null.
			 mmSocket = tmp;
		 }
		 public void run() {
			// Cancel discovery before connecting
			mAdapter.cancelDiscovery();

			try {
				// Connect the device through the socket. This will block
				// until it succeeds or throws an exception
				mmSocket.connect();
			} catch (IOException connectException) {
				// 接続できなかった場合
				// Unable to connect; close the socket and get out
				try {
					mmSocket.close();
					// The failure message is posted only when close returns normally.
					Message msg = new Message();
					msg.obj = 2;			// ハンドルメッセージで接続できなかったことを表示する
					mHandler.sendMessage(msg);
				} catch (IOException closeException) { }
				return;
			}
			// Do work to manage the connection (in a separate thread)
			//接続済みソケットを渡してData通信用のスレッドを作成する
			manageConnectedSocket(mmSocket);
		 }

		 /** Will cancel an in-progress connection, and close the socket */
		 //進行中の接続を取り消し、ソケットを閉じる
		 public void cancel() {
			 try {
				 mmSocket.close();
			 } catch (IOException e) { }
		 }
	 }
	 /**
	  * Made with no Looper argument, so it runs on the Looper of the thread that creates this
	  * object. Messages from both threads are handled there, and the UI calls rely on that.
	  */
	 final Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// After the activity has finished, all messages are ignored.
			if (!mParent.mFinished) {
				// obj holds a boxed Integer, so equals compares it with the autoboxed literal.
				if (msg.obj.equals(1)) {
					// On connect, init_servo(true) sends its packets before the voice button and
					// mEnable are switched on.
					init_servo(true);
					((Button)mParent.findViewById(R.id.buttonVoice)).setEnabled(true);
					mParent.mEnable = true;
				} else if (msg.obj.equals(2)) {
					mParent.mDialog.show("Bluetoothデバイスとの接続ができません\n" +
							"Bluetoothデバイスに電源が入っている事を確認してください\n" +
							"シミュレーションモードで実行しますか?", 2,false);
				} else if (msg.obj.equals(3)) {
					mParent.mDialog.show("Bluetoothデバイスが切断されました\n" +
							"Bluetoothデバイスに電源が入っている事を確認してください\n" +
							"シミュレーションモードで実行しますか?", 2,false);
					mParent.mEnable = false;
				}
			}
		}
	 };
	 
	 /**
		 * Sub Thread2
		 * 接続済みソケットでの送受信を行う
		 */
		private class ConnectedThread extends Thread {
			private final BluetoothSocket mmSocket;
			private final InputStream mmInStream;
			private final OutputStream mmOutStream;
			
			public ConnectedThread(BluetoothSocket socket) {
				mmSocket = socket;
				InputStream tmpIn = null;
				OutputStream tmpOut = null;

				// Get the input and output streams, using temp objects
				// because member streams are final
				try {
					tmpIn = socket.getInputStream();
					tmpOut = socket.getOutputStream();
				} catch (IOException e) { }

				mmInStream = tmpIn;
				mmOutStream = tmpOut;
			}

			public void run() {
				// The connected report is sent before the read loop starts.
				Message msg = new Message();
				msg.obj = 1;			// ハンドルメッセージで接続できたことを表示する
				mHandler.sendMessage(msg);
				byte[] buffer = new byte[1024];  // buffer store for the stream

			 	// Keep listening to the InputStream until an exception occurs
				while (true) {
					try {
						// 受信データは使用せず読み捨てる
						// Read from the InputStream
							mmInStream.read(buffer);
					} catch (IOException e) {
						// 接続が有効な場合のみ切断メッセージを出す
						if(mParent.mEnable){
							// A new Message reports the disconnect, because the one sent as
							// "connected" already belongs to the handler.
							msg = new Message();
							msg.obj = 3;			// ハンドルメッセージで接続を切断されたことを表示する
							mHandler.sendMessage(msg);
						}
						break;
					}
				}
			}

			/* Call this from the main activity to send data to the remote device */
			public void write(byte[] bytes) {
				try {
					// Write errors are swallowed; a broken link is reported only through the read
					// loop in run.
					mmOutStream.write(bytes);
				} catch (IOException e) { }
			}

			/* Call this from the main activity to shutdown the connection */
			public void cancel() {
				try {
					// Closing the socket also ends run, because the blocked read fails.
					mmSocket.close();
				} catch (IOException e) { }
			}
		}
}
