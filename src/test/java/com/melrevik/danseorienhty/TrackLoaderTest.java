/*
 * Tests how TrackLoader turns item paths into playable URIs, how it reads track metadata on a
 * worker thread, and how the launcher's error callback keeps messages. load() records the resolved
 * URI string on success, or the error code followed by "failed" from the third callback, and
 * settle() idles the main looper until something arrives. A proxy stands in for AudioCacheStore to
 * make remote names resolve to a temporary file.
 */
package com.melrevik.danseorienhty;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackLoaderTest {
	static final String RAW = "android.resource://com.melrevik.danseorienhty/raw/";
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared by every callback; load() clears it, while readInfo results pile up across names.
	 */
	final List<Object> got = new ArrayList<>();

	// Waits for the worker thread's result on the main looper
	static void settle(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms, about 5 seconds; it does not assert, so the caller's
		// assertEquals catches a missing result.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	List<Object> load(TrackLoader loader, String path) throws Exception {
		got.clear();
		loader.load(new AudioItem("n", "t", "d", path), new TrackLoader.Callback() {
			public void onLoaded(LoadedTrack track) { got.add(track.uri.toString()); }
			public void onError(String message, int code) { got.add(code); }
		}, () -> got.add("failed"));
		settle(() -> !got.isEmpty());
		// A copy, because the next load clears got.
		return new ArrayList<>(got);
	}

	@Test
	public void loadResolvesRawFilesAndCachedTracksAndReportsTheRest() throws Exception {
		TrackLoader loader = new TrackLoader(app);
		assertEquals(asList(RAW + "tone_a"), load(loader, RAW + "tone_a"));
		// A missing raw resource reports code -1 to onError, then runs the failure callback, in
		// that order.
		assertEquals(asList(-1, "failed"), load(loader, RAW + "tone_z"));
		File file = File.createTempFile("track", ".wav");
		String uri = Uri.fromFile(file).toString();
		assertEquals(asList(uri), load(loader, file.getPath()));
		AudioCacheStore cache = (AudioCacheStore) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {AudioCacheStore.class}, (p, m, a) -> m.getName().equals("isCached") ? true : file.getPath());
		loader = new TrackLoader(app, cache, "http://localhost/");
		// The remote name counts as cached, so it resolves to the cached file's URI.
		assertEquals(asList(uri), load(loader, "t.wav"));
		file.delete();
		// The store still says cached but the file is gone, giving code -3 and then "failed".
		assertEquals(asList(-3, "failed"), load(loader, "t.wav"));
	}

	@Test
	public void readInfoGivesTheMetadataNullWithoutAnyAndNoInfoWhenTheReaderFails() throws Exception {
		ShadowMediaMetadataRetriever.addMetadata(RAW + "a", MediaMetadataRetriever.METADATA_KEY_GENRE, "Tone");
		// Reading "c" throws, while "b" has no metadata at all.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(RAW + "c"), new IllegalArgumentException());
		for (String name : new String[] {"a", "b", "c"}) {
			int n = got.size();
			new TrackLoader(app).readInfo(new LoadedTrack(null, Uri.parse(RAW + name)),
					info -> got.add(info == null ? null : info.genre + info.artist), () -> got.add("noInfo"));
			// Waiting for each name keeps the results in the order a, b, c.
			settle(() -> got.size() > n);
		}
		assertEquals(asList("Tonenull", null, "noInfo"), got);
	}

	@Test
	public void launcherKeepsTheMessageOfErrorsMinusOneAndMinusThreeOnly() {
		// Built without setup, so no lifecycle method runs before the callbacks.
		Audio177416 launcher = Robolectric.buildActivity(Audio177416.class).get();
		for (int code : new int[] {-1, -2, -3}) {
			new AudioTrackCallback(launcher, null).onError("m" + code, code);
			// Codes -1 and -3 store their message; -2 leaves the earlier "m-1" in place.
			assertEquals("m" + (code == -2 ? -1 : code), launcher.errorText);
		}
	}
}
