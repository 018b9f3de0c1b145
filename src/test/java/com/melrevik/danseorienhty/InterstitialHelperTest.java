/*
 * Tests the interstitial helpers with a bare Activity and Robolectric's dialog and media player
 * shadows. The ad appears as an AlertDialog, which end() closes or cancels. forward() hands the
 * next service start the app made to a SoundboardService, so the pause and resume requests sent
 * around an ad can be seen in its state. The helper's receiver is registered statically, so
 * tearDown unregisters it after every test.
 */
package com.melrevik.danseorienhty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperTest {
	final Application app = RuntimeEnvironment.getApplication();
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	/**
	 * Its path is registered with ShadowMediaPlayer in the soundboard test so the service can
	 * prepare and play it.
	 */
	final AudioItem tone = new AudioItem("a", "A", "", "/a.wav");
	int runs;

	@After
	public void tearDown() {
		InterstitialHelperBase.unregisterReceiver(app);
	}

	// Closes the ad on screen with its button, or cancels it with back.
	static void end(boolean close) {
		// The most recently shown dialog is taken as the ad; the positive button closes it and
		// cancel() acts like back.
		AlertDialog ad = (AlertDialog) ShadowDialog.getLatestDialog();
		if (close)
			ad.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		else
			ad.cancel();
		// Idling runs the dismiss listeners, which may run the action or post a resume.
		shadowOf(Looper.getMainLooper()).idle();
	}

	void forward(SoundboardService service) {
		// Pops the oldest start request; start id 1 is reused on every call.
		service.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void soundboardPausesWhileTheAdShowsAndResumesAfterTheAction() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(tone.path), new ShadowMediaPlayer.MediaInfo(9000, 0));
		SoundboardService service = Robolectric.buildService(SoundboardService.class).create().get();
		app.startService(new Intent("com.melrevik.danseorienhty.soundboard.action.PLAY", null, app, SoundboardService.class).putExtra(AudioService.EXTRA_CURRENT_ITEM, tone));
		forward(service);
		InterstitialHelperBase.registerReceiver(app);
		InterstitialHelperBase helper = AdManager.helper(activity);
		// True means the ad was shown; the action is held back until it ends.
		assertTrue(helper.tryShow(activity, () -> runs++));
		// Delivers what the helper sent when the ad appeared, which pauses playback.
		forward(service);
		assertEquals(AudioService.State.Paused, service.state);
		end(true);
		assertEquals(1, runs);
		forward(service);
		assertEquals(AudioService.State.Playing, service.state);
		// After the ad ends another one is loaded, ready for the next show.
		assertTrue(helper.isLoaded());
	}

	@Test
	public void eachDisplayStateRunsTheActionInItsTurnAndAFailedShowAtOnce() {
		String turns = "";
		for (int state = 0; state < 4; state++) {
			InterstitialHelper helper = new InterstitialHelper(state);
			for (boolean close : new boolean[] {true, false}) {
				runs = 0;
				helper.load();
				helper.tryShow(activity, () -> runs++);
				// Digit before dismissing: whether the action ran when the ad was shown; digit
				// after: whether it ran once the ad was gone.
				turns += runs;
				end(close);
				turns += runs + " ";
			}
		}
		// States 0 and 1 run the action when the ad is shown; state 2 runs it only after a close,
		// giving "01" then "00"; state 3 runs it after a close or a cancel.
		assertEquals("11 11 11 11 01 00 01 01 ", turns);
		// This helper never loaded an ad, so tryShow returns false and runs the action at once.
		assertFalse(new InterstitialHelper(AdDisplayState.RUN_ON_COMPLETE).tryShow(activity, () -> runs = 9));
		assertEquals(9, runs);
	}

	@Test
	public void receiverKeepsOnlyTheItemOfTheFirstPause() {
		InterstitialHelperBase.registerReceiver(app);
		// Only while this flag is set does the receiver take an item from a state broadcast.
		InterstitialHelperBase.awaitingItem = true;
		for (String state : new String[] {"Playing", "Paused", "Paused"})
			app.sendBroadcast(new Intent(AudioService.BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(AudioService.EXTRA_STATE, state).putExtra(AudioService.EXTRA_CURRENT_ITEM, new AudioItem("", state, "", "")));
		shadowOf(Looper.getMainLooper()).idle();
		// The Playing broadcast is ignored; the Paused item is kept and the flag is cleared.
		assertEquals("Paused", InterstitialHelperBase.currentItem.title);
		assertFalse(InterstitialHelperBase.awaitingItem);
	}
}
