package com.melrevik.danseorienhty;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes files off the main thread and gives the result to its callback on the main thread:
 * true when every file was deleted.
 */
final class DeleteTask {
	interface DeleteCallback {
		void onResult(boolean deleted);
	}

	private final DeleteCallback callback;
	private final Handler handler = new Handler(Looper.getMainLooper());

	DeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	void execute(final String... files) {
		new Thread(() -> {
			boolean deleted = true;
			for (String file : files) {
				// &= runs delete on every file even after one fails, so any failure makes the
				// result false and an empty list gives true.
				deleted &= new File(file).delete();
			}
			final boolean result = deleted;
			// The callback always runs on the main thread.
			handler.post(() -> callback.onResult(result));
		}).start();
	}
}
