/*
 * Keeps a list of spoken words, each tied to a command number and a latitude and longitude, and
 * turns a speech result into head turns for the robot. The list lives in four parallel arrays
 * loaded from the private file place.txt, or from the built-in tables when that file is missing or
 * holds unparsable numbers, and SaveVoiceWord writes it back in the same comma format.
 * StartRecognizer launches the speech recognizer through the parent activity;
 * RBHooi.onActivityResult passes the result to VoiceRecognize, which picks the first matching word
 * and calls Action. Action reads the parent's compass fields and sends turns through
 * RBHooi.mBluetooth, or draws them on the parent's Screen in simulation. Entry 0 is the phone's
 * own position and the origin of each bearing.
 */
package com.ixronix.rbhooi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.speech.RecognizerIntent;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;

public class RXVoice {
	private RBHooi mParent;
	/**
	 * Request code for the recognizer; RBHooi uses 1 and 2 for its own screens, so 0 keeps the
	 * results apart.
	 */
	public int REQUEST = 0;

	/**
	 * Opened with openFileInput and openFileOutput, so it lives in the app's private files.
	 */
	String file_name = "place.txt";
	/**
	 * Index i of these four arrays describes one word; GetVoiceWord sizes all four to the same
	 * count.
	 */
	public String mWord[];
	public int mCommand[];
	public float mLatitude[];
	public float mLongitude[];

