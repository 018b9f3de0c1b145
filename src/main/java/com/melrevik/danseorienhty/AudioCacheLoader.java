package com.melrevik.danseorienhty;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map kept under FILENAME in the app's private files and hands it on in LOADED;
 * a file that does not exist yet gives an empty map. A file that cannot be read gives ERROR.
 */
public class AudioCacheLoader extends IntentService {
	static final String BROADCAST = "com.melrevik.danseorienhty.AudioCacheLoader.broadcast.";
	static final String EXTRA = "com.melrevik.danseorienhty.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		AudioCacheMap map;
		try (FileInputStream in = openFileInput(filename)) {
			map = AudioCacheMap.readFrom(in);
		} catch (FileNotFoundException e) {
			map = new AudioCacheMap();
		} catch (IOException | ClassNotFoundException e) {
			sendBroadcast(new Intent(BROADCAST + "ERROR").addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA + "FILENAME", filename));
			return;
		}
		sendBroadcast(new Intent(BROADCAST + "LOADED").addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", filename).putExtra(EXTRA + "AUDIO_CACHE", map));
	}
}
