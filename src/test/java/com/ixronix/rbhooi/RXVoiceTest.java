/*
 * Robolectric tests of how a recognised phrase turns the robot. say feeds candidates to RBHooi,
 * which matches them against the place words, shows the phrase and the angle, and sends turn
 * packets that the tests read back from the shadow socket. connected and centered drain the
 * start-up packets first. later advances the main looper to release the delayed follow-up turns.
 * The last test saves the word arrays and reloads them.
 */
package com.ixronix.rbhooi;

import static com.ixronix.rbhooi.Phone.*;
import static org.junit.Assert.*;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RXVoiceTest {
	private static final String ROBOT = "00:11:22:33:44:AA";

	private static RBHooi connected() throws Exception {
		RBHooi activity = connect("ロビ", ROBOT);
		sent();
		return activity;
	}

	/** Connected, with the compass reading the azimuth and the center pressed there. */
	private static RBHooi centered(float azimuth) throws Exception {
		pair("ロビ", ROBOT);
		write("device.txt", ROBOT);
		// startWithCompass adds an orientation sensor before the center button reads it.
		final RBHooi activity = startWithCompass().get();
		until(() -> activity.mEnable);
		sense(activity, azimuth);
		activity.findViewById(R.id.buttonCenter).performClick();
		sent();
		return activity;
	}

	@Test
	public void placeTurnsTheRobotByItsBearing() throws Exception {
		RBHooi activity = connected();
		say(activity, "ロンドンへ行こう");
		assertEquals("ロンドンへ行こう", text(activity, R.id.textResultValue));
		// From the default place at 35.7, 139.7, London's bearing is -23.8, and the packet carries
		// 13 FF.
		assertEquals("-23.8", text(activity, R.id.textAngleValue));
		assertEquals("FA AF 01 00 1E 02 01 13 FF F0", hex(sent()));
	}

	@Test
	public void firstCandidateHoldingAWordFromEntryOneOnWins() throws Exception {
		RBHooi activity = connected();
		// The first candidate holds only the entry-zero word, so the second candidate is used.
		say(activity, "現在地", "大阪から東京");
		assertEquals("大阪から東京", text(activity, R.id.textResultValue));
		assertEquals("0.0", text(activity, R.id.textAngleValue));
	}

	@Test
	public void bearingLessHeadingWrapsAndPast150SwingsThreeTimes() throws Exception {
		RBHooi activity = centered(45.0f);
		say(activity, "ニューヨーク");
		// The bearing less the 45 centre heading, wrapped, is 160.1; beyond 150 the first move
		// goes out as DC 05, which is 1500.
		assertEquals("160.1", text(activity, R.id.textAngleValue));
		assertEquals("FA AF 01 00 1E 02 01 DC 05 C5", hex(sent()));
		later(2);
		// Two seconds later the swing continues with 0 and then 1500 again.
		assertEquals("FA AF 01 00 1E 02 01 00 00 1C FA AF 01 00 1E 02 01 DC 05 C5", hex(sent()));
	}

	@Test
	public void forwardTurnsBySensorLessCenter() throws Exception {
		RBHooi activity = centered(10.0f);
		// 350 less the centre of 10 is 340, which wraps to -20 and is sent as 38 FF, i.e. -200.
		sense(activity, 350.0f);
		say(activity, "ロビ");
		assertEquals("-20.0", text(activity, R.id.textAngleValue));
		assertEquals("FA AF 01 00 1E 02 01 38 FF DB", hex(sent()));
	}

	@Test
	public void shakeTurnsNinetyAndBack() throws Exception {
		RBHooi activity = connected();
		say(activity, "ホイ");
		assertEquals("0.0", text(activity, R.id.textAngleValue));
		// The shake may go either way: 900 (84 03) or -900 (7C FC).
		assertTrue(hex(sent()).matches("FA AF 01 00 1E 02 01 (84 03 9B|7C FC 9C)"));
		later(2);
		assertEquals("FA AF 01 00 1E 02 01 00 00 1C", hex(sent()));
	}

	@Test
	public void noMatchIsUnknownAndSweeps() throws Exception {
		RBHooi activity = connected();
		say(activity, "こんにちは");
		assertEquals("知らない", text(activity, R.id.textResultValue));
		assertEquals("FA AF 01 00 1E 02 01 00 00 1C", hex(sent()));
		// Within three seconds the sweep goes to -900, then 900, then back to 0.
		later(3);
		assertEquals("FA AF 01 00 1E 02 01 7C FC 9C FA AF 01 00 1E 02 01 84 03 9B FA AF 01 00 1E 02 01 00 00 1C",
				hex(sent()));
	}

	@Test
	public void savedWordsReadBack() throws Exception {
		RBHooi activity = start();
		activity.mVoice.mLatitude[1] = -12.3f;
		activity.mVoice.mLongitude[1] = 45.6f;
		// German formatting uses a decimal comma, which would clash with the file's comma
		// separators; equal arrays after the reload show that the saved numbers survive this
		// locale.
		Locale.setDefault(Locale.GERMANY);
		try {
			activity.mVoice.SaveVoiceWord();
		} finally {
			Locale.setDefault(Locale.US);
		}
		// A new RXVoice reads the file that was just saved.
		RXVoice voice = new RXVoice(activity);
		assertArrayEquals(activity.mVoice.mWord, voice.mWord);
		assertArrayEquals(activity.mVoice.mCommand, voice.mCommand);
		assertArrayEquals(activity.mVoice.mLatitude, voice.mLatitude, 0.0f);
		assertArrayEquals(activity.mVoice.mLongitude, voice.mLongitude, 0.0f);
	}
}
