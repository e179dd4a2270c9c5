/*
 * Edits the list of voice words, where each entry is a place with latitude and longitude, a name
 * command or a game command, and writes the list to a file when OK is pressed. onCreate fills the
 * list from the RBHooi.mVoice arrays as display strings such as "word 名前", "word ゲーム" or "word
 * lat,lon". Tapping an entry loads it into the edit fields and stores its index in list_no.
 * UpdateList validates the fields and adds, replaces or removes an adapter entry, and
 * SaveVoiceWord turns the display strings back into records, so both parse at the last space, since
 * a word may hold spaces and the type label or coordinates hold none.
 * Cancel and Back ask for confirmation and finish without saving.
 */
package com.ixronix.rbhooi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;

public class DefinePlaceActivity extends Activity
{
	public static String EXTRA_DEFINE_PLACE = "define_place";
	private ArrayAdapter<String> adapter;
	/**
	 * Index of the last tapped entry, or -1 before any tap; Update is enabled only by a tap, so
	 * UpdateList(false) always sees an index set by the list.
	 */
	private int list_no = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// Only the OK button replaces this with RESULT_OK, so leaving through Cancel or Back
		// reports a cancel to the caller.
		setResult(Activity.RESULT_CANCELED);
		setContentView(R.layout.activity_define_place);

		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		// Command 2 marks a name and 3 a game; any other code is shown as coordinates, e.g. word 駅
		// at 35.6, 139.7 becomes "駅 35.6,139.7".
		for (int i = 0; i < RBHooi.mVoice.mWord.length; i++)
		{
			if (RBHooi.mVoice.mCommand[i] == 2)
				adapter.add(RBHooi.mVoice.mWord[i] + " 名前");
			else if (RBHooi.mVoice.mCommand[i] == 3)
				adapter.add(RBHooi.mVoice.mWord[i] + " ゲーム");
			else
				adapter.add(RBHooi.mVoice.mWord[i] + " " + String.valueOf(RBHooi.mVoice.mLatitude[i]) + "," + String.valueOf(RBHooi.mVoice.mLongitude[i]));
		}

		ListView listView = (ListView)findViewById(R.id.listView2);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				ListView listView = (ListView)parent;
				String item = (String)listView.getItemAtPosition(position);

				// The last space separates the word from its type label or coordinates.
				int pos1 = item.lastIndexOf(' ');
				EditText editText = (EditText)findViewById(R.id.editWord);
				editText.setText(item.substring(0, pos1));

				// Entries without a comma are name or game commands, not places
				int pos2 = item.indexOf(',');
				if (pos2 == -1)
				{
					EditText editText1 = (EditText)findViewById(R.id.editLatitude);
					editText1.setText("");
					editText1.setEnabled(false);
					
					EditText editText2 = (EditText)findViewById(R.id.editLongitude);
					editText2.setText("");
					editText2.setEnabled(false);

					// The text after the space picks the radio button; anything other than 名前 is
					// treated as a game entry.
					if (item.substring(pos1 + 1).equals("名前"))
						((RadioButton)findViewById(R.id.radio2)).setChecked(true);
					else
						((RadioButton)findViewById(R.id.radio3)).setChecked(true);
				}
				else
				{
					EditText editText1 = (EditText)findViewById(R.id.editLatitude);
					// For "駅 35.6,139.7", pos1 is 1 and pos2 is 6, giving latitude "35.6" and
					// longitude "139.7".
					editText1.setText(item.substring(pos1+1, pos2));
					editText1.setEnabled(true);
					
					EditText editText2 = (EditText)findViewById(R.id.editLongitude);
					editText2.setText(item.substring(pos2 + 1));
					editText2.setEnabled(true);

					((RadioButton)findViewById(R.id.radio1)).setChecked(true);
				}

				// Remembered so UpdateList can replace or remove this entry at the same position.
				list_no = position;

