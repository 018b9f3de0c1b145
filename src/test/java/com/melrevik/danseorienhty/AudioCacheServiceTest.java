/*
 * Tests AudioCacheService under Robolectric against a local HTTP server that serves the files in
 * stubs/music. The cache only asks for its worker services, so each test calls runNext to start
 * the next requested one by hand, then polls with await until a broadcast or status shows up.
 * Assertions check the cache's status for each URI, the files on disk, and the ordered short names
 * of the cache's broadcasts from sent(). The services, the server and the static helper context
 * are built fresh before each test and cleared after it.
 */
package com.melrevik.danseorienhty;

import static com.melrevik.danseorienhty.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import musicserver.MusicServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every cache broadcast action; sent() strips it, so assertions compare short names
	 * such as "LOADED".
	 */
	static final String SENT = "com.melrevik.danseorienhty.AudioCache.broadcast.";
	final Application app = RuntimeEnvironment.getApplication();
	HttpServer server;
	String base;
	AudioCacheService cache;
	FileDownloader downloader;
	/**
	 * Raised before each simulated start, so every onStartCommand gets its own id: 1, 2, 3, and so
	 * on.
	 */
	int startId;

	@Before
	public void setUp() throws Exception {
		// Gives InterstitialHelperBase its static context before any service is built; tearDown
		// sets it back to null so the next test starts clean.
		InterstitialHelperBase.appContext = app;
		server = MusicServer.start(0, new File("stubs/music"));
		// The URL is built from the port the server reports, so the tests never rely on a fixed
		// port.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		cache = Robolectric.buildService(AudioCacheService.class).create().get();
		// This single downloader instance is reused by runNext, so a later cancel command reaches
		// the same object that is running the download.
		downloader = Robolectric.buildService(FileDownloader.class).create().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		InterstitialHelperBase.appContext = null;
	}

	// Starts the next service the cache asked for, as the system would (one downloader for all)
	@SuppressWarnings("unchecked")
	String runNext() throws Exception {
		// Takes the oldest recorded start request; if none is left the intent is null and the next
		// line throws.
		Intent intent = shadowOf(app).getNextStartedService();
		Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		// Every service except the downloader is built fresh for each start, as a new system start
		// would do.
		Service service = type == FileDownloader.class ? downloader : Robolectric.buildService(type).create().get();
		service.onStartCommand(intent, 0, ++startId);
		// The simple name lets tests assert which worker was asked for, in order.
		return type.getSimpleName();
	}

	// The cache's broadcasts so far, status changes left out
	List<String> sent() {
		// Broadcast order is kept, so a list comparison also checks the order of events.
		return shadowOf(app).getBroadcastIntents().stream().map(Intent::getAction).filter(a -> a.startsWith(SENT))
				.map(a -> a.substring(SENT.length())).filter(a -> !a.equals("STATUS_CHANGE")).collect(Collectors.toList());
	}

	Intent last() {
		// Includes STATUS_CHANGE broadcasts, which sent() leaves out; throws if nothing was
		// broadcast yet.
		List<Intent> all = shadowOf(app).getBroadcastIntents();
		return all.get(all.size() - 1);
	}

	static void await(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times at 10 ms, about 10 seconds, and idles the main looper each round
		// so results posted by worker threads are delivered.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A condition still false after the last round fails the test here.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void downloadLandsInTheCacheThenIsReusedAndDeleted() throws Exception {
		String uri = base + "track1.wav";
		// The switch only requests a loader; LOADED arrives after runNext starts it.
		cache.switchCache("music.dat");
		runNext();
		await(() -> sent().contains("LOADED"));

		assertTrue(cache.download(uri, false, true));
		runNext();
		await(() -> cache.getStatus(uri) == DOWNLOADED);
		// The download was requested with its third argument true, and the final broadcast carries
		// AUTOPLAY as true.
		assertTrue(last().getBooleanExtra("com.melrevik.danseorienhty.extra.AUTOPLAY", false));
		File file = new File(cache.getPath(uri));
		assertEquals(new File(cache.getCacheDirPath()), file.getParentFile());
		// Same length as the stub file means the whole body was written into the cache directory.
		assertEquals(new File("stubs/music/track1.wav").length(), file.length());

		// A second request for a cached URI returns true, marks the item READY, broadcasts
		// ALREADY_IN_CACHE and starts no download.
		assertTrue(cache.download(uri, false, true));
		assertEquals(READY, cache.getStatus(uri));
		assertNull(shadowOf(app).getNextStartedService());

		assertTrue(cache.deleteCachedFile(uri));
		await(() -> sent().contains("DELETED"));
		assertFalse(file.exists());
		assertFalse(cache.isCached(uri));
		assertEquals(List.of("LOADED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED"), sent());
	}

	@Test
	public void htmlReplyIsRefusedAndNoNetworkStartsNothing() throws Exception {
		// Answers 200 with an HTML body, so only the content type can make the download fail.
		server.createContext("/page", x -> {
			byte[] page = "<html><body>Not found</body></html>".getBytes();
			x.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
			x.sendResponseHeaders(200, page.length);
			x.getResponseBody().write(page);
			x.close();
		});
		String uri = base + "page";
		// True here means only that a download was queued; the refusal comes later from the
		// downloader.
		assertTrue(cache.download(uri, false, false));
		runNext();
		await(() -> cache.getStatus(uri) == ERROR);
		assertEquals(List.of("ERROR"), sent());
		assertEquals(uri, last().getStringExtra("com.melrevik.danseorienhty.extra.FILE"));
		assertTrue(last().getStringExtra("com.melrevik.danseorienhty.extra.ERROR_MESSAGE").contains("text/html"));
		assertFalse(new File(cache.getPath(uri)).exists());

		// With no active network the request is turned down at once: false, and no service is
		// started.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(cache.download(base + "track2.wav", false, false));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void cancelStopsOnlyARunningDownload() throws Exception {
		CountDownLatch go = new CountDownLatch(1);
		// Sends 100 bytes, then blocks on the latch, so the download stays DOWNLOADING until
		// go.countDown.
		server.createContext("/slow.wav", x -> {
			x.getResponseHeaders().set("Content-Type", "audio/wav");
			x.sendResponseHeaders(200, 0);
			OutputStream out = x.getResponseBody();
			out.write(new byte[100]);
			out.flush();
			try {
				go.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
			out.write(new byte[100]);
			x.close();
		});
		String uri = base + "slow.wav";
		cache.download(uri, false, false);
		// Still QUEUED: the cancel is not passed on
		cache.cancelDownload(uri);
		// Only the download start is recorded; nothing follows it, which shows the early cancel
		// started no service.
		assertEquals("FileDownloader", runNext());
		assertNull(shadowOf(app).getNextStartedService());

		await(() -> cache.getStatus(uri) == DOWNLOADING);
		cache.cancelDownload(uri);
		// This cancel does start the downloader, and runNext delivers it to the same instance that
		// holds the running download.
		assertEquals("FileDownloader", runNext());
		// Releasing the server lets the blocked read return so the downloader can notice the
		// cancel and remove the partial file.
		go.countDown();
		await(() -> cache.getStatus(uri) == CANCELLED);
		assertFalse(new File(cache.getPath(uri)).exists());
	}

	@Test
	public void switchSavesTheOldCacheBeforeLoadingTheNewAndKeepsItsItems() throws Exception {
		String uri = base + "track2.wav";
		cache.switchCache("a.dat");
		runNext();
		await(() -> sent().contains("LOADED"));
		cache.download(uri, false, false);
		runNext();
		await(() -> cache.isCached(uri));

		cache.switchCache("b.dat");
		// Leaving a.dat starts the saver first.
		assertEquals("AudioCacheSaver", runNext());
		// No loader is queued yet; it is only asked for once the save has finished.
		assertNull(shadowOf(app).peekNextStartedService());
		await(() -> sent().contains("SAVED"));
		assertEquals("AudioCacheLoader", runNext());
		// The item from a.dat is absent once b.dat is loaded.
		await(() -> !cache.contains(uri));

		cache.switchCache("a.dat");
		assertEquals("AudioCacheSaver", runNext());
		await(() -> shadowOf(app).peekNextStartedService() != null);
		assertEquals("AudioCacheLoader", runNext());
		await(() -> cache.isCached(uri));
		// Reloading a.dat restores the item as DOWNLOADED, with its file still on disk.
		assertEquals(DOWNLOADED, cache.getStatus(uri));
		assertTrue(new File(cache.getPath(uri)).exists());
		assertEquals(List.of("LOADED", "DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED", "SAVED", "LOADED"), sent());

		// A delete that ends after the service is gone still deletes and tells of it
		assertTrue(cache.deleteCachedFile(uri));
		// Destroying the service right after the delete request; the DELETED broadcast must still
		// arrive.
		cache.onDestroy();
		await(() -> sent().contains("DELETED"));
	}
}
