/*
 * Drives the three playlist manager services, found by reflection from the suffixes in MANAGERS,
 * through loading, expanding, saving and cancelling. run() builds a service with the request
 * intent, can first send it CANCEL through onStartCommand, then calls its onHandleIntent on the
 * test thread and renders each broadcast that follows as "ACTION STATUS;". current() sets or reads
 * a manager's static current playlist, and flat() turns a playlist into one string so two
 * playlists can be compared with assertEquals. Files are written by name into the app's files
 * directory. Each test ends by checking the status that Audio177402_PlaylistManager reports for
 * the app.
 */
package com.melrevik.danseorienhty;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Extras share this prefix for all managers, while actions and broadcasts carry the manager's
	 * suffix.
	 */
	static final String X = "com.melrevik.danseorienhty.PlaylistManager.extra.";
	static final String[] MANAGERS = {"02", "11", "16"};
	final Application app = RuntimeEnvironment.getApplication();

	static Class<?> manager(String n) throws Exception {
		// Throws ClassNotFoundException for a suffix with no matching class.
		return Class.forName("com.melrevik.danseorienhty.Audio1774" + n + "_PlaylistManager");
	}

	// Runs a request on manager n as its worker does (after a CANCEL if asked); gives the broadcasts sent
	String run(String n, String action, Intent extras, boolean cancelFirst) throws Exception {
		String prefix = "com.melrevik.danseorienhty.Audio1774" + n + ".PlaylistManager.";
		Intent in = new Intent(prefix + "action." + action).putExtras(extras);
		Service s = Robolectric.buildService((Class<Service>) manager(n), in).create().get();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// Broadcasts recorded before this request are skipped, so only its own are rendered.
		int from = sent.size();
		// The CANCEL reaches the service before the request is handled, as if it had arrived while
		// the request was queued.
		if (cancelFirst) s.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 1);
		Method handle = manager(n).getDeclaredMethod("onHandleIntent", Intent.class);
		// Reflection reaches the handler whatever its declared access, and calling it directly
		// runs the work before invoke returns.
		handle.setAccessible(true);
		handle.invoke(s, in);
		String b = "";
		// Gives, for example, "PLAYLIST_SAVED null;" when a broadcast carries no STATUS extra.
		for (Intent i : sent.subList(from, sent.size())) b += i.getAction().replace(prefix + "broadcast.", "") + " " + i.getStringExtra(X + "STATUS") + ";";
		return b;
	}

	/**
	 * Sentinel compared by identity: passing it reads the current playlist without setting it; any
	 * other playlist, even an equal one, is set.
	 */
	static final Playlist KEEP = new Playlist("", "");

	static Playlist current(String n, Playlist set) throws Exception {
		// Static methods, so invoke has no receiver.
		if (set != KEEP) manager(n).getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, set);
		return (Playlist) manager(n).getDeclaredMethod("getCurrentPlaylist").invoke(null);
	}

	static final String[] PROPS = "description savedFilename comment author folder location format tag album artist genre".split(" ");

	static String props(Playlist p) throws Exception {
		String b = "";
		// Fields that are not set print as "null", so the result shows which properties survived.
		for (String f : PROPS) b += Playlist.class.getDeclaredField(f).get(p) + ",";
		return b;
	}

	static String flat(Playlist p) throws Exception {
		// Id, name and item fields are joined without separators; only props() adds commas.
		String b = p.id + p.name + props(p);
		for (AudioItem i : p.items) b += i.name + i.title + i.description + i.path;
		return b;
	}

	static Intent file(String name) {
		return new Intent().putExtra(X + "FILENAME", name);
	}

	void saveSome(String n, String name) throws Exception {
		current(n, new Playlist("id", "Sounds"));
		// Exactly one PLAYLIST_SAVED broadcast, with no status extra.
		assertEquals("PLAYLIST_SAVED null;", run(n, "SAVE", file(name), false));
	}

	@Test
	public void eachManagerExpandsAMissingPlaylistSavesItAndLoadsItBack() throws Exception {
		// Properties each manager keeps through expand and save: the first keeps the first four,
		// the second the next four, the third description plus album, artist and genre.
		String[] carried = {"description,savedFilename,comment,author,null,null,null,null,null,null,null,",
			"null,null,null,null,folder,location,format,tag,null,null,null,",
			"description,null,null,null,null,null,null,null,album,artist,genre,"};
		for (int m = 0; m < 3; m++) {
			String n = MANAGERS[m];
			// Before any save the file is missing, so the load reports NOT_FOUND.
			assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND;", run(n, "LOAD", file("sounds"), false));
			Playlist p = new Playlist("board", "Sounds");
			// Each field holds its own name, so carried[m] can show which survive.
			for (String f : PROPS) Playlist.class.getDeclaredField(f).set(p, f);
			current(n, p);
			// SAVE_AFTER_EXPANDING makes a single request send both the expanded and the saved
			// broadcast.
			assertEquals("PLAYLIST_EXPANDED null;PLAYLIST_SAVED null;", run(n, "EXPAND", file("sounds")
				.putExtra(X + "FILES_RES_ID", R.array.soundboard_files).putExtra(X + "TITLES_RES_ID", R.array.soundboard_titles)
				.putExtra(X + "DESCRIPTIONS_RES_ID", R.array.soundboard_descriptions).putExtra(X + "TRACK_TYPES_RES_ID", R.array.soundboard_track_types)
				.putExtra(X + "SAVE_AFTER_EXPANDING", true), false));
			String expanded = flat(current(n, KEEP));
			// The first item comes from the resource arrays, and its path is turned into an
			// android.resource raw URI.
			assertTrue(expanded.startsWith("boardSounds" + carried[m] + "tone_aTone AA low plain toneandroid.resource://com.melrevik.danseorienhty/raw/tone_a"));
			assertEquals("PLAYLIST_LOADED null;", run(n, "LOAD", file("sounds"), false));
			assertEquals(expanded, flat(current(n, KEEP)));
			// The file is deleted so the next manager again starts with NOT_FOUND.
			assertTrue(app.getFileStreamPath("sounds").delete());
		}
		assertEquals(PlaylistStatus.FRESH, Audio177402_PlaylistManager.getStatus(app));
		// remote and local tracks play from their names
		Playlist other = new Playlist.PlaylistExpander("i", "n").expand(new String[] {"t.wav", "/t.wav"},
			new String[] {"T", "U"}, new String[] {"D", "E"}, new String[] {"remote", "local"}).toPlaylist();
		// Both items keep their given name as their path, "t.wav" for the remote one and "/t.wav"
		// for the local one.
		assertTrue(flat(other).endsWith(",t.wavTDt.wav/t.wavUE/t.wav"));
	}

	@Test
	public void loadIsStaleOlderThanTheMaximumAgeOrInTheFutureUnlessTheAgeIsOff() throws Exception {
		long now = System.currentTimeMillis();
		for (String n : MANAGERS) {
			saveSome(n, "aged");
			var f = app.getFileStreamPath("aged");
			// 90,000,000 ms is 25 hours old, which the default age limit rejects.
			assertTrue(f.setLastModified(now - 90000000L));
			assertEquals("PLAYLIST_NOT_LOADED STALE;", run(n, "LOAD", file("aged"), false));
			// A limit of 100,000,000 ms, about 27.8 hours, accepts the same file.
			assertEquals("PLAYLIST_LOADED null;", run(n, "LOAD", file("aged").putExtra(X + "MAX_AGE_MILLISECS", 100000000L), false));
			// A zero limit turns the age check off.
			assertEquals("PLAYLIST_LOADED null;", run(n, "LOAD", file("aged").putExtra(X + "MAX_AGE_MILLISECS", 0L), false));
			// A timestamp one hour in the future is also refused as STALE under the default limit.
			assertTrue(f.setLastModified(now + 3600000L));
			assertEquals("PLAYLIST_NOT_LOADED STALE;", run(n, "LOAD", file("aged"), false));
		}
		assertEquals(PlaylistStatus.STALE, Audio177402_PlaylistManager.getStatus(app));
	}

	@Test
	public void noFileNameNoCurrentPlaylistOrNothingToSaveIsAnError() throws Exception {
		for (String n : MANAGERS) {
			// A request with no FILENAME extra fails as ERROR_LOADING.
			assertEquals("ERROR ERROR_LOADING;", run(n, "LOAD", new Intent(), false));
			// With no current playlist there is nothing to expand or save.
			current(n, null);
			assertEquals("ERROR ERROR_EXPANDING;", run(n, "EXPAND", file("x"), false));
			assertEquals("ERROR ERROR_SAVING;", run(n, "SAVE", file("x"), false));
		}
		assertEquals(PlaylistStatus.ERROR_SAVING, Audio177402_PlaylistManager.getStatus(app));
	}

	@Test
	public void cancelStopsALoad() throws Exception {
		for (String n : MANAGERS) {
			saveSome(n, "kept");
			// The CANCEL sent before handling turns a load of an existing file into
			// CANCELLED_LOADING.
			assertEquals("ERROR CANCELLED_LOADING;", run(n, "LOAD", file("kept"), true));
		}
		assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio177402_PlaylistManager.getStatus(app));
		// a cancel set from another thread
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		Thread t = new Thread(() -> loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED);
		t.start();
		// join() makes the other thread's write to state visible to this thread before load runs.
		t.join();
		loader.load(app, "kept");
		assertTrue(loader.isCancelled());
		// A cancelled loader gives no playlist, even though "kept" exists.
		assertNull(loader.getPlaylist(app));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("i", "n");
		expander.cancel();
		// An expander cancelled before it starts produces a null playlist.
		assertNull(expander.expand(new String[] {"a"}, new String[] {"A"}, new String[] {"D"}, new String[] {"raw"}).toPlaylist());
	}
}