				Button button = (Button)findViewById(R.id.buttonUpdate);
				button.setEnabled(true);
			}
		});

		Button voice_button = (Button)findViewById(R.id.buttonAdd);
		voice_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				UpdateList(true);
			}
		});

		Button update_button = (Button)findViewById(R.id.buttonUpdate);
		update_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				UpdateList(false);
			}
		});

		Button ok_button = (Button)findViewById(R.id.buttonOK);
		ok_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				// The file is written before the result is set; the returned intent carries no
				// extras. If it cannot be written, the activity stays open with the edits.
				if (!SaveVoiceWord())
					return;

				Intent intent = new Intent();
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});

		Button cancel_button = (Button)findViewById(R.id.buttonCancel);
		cancel_button.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				checkCancel(v.getContext());
			}
		});

		RadioGroup radioGroup = (RadioGroup)findViewById(R.id.radioGroup1);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				ChangeRadio(checkedId);
			}
		});
	}

	@Override
	public boolean dispatchKeyEvent (KeyEvent event) 
	{
		// Only key-down of Back and Enter is consumed here, Back opening the cancel prompt and
		// Enter hiding the keyboard; every other event, including key-up, gets the default
		// handling.
		boolean fReturn = true;

		if (event.getAction() == KeyEvent.ACTION_DOWN)
		{
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
			{
				checkCancel(this);
			}
			else if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)
			{
				hideKeyBord();
			}
			else
				fReturn = super.dispatchKeyEvent(event);
		}
		else
			fReturn = super.dispatchKeyEvent(event);

		return fReturn;
	}

	private void hideKeyBord()
	{
		InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		EditText editText = (EditText)findViewById(R.id.editWord);
		mgr.hideSoftInputFromWindow(editText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	private void checkCancel(Context context)
	{
		// The dialog cannot be dismissed by touching outside it, so the user must answer; "はい"
		// finishes with the result still RESULT_CANCELED, and "いいえ" leaves the activity unchanged.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		alertDialogBuilder.setTitle(R.string.title_activity_robicon);
		alertDialogBuilder.setMessage("今回の変更が全てキャンセルされます。終了しますか?");
		alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				finish();
			}
		});
		alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Modal message used to report validation errors; its OK button only closes it.
	 */
	private void showMsg(String msg)
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.title_activity_robicon);
		alertDialogBuilder.setMessage(msg);
		alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		alertDialogBuilder.setCancelable(false);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	private void ChangeRadio(int id)
	{
		EditText editLatitude = (EditText)findViewById(R.id.editLatitude);
		EditText editLongitude = (EditText)findViewById(R.id.editLongitude);

		// Only the place type enables the coordinate fields; name and game entries carry no
		// coordinates.
		if (id == R.id.radio1)
		{
			editLatitude.setEnabled(true);
			editLongitude.setEnabled(true);
		}
		else
		{
			editLatitude.setEnabled(false);
			editLongitude.setEnabled(false);
		}
	}

	/**
	 * Returns false after showing a message when validation fails, leaving the list and fields
	 * unchanged; on success it returns true.
	 */
	private boolean UpdateList(boolean add)
	{
		EditText editWord = (EditText)findViewById(R.id.editWord);
		String word = editWord.getText().toString();

		// The first entry's word must not be renamed
		if (!add && list_no == 0 && !word.equals(RBHooi.mVoice.mWord[0]))
		{
			showMsg("この文字は変更できません");
			return false;
		}

		// An empty word is rejected only when adding, because on update it means delete.
		if (add && word.length() == 0)
		{
			showMsg("認識語彙が入力されていません");
			return false;
		}
		else if (word.indexOf(',') != -1)
		{
			showMsg("認識語彙にカンマが含まれています");
			return false;
		}

		String entry;

		if (((RadioButton)findViewById(R.id.radio2)).isChecked())
			entry = word + " 名前";
		else if (((RadioButton)findViewById(R.id.radio3)).isChecked())
			entry = word + " ゲーム";
		else
		{
			EditText editLatitude = (EditText)findViewById(R.id.editLatitude);
			// 999 lies outside both ranges, so text that fails to parse ends in the range error,
			// e.g. "abc" gives 999, which is above 90.
			float latitude = 999;
			try
			{
				latitude = Float.parseFloat(editLatitude.getText().toString());
			}
			catch (Exception e)
			{
				latitude = 999;
			}
			if (latitude < -90 || latitude > 90)
			{
				showMsg("緯度の値が間違っています");
				return false;
			}

			EditText editLongitude = (EditText)findViewById(R.id.editLongitude);
			float longitude = 999;
			try
			{
				longitude = Float.parseFloat(editLongitude.getText().toString());
			}
			catch (Exception e)
			{
				longitude = 999;
			}
			if (longitude < -180 || longitude > 180)
			{
				showMsg("経度の値が間違っています");
				return false;
			}

			// Coordinates are rounded to one decimal, e.g. 35.681 becomes "35.7".
			entry = word + " " + String.format(Locale.US, "%.1f", latitude) + "," + String.format(Locale.US, "%.1f", longitude);
			editLatitude.setText("");
			editLongitude.setText("");
		}

		// Removing then inserting at list_no keeps the edited entry at its old position.
		if (add) 
			adapter.add(entry); 
		else
		{
			// An empty word deletes the selected entry
			adapter.remove(adapter.getItem(list_no));
			if (word.length() > 0)
				adapter.insert(entry, list_no);
		}

		editWord.setText("");

		Button button1 = (Button)findViewById(R.id.buttonOK);
		// After any successful change OK is enabled and Update is disabled, so another update
		// needs a fresh tap.
		button1.setEnabled(true);

		Button button2 = (Button)findViewById(R.id.buttonUpdate);
		button2.setEnabled(false);

		return true;
	}

	private boolean SaveVoiceWord()
	{
		// Records are concatenated with only their trailing commas between them, e.g. "駅
		// 35.6,139.7" gives "駅,1,35.6,139.7," and "太郎 名前" gives "太郎,2,0.0,0.0,".
		String writeString = "";

		// Each entry is written as: word,command,latitude,longitude,
		for (int i = 0; i < adapter.getCount(); i++)
		{
			String item = adapter.getItem(i);
			int pos1 = item.lastIndexOf(' ');
			
			if (item.substring(pos1 + 1).equals("名前"))
				writeString = writeString + item.substring(0, pos1) + ",2,0.0,0.0,"; 
			else if (item.substring(pos1 + 1).equals("ゲーム"))
				writeString = writeString + item.substring(0, pos1) + ",3,0.0,0.0,";
			else
				writeString = writeString + item.substring(0, pos1) + ",1," + item.substring(pos1 + 1) + ","; 
		}

        try 
        {
            // The file named by RBHooi.mVoice.file_name is replaced; if opening or writing fails
            // a message is shown and false is returned.
            FileOutputStream fileOutputStream = openFileOutput( RBHooi.mVoice.file_name, RBHooi.file_mode);  
            fileOutputStream.write(writeString.getBytes());  
            fileOutputStream.close();                    
        } 
        catch (IOException e) 
        {
            showMsg("単語の保存に失敗しました");
            return false;
        } 
		return true;
	}
}