	/**
	 * Index 0 is the current location; VoiceRecognize starts matching at index 1, so this word is
	 * never matched by speech.
	 */
	String init_word[] = { "現在地", "ニューヨーク", "シドニー", "北京", "ロンドン",
			"ナイロビ", "香港", "ローマ", "リオデジャネイロ", "カムチャッカ", "モスクワ", "パリ", "ホノルル",
			"ニューデリー", "バンコク", "ジャカルタ", "上海", "ロサンジェルス", "ソウル", "ストックホルム",
			"ブエノスアイレス", "札幌", "東京", "大阪", "名古屋", "京都", "福岡", "鹿児島", "沖縄", "青森",
			"秋田", "仙台", "長野", "稚内", "横浜", "奈良", "神戸", "広島", "鳥取", "高知", "長崎", "自宅",
			"ロビ", "ホイ"
	};
	/**
	 * 0 marks the current location, 1 a place to face, 2 forward and 3 head shake; the copy loop
	 * in GetVoiceWord indexes every init table by init_word.length, so all four tables must keep
	 * the same length and order.
	 */
	int init_command[] = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
			1, 2, 3 // (2:前進、3:回転)
	};
	// 位置情報
	float init_latitude[] = { 35.7f, // 現在地 ”35.683057,139.7628”
			40.7f, // ニューヨーク ”40.713318,-74.0079”
			-33.9f, // シドニー -33.866292,151.1958
			39.9f, // 北京 40.905365,116.4037
			51.5f, // ロンドン 51.507247,-0.0833
			-1.3f, // ナイロビ -1.283833,36.8158
			22.3f, // 香港 22.320439,114.199113
			41.9f, // ローマ 41.902527,12.4977
			-22.9f, // リオデジャネイロ -22.911,-43.2181
			55.1f, // カムチャッカ 55.0917,159.037
			55.8f, // モスクワ 55.8091,37.6028
			48.9f, // パリ 48.866669,2.3333
			21.3f, // ホノルル 21.298408,-157.8148
			28.6f, // ニューデリー 28.618056,77.1677
			13.8f, // バンコク 13.7516,100.5481
			-6.2f, // ジャカルタ -6.22377,106.8175
			31.2f, // 上海 31.2251,121.472
			34.1f, // ロサンジェルス 34.140894,-118.2267
			37.5f, // ソウル 37.551723,126.99134
			59.3f, // ストックホルム 59.308393,18.12334
			-34.6f, // ブエノスアイレス -34.60678,-58.4366
			43.1f, // 札幌
			35.7f, // 東京
			34.7f, // 大阪
			35.2f, // 名古屋
			35.0f, // 京都
			33.6f, // 福岡
			31.6f, // 鹿児島
			26.2f, // 沖縄
			40.8f, // 青森
			39.7f, // 秋田
			38.3f, // 仙台
			36.6f, // 長野
			45.4f, // 稚内
			35.4f, // 横浜
			34.7f, // 奈良
			34.7f, // 神戸
			34.4f, // 広島
			35.5f, // 鳥取
			33.6f, // 高知
			32.8f, // 長崎
			35.7f, // 自宅
			0.0f, // ロビ
			0.0f // ホイ
	};
	/**
	 * Paired by index with init_latitude; Action converts both to radians for the bearing.
	 */
	float init_longitude[] = { 139.7f, // 現在地
			-74.0f, // ニューヨーク
			151.2f, // シドニー
			116.4f, // 北京
			-0.1f, // ロンドン
			36.8f, // ナイロビ
			114.2f, // 香港
			12.5f, // ローマ
			-43.2f, // リオデジャネイロ
			159.0f, // カムチャッカ
			37.6f, // モスクワ
			2.4f, // パリ
			-157.9f, // ホノルル
			77.2f, // ニューデリー
			100.5f, // バンコク
			106.8f, // ジャカルタ
			121.5f, // 上海
			-118.2f, // ロサンジェルス
			127.0f, // ソウル
			18.1f, // ストックホルム
			-58.4f, // ブエノスアイレス
			141.3f, // 札幌
			139.7f, // 東京
			135.5f, // 大阪
			136.9f, // 名古屋
			135.8f, // 京都
			130.4f, // 福岡
			130.6f, // 鹿児島
			127.7f, // 沖縄
			140.8f, // 青森
			140.1f, // 秋田
			140.9f, // 仙台
			138.2f, // 長野
			141.7f, // 稚内
			139.6f, // 横浜
			135.8f, // 奈良
			135.2f, // 神戸
			132.4f, // 広島
			134.2f, // 鳥取
			133.5f, // 高知
			129.9f, // 長崎
			139.7f, // 自宅
			0.0f, // ロビ
			0.0f // ホイ
	};

	/**
	 * Made anew for each simulated head shake; it receives the wait thread's message on the thread
	 * that ran Action.
	 */
	private Handler mHandler = null;

	public RXVoice(Context parent) {
		// The context must be an RBHooi, since the cast throws otherwise and the parent's fields
		// are read throughout.
		mParent = (RBHooi) parent;
		// Loading here means the arrays exist before RBHooi.UpdateGPSValue reads entry 0.
		GetVoiceWord(); // Load Init_Word
	}

	// -------------------------------------------------------------------
	//
	// 単語を読み込むsub
	//
	// -------------------------------------------------------------------
	public void GetVoiceWord() {
		try {
			FileInputStream infile = mParent.openFileInput(file_name);
			byte[] data = new byte[infile.available()];
			infile.read(data);
			int index = 0;
			// Decoded with the platform default charset, the same one SaveVoiceWord encodes with.
			String str = new String(data);
			int comma_position;
			int num;
			int start;
			// 区切られる単語,命令,緯度,経度の4つ分のデータ数を数える
			start = 0;
			int word_num = 0;
			// First pass only counts commas; every record has four comma-terminated fields, so the
			// count divided by 4 is the record count. Example: "東京,1, 35.7, 139.7," has four
			// commas and gives one record; an empty file gives zero records and empty arrays.
			while (true) {
				comma_position = str.substring(start).indexOf(",");
				if (comma_position == -1) {
					break;
				}
				start = start + comma_position + 1;
				word_num += 1;
			}
			// 読み込んだデータ数から配列を作成する
			num = word_num / 4;
			mWord = new String[num];
			mCommand = new int[num];
			mLatitude = new float[num];
			mLongitude = new float[num];

			// 区切られる単語,命令,緯度,経度の4つのデータを読み取る
			start = 0;
			// Second pass walks the same commas four per record and stops when no comma follows,
			// so trailing text without a comma is ignored.
			while (true) {
				comma_position = str.substring(start).indexOf(",");
				if (comma_position == -1) {
					break;
				}
				// 単語を取得する
				mWord[index] = str.substring(start, start + comma_position);
				start = start + comma_position + 1;
				// 命令番号を取得する
				comma_position = str.substring(start).indexOf(",");
				// parseInt and parseFloat throw NumberFormatException on bad text; the built-in
				// table is then used, as for a missing file.
				mCommand[index] = Integer.parseInt(str.substring(start, start
						+ comma_position));
				start = start + comma_position + 1;
				// 緯度番号を取得する
				comma_position = str.substring(start).indexOf(",");
				// Float.parseFloat ignores the leading space SaveVoiceWord writes before positive
				// numbers.
				mLatitude[index] = Float.parseFloat(str.substring(start, start
						+ comma_position));
				start = start + comma_position + 1;
				// 経度番号を取得する
				comma_position = str.substring(start).indexOf(",");
				mLongitude[index] = Float.parseFloat(str.substring(start, start
						+ comma_position));
				start = start + comma_position + 1;
				index = index + 1;
			}
			infile.close();
		} catch (FileNotFoundException | NumberFormatException e) {
			// 初期値を設定する
			mWord = new String[init_word.length];
			mCommand = new int[init_command.length];
			mLatitude = new float[init_latitude.length];
			mLongitude = new float[init_longitude.length];
			for (int i = 0; i < init_word.length; i++) {
				mWord[i] = init_word[i];
				mCommand[i] = init_command[i];
				mLatitude[i] = init_latitude[i];
				mLongitude[i] = init_longitude[i];
			}
		} catch (IOException e) {
			// ignore
		}
	}

	// -------------------------------------------------------------------
	//
	// 登録データを保存する
	//
	// -------------------------------------------------------------------
	public void SaveVoiceWord() {
		// 登録データを自分のフォルダに保存する
		String data = "";
		for (int i = 0; i < mWord.length; i++) {
			// Each field is followed by a comma, including the last longitude, so the field count
			// stays a multiple of 4. "% .1f" puts a space in front of positive numbers and saves
			// coordinates to one decimal, always with a point, whatever the device's locale.
			data += mWord[i] + String.format(",%d", mCommand[i])
					+ String.format(Locale.US, ",% .1f", mLatitude[i])
					+ String.format(Locale.US, ",% .1f,", mLongitude[i]);
		}
		try {
			FileOutputStream outfile = mParent.openFileOutput(file_name,
					RBHooi.file_mode);
			// getBytes uses the default charset, matching the decoding in GetVoiceWord.
			outfile.write(data.getBytes());
			outfile.close();
		} catch (FileNotFoundException e) {
			// ignore
		} catch (IOException e) {
			// ignore
		}
	}

	// -------------------------------------------------------------------
	//
	// 音声認識を開始する
	//
	// -------------------------------------------------------------------
	public void StartRecognizer() {
		// インテントを作成する
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
				RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		String recommend;
		// Only the prompt depends on mDefine; the result is handled the same way either way.
		if (mParent.mDefine > 0) {
			recommend = "音声で登録文字を入れてください";
		} else {
			recommend = "音声でロビに命令してください";
		}
		intent.putExtra(RecognizerIntent.EXTRA_PROMPT, recommend);
		// 次のアクティビティを起動する
		mParent.startActivityForResult(intent, REQUEST);
	}

	// -------------------------------------------------------------------
	//
	// 音声認識結果を返してきた
	//
	// -------------------------------------------------------------------
	public void VoiceRecognize(Intent intent) {
		// 音声認識の結果を取得
		ArrayList<String> results = intent
				.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
		// コマンド番号
		int command_no = -1;
		// Shown when no candidate matches; command_no then stays -1 and Action takes its no-match
		// path.
		String recognize_rec = "知らない";
		// 音声認識の結果を表示する
		for (int i = 0; i < results.size(); i++) {
			String result = results.get(i);
			// 当てはまるデータを探す
			int j;
			// Candidates are tried in the recognizer's order and words in list order, by
			// substring, and the first hit wins. Example: with the built-in list, "東京のロビ" matches
			// 東京 before ロビ, so it is treated as a place, not the forward command.
			for (j = 1; j < mWord.length; j++) {
				if (result.indexOf(mWord[j]) != -1) {
					// 当てはまる
					recognize_rec = result;
					command_no = j;
					break;
				}
			}
			// The inner break leaves j below the length, which ends the outer loop as well.
			if (j < mWord.length) {
				break;
			}
		}
		// メモリを解放する
		results.clear();

		// result
		if (mParent.mSimulation) {
			// In simulation the result view is gone, so a toast shows the text instead.
			Toast toast = Toast.makeText(mParent, recognize_rec,
					Toast.LENGTH_SHORT);
			toast.show();
		} else {
			// 音声認識の結果を表示する
			TextView tv = (TextView) mParent.findViewById(R.id.textResultValue);
			tv.setText(recognize_rec);
		}

		// アクティビティを実行する
		Action(command_no);
	}

	// -------------------------------------------------------------------
	//
	// activity
	//
	// -------------------------------------------------------------------
	public void Action(int command_no) {
		// With no match these defaults stay, so action_command is -1 and control falls to the
		// command_no == -1 branch.
		int action_command = -1;
		float action_latitude = 0.0f;
		float action_longitude = 0.0f;

		// 行動を設定する
		if (command_no != -1) {
			action_command = mCommand[command_no];
			action_latitude = mLatitude[command_no];
			action_longitude = mLongitude[command_no];
		}
		if (action_command == 2) {
			// 前進
			if (mParent.mSimulation) {
				// シミュレーション
				mParent.mScreen.Simulation(0.0f);
			} else {
				// 地磁気センサーにより動き出す
				float direction = (mParent.mSensorValue - mParent.mCenterValue);
				float angle = 0.0f;
				if (direction > 180.0f) {
					angle = direction - 360.0f;
				} else if (direction < -180.0f) {
					angle = direction + 360.0f;
				} else {
					angle = direction;
				}
				Log.d("RobiCon",
						"direction=" + String.valueOf(direction) + ",angle="
								+ String.valueOf(angle));
				TurnRobi(angle);
			}
		} else if (action_command == 3) {
			// ランダムな方向に首を振る
			Random rnd = new Random(System.currentTimeMillis());
			float direction = 0.0f;
			// nextInt can be negative and Java's % keeps the sign, so about half the draws give
			// -90.
			if ((rnd.nextInt() % 100) < 0) {
				direction = -90.0f;
			} else {
				direction = 90.0f;
			}
			if (mParent.mSimulation) {
				// Simulation
				mParent.mScreen.Simulation(direction);
				// Handlerを生成する
				mHandler = new Handler() {
					public void handleMessage(Message msg) {
						mParent.mScreen.Simulation(0.0f);
					}
				};
				// Threadを生成する（2秒待つだけ）
				Runnable run = new Runnable() {
					public void run() {
						// 2秒待つ
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							// ignore
						}
						mHandler.sendMessage(new Message());
					}
				};
				new Thread(run).start();
			} else {
				// 首を振る
				// 振る
				RBHooi.mBluetooth.turn(direction);
				// 2秒後にもとの向きに戻す
				TurnLater(0.0f, 2000);
				// The display shows 0.0 at once, the angle the head returns to, not the shake
				// angle.
				TextView tv = (TextView) mParent
						.findViewById(R.id.textAngleValue);
				tv.setText("0.0");
			}
		} else if (command_no == -1) {
			if (mParent.mSimulation) {
				mParent.mScreen.Simulation(-999.0f);
			} else {
				// 当てはまらないので全方位にスキャンする
				if (mParent.mEnable) {
					// Robi
					float angle;
					// Schedules 0 at once, -90 after 1 s, 90 after 2 s and 0 after 3 s, all posted
					// so the calling thread does not wait.
					for (int i = 0; i < 4; ++i) {
						if (i == 1) {
							angle = -90.0f;
						} else if (i == 2) {
							angle = 90.0f;
						} else {
							angle = 0.0f;
						}
						TurnLater(angle, i * 1000);
					}
				}
			}
		} else {
			// 目的地に合わせるように動き出す
			// 最初の項目は現在地である.(command_no 0)は無視する
			double fLatitude1 = Math.toRadians(mLatitude[0]);
			// Reached for any matched word whose command is neither 2 nor 3; in the built-in list
			// these are the places with command 1.
			double fLatitude2 = Math.toRadians(action_latitude);
			double fLongitude1 = Math.toRadians(mLongitude[0]);
			double fLongitude2 = Math.toRadians(action_longitude);

			// Initial great-circle bearing from entry 0 to the target: atan2 gives -180 to 180
			// degrees clockwise from north, and adding 360 before the modulo maps it to 0 to 360.
			double y = Math.sin(fLongitude2 - fLongitude1)
					* Math.cos(fLatitude2);
			double x = Math.cos(fLatitude1) * Math.sin(fLatitude2)
					- Math.sin(fLatitude1) * Math.cos(fLatitude2)
					* Math.cos(fLongitude2 - fLongitude1);
			double rad = Math.atan2(y, x);

			float direction = (float) ((360.0 + Math.toDegrees(rad)) % 360.0);
			// Subtracting the robot's facing makes the bearing a relative turn, then folded into
			// -180 to 180. Example: bearing 90 with mRobiDirection 270 gives -180, kept as is
			// because only values below -180 are folded, and TurnRobi then clips it.
			direction -= mParent.mRobiDirection;
			float angle;
			if (direction > 180.0f) {
				angle = (direction - 360.0f);
			} else if (direction < -180.0f) {
				angle = (direction + 360.0f);
			} else {
				angle = direction;
			}
			if (mParent.mSimulation) {
				// Simulation
				mParent.mScreen.Simulation(angle);
			} else {
				// Robi
				TurnRobi(angle);
			}
		}
	}

	private void TurnRobi(float angle) {
		TextView tv;
		tv = (TextView) mParent.findViewById(R.id.textAngleValue);
		tv.setText(String.format("%.1f", angle));
		// Angles beyond ±150 are clipped to ±150. The head turns there, returns to 0, and turns
		// there again, with 1 second per step, posted so the UI thread does not wait.
		if ((angle < -150.0f) || (angle > 150.0f)) {
			// Example: -170 gives -150 at once, 0 after 1 s and -150 after 2 s.
			float anglePosi = 0.0f;
			if (angle < 0.0f) {
				anglePosi = -150.0f;
			} else {
				anglePosi = 150.0f;
			}
			// 瞬時３回繰り返し
			float fAngle = 0.0f;
			for (int i = 0; i < 3; ++i) {
				if (i == 1) {
					fAngle = 0.0f;
				} else {
					fAngle = anglePosi;
				}
				TurnLater(fAngle, i * 1000);
			}
		} else {
			// Angles within ±150 are sent straight to Bluetooth.
			RBHooi.mBluetooth.turn(angle);
		}
	}

	// 指定時間後にロビを回す(UIスレッドを待たせない)
	private void TurnLater(final float angle, long delay) {
		// new Handler() binds to the calling thread's looper; mFinished is read when the runnable
		// runs, not when it is posted.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				// 終了後は送らない
				if (!mParent.mFinished) {
					RBHooi.mBluetooth.turn(angle);
				}
			}
		}, delay);
	}

}
