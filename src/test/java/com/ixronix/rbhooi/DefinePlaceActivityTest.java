/*
 * Robolectric tests of the place-word editor. open starts RBHooi and reaches DefinePlaceActivity
 * through its menu item. The tests edit the list through the word, latitude and longitude fields
 * and the add and update buttons. back then hands the editor's result to RBHooi so its mVoice
 * arrays can be checked. OK writes place.txt, while a failed write, invalid input or cancel keeps
 * the editor open or leaves the file unwritten.
 */
package com.ixronix.rbhooi;

import static com.ixronix.rbhooi.Phone.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DefinePlaceActivityTest {
	private RBHooi main;
	private DefinePlaceActivity define;

	private void open() {
		main = start();
		// Builds the editor from the intent RBHooi actually started for the menu item, not from a
		// fresh intent.
		define = Phone.open(main, R.id.define, DefinePlaceActivity.class);
	}

	private ListView list() {
		return (ListView) define.findViewById(R.id.listView2);
	}

	private void type(int id, String text) {
		((EditText) define.findViewById(id)).setText(text);
	}

	private String field(int id) {
		return ((EditText) define.findViewById(id)).getText().toString();
	}

	private void press(int id) {
		define.findViewById(id).performClick();
		// Idles after the click so anything the handler posted to the main looper has run before
		// the test asserts.
		idle();
	}

	@Test
	public void wordsAreEditedAndOkSavesThemForTheApp() throws Exception {
		open();
		// There are 44 built-in entries, and each row reads word, then latitude,longitude.
		assertEquals(44, list().getCount());
		assertEquals("ロンドン 51.5,-0.1", list().getItemAtPosition(4));
		// Entries that are not places show a word where the coordinates would be.
		assertEquals("ロビ 名前", list().getItemAtPosition(42));
		shadowOf(list()).performItemClick(4);
		assertEquals("ロンドン", field(R.id.editWord));
		assertEquals("51.5", field(R.id.editLatitude));
		assertEquals("-0.1", field(R.id.editLongitude));
		type(R.id.editWord, "倫 敦");
		// A space inside the word is kept.
		press(R.id.buttonUpdate);
		assertEquals("倫 敦 51.5,-0.1", list().getItemAtPosition(4));
		shadowOf(list()).performItemClick(4);
		assertEquals("倫 敦", field(R.id.editWord));
		type(R.id.editWord, "駅");
		type(R.id.editLatitude, "35.68");
		type(R.id.editLongitude, "139.77");
		// Added entries go at the end, here at index 44.
		press(R.id.buttonAdd);
		type(R.id.editWord, "じゃん けん");
		((RadioButton) define.findViewById(R.id.radio3)).setChecked(true);
		press(R.id.buttonAdd);
		press(R.id.buttonOK);
		back(main, define);
		assertEquals("倫 敦", main.mVoice.mWord[4]);
		assertEquals(46, main.mVoice.mWord.length);
		assertEquals("駅", main.mVoice.mWord[44]);
		// Coordinates are kept to one decimal: 35.68 becomes 35.7 and 139.77 becomes 139.8.
		assertEquals(35.7f, main.mVoice.mLatitude[44], 0.0f);
		assertEquals(139.8f, main.mVoice.mLongitude[44], 0.0f);
		assertEquals("じゃん けん", main.mVoice.mWord[45]);
		assertEquals(3, main.mVoice.mCommand[45]);
		// Entry zero is written first in the saved file.
		assertTrue(read("place.txt").startsWith("現在地,1,35.7,139.7,"));
	}

	@Test
	public void okThatCannotWriteThePlaceFileSaysSoAndStays() {
		open();
		shadowOf(list()).performItemClick(4);
		press(R.id.buttonUpdate);
		// A directory named place.txt makes the file unwritable.
		new File(define.getFilesDir(), "place.txt").mkdirs();
		press(R.id.buttonOK);
		assertEquals("単語の保存に失敗しました", message());
		assertFalse(define.isFinishing());
	}

	@Test
	public void wrongInputIsRejectedWithAMessage() {
		open();
		press(R.id.buttonAdd);
		assertEquals("認識語彙が入力されていません", message());
		// Checks run in order: empty word, comma (the separator in place.txt), latitude,
		// longitude.
		type(R.id.editWord, "東,京");
		press(R.id.buttonAdd);
		assertEquals("認識語彙にカンマが含まれています", message());
		type(R.id.editWord, "駅");
		type(R.id.editLatitude, "abc");
		press(R.id.buttonAdd);
		assertEquals("緯度の値が間違っています", message());
		type(R.id.editLatitude, "35.6");
		// 181 is outside the longitude range.
		type(R.id.editLongitude, "181");
		press(R.id.buttonAdd);
		assertEquals("経度の値が間違っています", message());
		// Entry zero is the current place and cannot be renamed.
		shadowOf(list()).performItemClick(0);
		type(R.id.editWord, "ここ");
		press(R.id.buttonUpdate);
		assertEquals("この文字は変更できません", message());
		assertEquals(44, list().getCount());
		// After only rejected edits, OK is still disabled.
		assertFalse(define.findViewById(R.id.buttonOK).isEnabled());
	}

	@Test
	public void updateWithAnEmptyWordDeletes() {
		open();
		shadowOf(list()).performItemClick(42);
		type(R.id.editWord, "");
		press(R.id.buttonUpdate);
		// An empty word on update removes the entry, and the next entry moves up to 42.
		assertEquals(43, list().getCount());
		assertEquals("ホイ ゲーム", list().getItemAtPosition(42));
	}

	@Test
	public void backAndCancelAskAndLeaveThePlaceFileAsItWas() throws Exception {
		open();
		shadowOf(list()).performItemClick(4);
		type(R.id.editWord, "");
		press(R.id.buttonUpdate);
		// The back key asks the same question that Cancel asks.
		define.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("今回の変更が全てキャンセルされます。終了しますか?", message());
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(define.isFinishing());
		press(R.id.buttonCancel);
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(define.isFinishing());
		// Cancelling reports RESULT_CANCELED, and the earlier delete is never saved.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(define).getResultCode());
		try {
			read("place.txt");
			fail("place.txt written");
		} catch (FileNotFoundException e) {
			// not written
		}
	}
}
