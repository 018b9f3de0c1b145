package com.melrevik.danseorienhty;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into the file TO_PATH, one request at a time, and tells how it went through
 * its broadcasts: DOWNLOADING once the reply is accepted, then DOWNLOADED, CANCELLED or ERROR.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.melrevik.danseorienhty.FileDownloader.action.CANCEL";
	static final String BROADCAST = "com.melrevik.danseorienhty.FileDownloader.broadcast.";
	static final String EXTRA = "com.melrevik.danseorienhty.extra.";

	// The URI whose download is to stop; read by the worker thread
	private volatile String cancelURI;

	public FileDownloader() {
		super("FileDownloader");
	}

	// A cancel cannot wait in the queue behind the download it stops, so it is taken here
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelURI = intent.getStringExtra(EXTRA + "FROM_URI");
		}
		// A cancel also goes on to the queue, so onHandleIntent sees it after the download it
		// stopped and clears cancelURI.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fromURI = intent.getStringExtra(EXTRA + "FROM_URI");
		// A cancel only clears cancelURI, and only when it names the same URI, so a newer cancel
		// set meanwhile is kept.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			// The download it stopped has ended by now, so a later download of the URI runs
			if (fromURI != null && fromURI.equals(cancelURI)) {
				cancelURI = null;
			}
			return;
		}
		String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
		boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
		File file = new File(toPath);

		// Without OVERWRITE a file already there is taken as the download
		if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
			sendBroadcast(reply("DOWNLOADED", fromURI, toPath).putExtra(EXTRA + "AUTOPLAY", autoplay));
			return;
		}

		HttpURLConnection connection = null;
		try {
			// new URL can throw MalformedURLException, which is an IOException, so a bad URI ends
			// in ERROR.
			connection = (HttpURLConnection) new URL(fromURI).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// getResponseCode sends the request; any reply but 200 is an ERROR with its code and
			// message.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				error(fromURI, toPath, "HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
				return;
			}
			// The type without its parameters, e.g. "text/html" of "text/html; charset=utf-8"
			String type = connection.getContentType();
			type = type != null ? type.split(";")[0].trim().toLowerCase() : "";
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// The check is an exact match against the lowercased type without parameters, so list
			// entries must be written the same way.
			if (unacceptable != null && unacceptable.contains(type)) {
				error(fromURI, toPath, "Unacceptable content type " + type);
				return;
			}

			// Sent only once the reply has passed both checks; an early failure sends ERROR
			// without DOWNLOADING.
			sendBroadcast(reply("DOWNLOADING", fromURI, toPath));
			boolean cancelled = false;
			// The streams are closed before the file is deleted or reported.
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					// Checked after each read and before writing, so the chunk read when a cancel
					// comes is never written; a cancel for another URI does not stop this one.
					cancelled = fromURI.equals(cancelURI);
					if (cancelled) {
						break;
					}
					out.write(buffer, 0, count);
				}
			}
			// A stopped download leaves no part file behind
			if (cancelled) {
				file.delete();
				sendBroadcast(reply("CANCELLED", fromURI, toPath));
			} else {
				// AUTOPLAY rides along only on DOWNLOADED.
				sendBroadcast(reply("DOWNLOADED", fromURI, toPath).putExtra(EXTRA + "AUTOPLAY", autoplay));
			}
		} catch (IOException e) {
			// Any IOException deletes the file at TO_PATH, even one that failed before the file
			// was opened.
			file.delete();
			error(fromURI, toPath, e.toString());
		} finally {
			if (connection != null) {
				// Runs on every path, the early ERROR returns included.
				connection.disconnect();
			}
		}
	}

	private void error(String fromURI, String toPath, String message) {
		sendBroadcast(reply("ERROR", fromURI, toPath).putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	/**
	 * The action is BROADCAST followed by the status, e.g. BROADCAST + "ERROR".
	 */
	private static Intent reply(String what, String fromURI, String toPath) {
		// CATEGORY_DEFAULT lets receivers whose filters name the default category match.
		return new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA + "FROM_URI", fromURI).putExtra(EXTRA + "TO_PATH", toPath);
	}
}
