package com.melrevik.danseorienhty;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the cache map given in AUDIO_CACHE under FILENAME in the app's private files, then says
 * SAVED, or ERROR when it cannot be written.
 */
public class AudioCacheSaver extends IntentService {
	static final String BROADCAST = "com.melrevik.danseorienhty.AudioCacheSaver.broadcast.";
	static final String EXTRA = "com.melrevik.danseorienhty.extra.";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		// The map arrives in its Parcelable form, without a listener.
		AudioCacheMap map = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
		String result = "SAVED";
		// MODE_PRIVATE replaces any earlier file, so the file holds only this map.
		try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
			map.writeTo(out);
		} catch (IOException e) {
			result = "ERROR";
		}
		// One answer per request, SAVED or ERROR, carrying the file name so the sender can match
		// it.
		sendBroadcast(new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FILENAME", filename));
	}
}
