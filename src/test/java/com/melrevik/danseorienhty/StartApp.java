/*
 * Registers every bundled tone as a 300 ms playable resource, builds the launcher activity, then
 * empties the queue of started services. Only playlist manager requests are run, each through
 * onHandleIntent on an Audio177402_PlaylistManager whatever manager was named, and the main looper
 * is idled after each so follow-up starts join the queue. It then prints the adapter's rows and
 * renders the decor view into an ARGB_8888 bitmap saved as a PNG.
 */
package com.melrevik.danseorienhty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start in its host (not one of the tests): launches the launcher, runs the services it
 * starts as the system would, prints the rows it shows and writes the screen to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The host's part: the bundled tones are playable
		for (String tone : app.getResources().getStringArray(R.array.soundboard_files))
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app,
					Uri.parse("android.resource://com.melrevik.danseorienhty/raw/" + tone)), new ShadowMediaPlayer.MediaInfo(300, 0));
		Audio177416 screen = Robolectric.buildActivity(Audio177416.class).setup().get();
		// Each round pops one start request; requests for other services are dropped without being
		// run.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; shadowOf(Looper.getMainLooper()).idle())
			if (i.getComponent().getClassName().endsWith("PlaylistManager"))
				Robolectric.buildService(Audio177402_PlaylistManager.class, i).create().get().onHandleIntent(i);

		ListView list = screen.findViewById(R.id.sounds);
		for (int row = 0; row < list.getAdapter().getCount(); row++)
			System.out.println("row " + row + ": " + list.getAdapter().getItem(row));

		View root = screen.getWindow().getDecorView();
		// The size comes from the laid-out decor view; NATIVE graphics mode makes draw produce
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The target directory must already exist, or the stream throws FileNotFoundException.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen written to target/start.png");
	}
}
