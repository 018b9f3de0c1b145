package com.melrevik.danseorienhty;

import android.app.IntentService;
import android.content.Intent;

// SKELETON: to be completed (issue 5)
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
	}
}
