/*
 * Drives SoundboardService directly with onStartCommand intents and records each state-changed
 * broadcast as "State Title" in states. Both test items are registered with ShadowMediaPlayer as
 * 9000 ms long so they can prepare and play. send() then advances the main looper by one second,
 * which also moves the player's position forward. expect() compares the recorded list and clears
 * it, so each check sees only the broadcasts since the last one.
 */
package com.melrevik.danseorienhty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;

import java.time.Duration;
import java.util.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	final Application app = RuntimeEnvironment.getApplication();
	final AudioItem tone = new AudioItem("tone_a", "A", "", "android.resource://com.melrevik.danseorienhty/raw/tone_a");
	final AudioItem file = new AudioItem("b.wav", "B", "", "/sdcard/b.wav");
	final List<String> states = new ArrayList<>();
	SoundboardService service;

	@Before
	public void setUp() {
		// The bundled tone is registered by its resource URI and the file by its plain path; each
		// must match how the player is given that item.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(tone.path)), new MediaInfo(9000, 0));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), new MediaInfo(9000, 0));
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Every state broadcast is expected to carry the current item, whose title is
				// recorded.
				AudioItem item = intent.getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE) + " " + item.title);
			}
		}, filter);
		service = Robolectric.buildService(SoundboardService.class).create().get();
	}

	void send(String action, AudioItem item) {
		service.onStartCommand(new Intent("com.melrevik.danseorienhty.soundboard.action." + action)
				.putExtra(AudioService.EXTRA_CURRENT_ITEM, item), 0, 1);
		// Runs posted work and one second of simulated time, so a playing item moves 1000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	void expect(String... expected) {
		assertEquals(Arrays.asList(expected), states);
		states.clear();
	}

	@Test
	public void soundPlaysPausesResumesRestartsSkipsAndStops() {
		Playlist playlist = new Playlist("p", "P");
		playlist.items.addAll(Arrays.asList(tone, file));
		// Tone then file in the playlist, so SKIP moves from A to B.
		Audio177402_PlaylistManager.setCurrentPlaylist(playlist);
		send("PLAY", tone);
		assertEquals("A (Playing)", shadowOf(service).getLastForegroundNotification().extras.getString(Notification.EXTRA_TEXT));
		send("PAUSE", null);
		send("PLAY", tone);
		expect("Preparing A", "Playing A", "Paused A", "Playing A");
		// Trace: 1 s playing gives 1000, the paused second adds nothing, and 1 s after resuming
		// gives 2000.
		assertEquals(2000, service.player.mediaPlayer.getCurrentPosition());
		send("PLAY", tone);
		// Playing the same item while it plays starts it over, 0 plus 1 s, and sends no state
		// broadcast.
		assertEquals(1000, service.player.mediaPlayer.getCurrentPosition());
		send("SKIP", null);
		send("STOP", null);
		expect("Preparing B", "Playing B", "Stopped B");
		// STOP also ends the foreground notification.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void ifActionsActOnlyInTheirStateAndFocusGatesPlaying() {
		// Neither conditional action does anything while nothing is playing.
		send("PAUSE_IF_PLAYING", null);
		send("PLAY_IF_PAUSED", tone);
		send("PLAY", tone);
		// Ignored, because B is not paused: A is playing.
		send("PLAY_IF_PAUSED", file);
		send("PAUSE_IF_PLAYING", null);
		// The second pause is ignored, because A is already paused.
		send("PAUSE_IF_PLAYING", null);
		send("PLAY_IF_PAUSED", tone);
		expect("Preparing A", "Playing A", "Paused A", "Playing A");
		ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
		// A permanent focus loss pauses A.
		audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
		// The next focus request is refused, so neither PLAY below starts anything or sends a
		// broadcast.
		audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		send("PLAY", tone);
		send("PLAY", file);
		expect("Paused A");
		assertTrue(shadowOf(service).isForegroundStopped());
	}
}
