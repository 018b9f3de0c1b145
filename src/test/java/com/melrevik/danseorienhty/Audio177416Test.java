/*
 * Drives the soundboard screen under Robolectric, with the media shadows given durations and an
 * artist for the raw tones. run plays the system's part, handing each started service intent to
 * one SoundboardService or to a new playlist manager and idling the main looper between them, and
 * returns the actions it saw. The tests check which playlist actions a first and a later start
 * send, the play, pause and stop states, the panel's fade and tint, the long-press info dialog,
 * and the interstitial shown before the music screen opens.
 */
package com.melrevik.danseorienhty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adnetwork.InterstitialAd;
import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio177416Test {
	final Application app = RuntimeEnvironment.getApplication();
	SoundboardService board;
	ActivityController<Audio177416> screen;
	Audio177416 a;
	ListView list;
	List<String> started;

	// The host's part: the tones play and tone_a has an artist
	@Before
	public void setUp() {
		// Each tone gets 9000 ms of media and no preparation delay, so the board can play it at
		// once.
		for (String tone : new String[] {"tone_a", "tone_b"})
			ShadowMediaPlayer.addMediaInfo(source(tone), new ShadowMediaPlayer.MediaInfo(9000, 0));
		// Only tone_a has an artist, which the info test reads back as Ann, while tone_b's field
		// stays empty.
		ShadowMediaMetadataRetriever.addMetadata(source("tone_a"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		board = Robolectric.buildService(SoundboardService.class).create().get();
		started = start(null);
	}

	@After
	public void tearDown() {
		screen.pause().stop().destroy();
	}

	DataSource source(String tone) {
		return DataSource.toDataSource(app, Uri.parse(TrackLoaderTest.RAW + tone));
	}

	List<String> start(ActivityController<Audio177416> from) {
		// recreate yields a new activity instance, so a and list are read again from it.
		screen = from == null ? Robolectric.buildActivity(Audio177416.class).setup() : from.recreate();
		a = screen.get();
		list = a.findViewById(R.id.sounds);
		return run();
	}

	// Runs the services the screen started, as the system would; returns their actions
	List<String> run() {
		List<String> actions = new ArrayList<>();
		// Each intent is taken once and the main looper idles after it, so services started from
		// earlier results are handled too before the loop ends with none left.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle()) {
			// Only the text after the last dot is kept, e.g. LOAD.
			actions.add(i.getAction().replaceAll(".*\\.", ""));
			// All soundboard intents go to the one board whose state the tests read; any other
			// intent is handled at once by a new playlist manager built with it.
			if (i.getComponent().getClassName().endsWith("SoundboardService"))
				board.onStartCommand(i, 0, 1);
			else
				Robolectric.buildService(Audio177402_PlaylistManager.class, i).create().get().onHandleIntent(i);
		}
		return actions;
	}

	/**
	 * Returns the board's state after the services the click started have run.
	 */
	String click(int id) {
		a.findViewById(id).performClick();
		run();
		return board.state.name();
	}

	@Test
	public void launcherListsTheSoundsOfTheExpandedThenSavedPlaylistAndPlaysPausesAndStopsThem() {
		// A first start sends LOAD and then EXPAND, and the list shows Tone B second.
		assertEquals(Arrays.asList("LOAD", "EXPAND"), started);
		assertEquals("Tone B", list.getItemAtPosition(1));
		// The music screen's playlist broadcasts leave this one alone
		app.sendBroadcast(new Intent(Audio177402_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED)
				.addCategory(Intent.CATEGORY_DEFAULT).putExtra(Audio177402_PlaylistManager.EXTRA_FILENAME, Audio177411.PLAYLIST_FILE));
		shadowOf(Looper.getMainLooper()).idle();
		// That broadcast starts no service on this screen.
		assertEquals(Arrays.asList(), run());
		screen.pause().stop().destroy();
		Audio177402_PlaylistManager.setCurrentPlaylist(null);
		// After the current playlist is cleared, a new start sends LOAD alone and the list still
		// holds three sounds.
		assertEquals(Arrays.asList("LOAD"), start(null));
		assertEquals(3, list.getCount());
		shadowOf(list).performItemClick(1);
		assertEquals(Arrays.asList("PLAY"), run());
		// board.state is read before click runs, so the string gives the state before and after
		// the pause: Playing, then Paused.
		assertEquals("Playing Paused", board.state + " " + click(R.id.pause));
		assertEquals("Stopped", click(R.id.stop));
		SlidingPanel panel = a.findViewById(R.id.panel);
		// A second of idle time lets the panel finish hiding after stop; tapping a sound shows it
		// again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, panel.getVisibility());
		shadowOf(list).performItemClick(0);
		run();
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	@Test
	public void panelFadesOverItsDurationStaysHiddenAcrossRecreateAndControlsTakeTheSelectorsTint() {
		SlidingPanel panel = a.findViewById(R.id.panel);
		panel.hide();
		// The fade lasts 400 ms, the panel's fade duration.
		assertEquals(400, panel.getAnimation().getDuration());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, panel.getVisibility());
		// Recreating the screen keeps the hidden panel hidden.
		start(screen);
		assertEquals(View.GONE, a.findViewById(R.id.panel).getVisibility());
		View stop = a.findViewById(R.id.stop);
		stop.setPressed(true);
		// Only stop is pressed, so pause's filter takes the selector's default color and stop's
		// its pressed color, both with SRC_IN.
		List<Object> filters = Arrays.asList(((TintableImageView) a.findViewById(R.id.pause)).getColorFilter(), ((TintableImageView) stop).getColorFilter());
		ColorStateList tint = app.getColorStateList(R.color.control_tint);
		assertEquals(Arrays.asList(new PorterDuffColorFilter(tint.getDefaultColor(), PorterDuff.Mode.SRC_IN),
				new PorterDuffColorFilter(tint.getColorForState(new int[] {android.R.attr.state_pressed}, 0), PorterDuff.Mode.SRC_IN)), filters);
	}

	// Asks for a sound's info (a missing one below 0) and waits until the wait dialog goes
	String info(int position) throws Exception {
		if (position < 0)
			a.showTrackInfo(new AudioItem("x", "X", "", TrackLoaderTest.RAW + "x"));
		else
			list.getOnItemLongClickListener().onItemLongClick(list, null, position, 0);
		// Dialog 3 must be up right after the request; settle then polls until it is dismissed.
		assertNotNull(shadowOf(a).getDialogById(3));
		TrackLoaderTest.settle(() -> shadowOf(a).getDialogById(3) == null);
		// The info view's name and artist fields give the result, e.g. "Sound: tone_a Artist:
		// Ann".
		return a.nameView.getText() + " " + a.artistView.getText();
	}

	@Test
	public void longPressShowsTheSoundsInfoBlanksWithoutAndAToastWhenItCannotBeLoaded() throws Exception {
		assertEquals("Sound: tone_a Artist: Ann", info(0));
		// tone_a holds no album: its field shows empty
		assertEquals("Album: ", a.albumView.getText().toString());
		// Dialog 2 is the one holding the info views.
		assertTrue(shadowOf(a).getDialogById(2).isShowing());
		assertEquals("Sound: tone_b Artist: ", info(1));
		info(-1);
		// When the load fails no info dialog follows, so dialog 3 stays the last one shown and a
		// toast says the info could not be had.
		assertEquals((Integer) 3, shadowOf(a).getLastShownDialogId());
		assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void musicScreenOpensAfterTheAdWhileTheSoundPausesAndAtOnceWithoutAnAd() throws Exception {
		shadowOf(list).performItemClick(0);
		run();
		// With a sound playing, the music button pauses it and shows the ad, and the music screen
		// waits for the ad to end.
		assertEquals("Paused", click(R.id.music));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
		// Ending the ad opens the music screen and sends PLAY_IF_PAUSED, which resumes the paused
		// sound.
		InterstitialHelperTest.end(true);
		assertEquals(Audio177411.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertEquals(Arrays.asList("PLAY_IF_PAUSED"), run());
		assertEquals("Playing", board.state.name());
		// A new ad on which load was never called cannot be shown, so the music screen opens at
		// once and the sound keeps playing.
		Field ad = InterstitialHelper.class.getDeclaredField("ad");
		ad.setAccessible(true);
		ad.set(AdManager.helper(a), new InterstitialAd());
		assertEquals("Playing", click(R.id.music));
		assertNotNull(shadowOf(a).getNextStartedActivity());
	}
}
