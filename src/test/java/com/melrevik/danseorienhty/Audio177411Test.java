/*
 * Drives the music screen end to end under Robolectric against a local music server on a fixed
 * port, with the cache service bound and one downloader instance kept for the whole test. pump
 * plays the system's part: it starts the services the screen and the cache ask for, records each
 * item handed to the soundboard into played instead of playing it, and idles the main looper so
 * results posted by worker threads arrive. The tests tap rows or pick context menu items, then
 * wait on played, the cache's status, a toast or the info dialog.
 */
package com.melrevik.danseorienhty;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.BindException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import musicserver.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio177411Test {
	final Application app = RuntimeEnvironment.getApplication();
	final List<AudioItem> played = new ArrayList<>();
	HttpServer server;
	AudioCacheService cache;
	FileDownloader downloader;
	Audio177411 screen;
	ListView list;
	int startId;

	@Before
	public void setUp() throws Exception {
		// The screen's base URL names the stand-in's fixed port: wait while another run holds it
		for (int i = 0; server == null; i++) {
			// A BindException means the port is still held; the loop waits 300 ms and tries again,
			// and rethrows on the 102nd failure, after about 30 seconds of waiting.
			try {
				server = MusicServer.start(MusicServer.PORT, new File("stubs/music"));
			} catch (BindException e) {
				if (i > 100) throw e;
				Thread.sleep(300);
			}
		}
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
		// Binding to the cache returns this service's binder, so the screen and the test share one
		// cache.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), cache.onBind(null));
		screen = Robolectric.buildActivity(Audio177411.class).setup().get();
		list = screen.findViewById(R.id.music_list);
		// Setup ends only once the list shows its three tracks and the cache has broadcast that it
		// loaded.
		pump(() -> list.getCount() == 3 && shadowOf(app).getBroadcastIntents().stream()
				.anyMatch(i -> i.getAction().endsWith("AudioCache.broadcast.LOADED")));
	}

	@After
	public void tearDown() {
		server.stop(0);
		InterstitialHelperBase.appContext = null;
	}

	// Runs the services the screen and the cache start, as the system would, until done
	@SuppressWarnings("unchecked")
	void pump(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			// Each started service is taken once; when none waits, the short sleep lets download
			// and loader threads progress and idling the main looper delivers what they posted.
			Intent next = shadowOf(app).getNextStartedService();
			if (next == null) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
				continue;
			}
			Class<? extends Service> type = (Class<? extends Service>) Class.forName(next.getComponent().getClassName());
			// A soundboard start is recorded, not run, so played keeps the items in the order the
			// screen sent them; the downloader always gets the same instance, so a cancel it took
			// applies to its later downloads, and any other service gets a fresh one.
			if (type == SoundboardService.class) {
				played.add(next.getParcelableExtra("com.melrevik.danseorienhty.extra.CURRENT_ITEM"));
			} else if (type != AudioCacheService.class) { // bound above
				(type == FileDownloader.class ? downloader : Robolectric.buildService(type).create().get()).onStartCommand(next, 0, ++startId);
			}
		}
		// After 1000 rounds without the condition the test fails here instead of hanging.
		assertTrue(done.getAsBoolean());
	}

	void menu(int row, int item) {
		// The long press selects the row whose context menu item is then picked.
		list.getOnItemLongClickListener().onItemLongClick(list, null, row, 0);
		screen.onContextItemSelected(new RoboMenuItem(item));
	}

	@Test
	public void tapDownloadsAndPlaysThenPlaysFromTheCacheAndDeleteRemovesTheFile() throws Exception {
		// With nothing cached yet, the track downloads into the cache directory before the
		// soundboard gets the item with its local path.
		shadowOf(list).performItemClick(0);
		pump(() -> played.size() == 1);
		File file = new File(played.get(0).path);
		assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
		assertTrue(file.exists());
		assertEquals("First tone", played.get(0).title);

		// A second tap plays the same file, and the cache then reports its URL as READY.
		shadowOf(list).performItemClick(0);
		pump(() -> played.size() == 2);
		assertEquals(file.getPath(), played.get(1).path);
		assertEquals(CacheItem.Status.READY, cache.getStatus("http://127.0.0.1:8642/track1.wav"));

		menu(0, R.id.music_delete);
		pump(() -> "First tone deleted from the cache".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(file.exists());
	}

	@Test
	public void infoShowsACachedTracksFieldsOrTheToastAndAStoppedServerEndsInAnError() throws Exception {
		shadowOf(list).performItemClick(0);
		pump(() -> played.size() == 1);
		// The metadata is keyed by the cached file's URI, the source the info reader opens for row
		// 0.
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, Uri.fromFile(new File(played.get(0).path))), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone maker");
		menu(0, R.id.music_info);
		pump(() -> screen.trackInfoShown);
		Dialog info = ShadowDialog.getLatestDialog();
		assertEquals("First tone", ((TextView) info.findViewById(R.id.info_title)).getText().toString());
		assertEquals("Artist: Tone maker", ((TextView) info.findViewById(R.id.info_artist)).getText().toString());
		assertEquals("Half a second of A", ((TextView) info.findViewById(R.id.info_description)).getText().toString());

		// Asking for row 2's info fails, and the screen answers with a toast.
		menu(2, R.id.music_info);
		pump(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));

		// With the server stopped, tapping row 1, which this test has not downloaded, ends in an
		// error toast.
		server.stop(0);
		shadowOf(list).performItemClick(1);
		pump(() -> ShadowToast.getTextOfLatestToast().startsWith("Error: "));
	}
}
