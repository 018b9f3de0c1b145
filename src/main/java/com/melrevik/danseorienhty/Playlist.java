package com.melrevik.danseorienhty;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A named list of AudioItems with its properties. The loader keeps it in the app's private file
 * under a given name; the expander builds it from the string arrays of the resources.
 */
final class Playlist {
	final String id;
	final String name;
	/**
	 * Order matters: getProperties, setProperties, the 11 of load and the expander's array must
	 * all list these fields alike.
	 */
	String description, savedFilename, comment, author, folder, location, format, tag, album, artist, genre;
	final List<AudioItem> items = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Saves a playlist to, or loads one from, the app's private file. The managers cancel a load
	 * from another thread by setting state to CANCELLED; the load checks it between items.
	 */
	static final class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		// Moves the state only from an expected one, so a cancel set meanwhile is never overwritten.
		private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoaderState> STATE =
			AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoaderState.class, "state");

		/**
		 * volatile, so a cancel set by another thread is seen between items.
		 */
		volatile LoaderState state = LoaderState.PENDING;
		// The file's last modified time, read by the managers' freshness rule
		long timestamp;
		private Playlist playlist;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		// Throws FileNotFoundException when the file is missing; returns with no playlist when cancelled.
		void load(Context context, String filename) throws IOException {
			// A loader loads at most once; a second call, or one after a cancel, returns without
			// reading.
			if (!STATE.compareAndSet(this, LoaderState.PENDING, LoaderState.RUNNING)) return;
			File file = context.getFileStreamPath(filename);
			// openFileInput throws FileNotFoundException for a missing file, which leaves the
			// state FAILED.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				timestamp = file.lastModified();
				Playlist loaded = new Playlist(readString(in), readString(in));
				// 11 is the number of properties the file keeps after the id and the name.
				String[] p = new String[11];
				for (int i = 0; i < p.length; i++) p[i] = readString(in);
				loaded.setProperties(p);
				// The item count comes from the file; 0 or a negative count reads no items.
				for (int n = in.readInt(); n > 0; n--) {
					// A cancel leaves state CANCELLED and the earlier playlist in place; the
					// stream is still closed.
					if (isCancelled()) return;
					loaded.items.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
				}
				playlist = loaded;
				// When a cancel came after the last item, state stays CANCELLED, so getPlaylist
				// still gives null.
				STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.DONE);
			} catch (IOException ex) {
				// Fails if cancelled, so CANCELLED is kept and the exception still goes to the
				// caller.
				STATE.compareAndSet(this, LoaderState.RUNNING, LoaderState.FAILED);
				throw ex;
			}
		}

		// Writes the whole playlist; a save is not cancelled halfway.
		void save(Context context, String filename) throws IOException {
			// Plain sets, not compare-and-set: a save runs from any state and ends DONE or FAILED.
			state = LoaderState.RUNNING;
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				writeString(out, playlist.id);
				writeString(out, playlist.name);
				for (String s : playlist.getProperties()) writeString(out, s);
				// Fields are written in the order load reads them; any change here must be
				// mirrored there.
				out.writeInt(playlist.items.size());
				for (AudioItem item : playlist.items) {
					writeString(out, item.name);
					writeString(out, item.title);
					writeString(out, item.description);
					writeString(out, item.path);
				}
			} catch (IOException ex) {
				state = LoaderState.FAILED;
				throw ex;
			}
			// Read after the stream has closed, so it is the time of the finished write.
			timestamp = context.getFileStreamPath(filename).lastModified();
			state = LoaderState.DONE;
		}

		// The loaded (or saved) playlist; null until a load is done
		Playlist getPlaylist(Context context) {
			return state == LoaderState.DONE ? playlist : null;
		}

		boolean isPending() { return state == LoaderState.PENDING; }
		boolean isRunning() { return state == LoaderState.RUNNING; }
		boolean isCancelled() { return state == LoaderState.CANCELLED; }
		boolean isFailed() { return state == LoaderState.FAILED; }

		private static String readString(DataInputStream in) throws IOException {
			// A flag comes before each string, so null fields survive; writeUTF cannot take null
			// and throws UTFDataFormatException over 65535 encoded bytes.
			return in.readBoolean() ? in.readUTF() : null;
		}

		private static void writeString(DataOutputStream out, String s) throws IOException {
			out.writeBoolean(s != null);
			if (s != null) out.writeUTF(s);
		}
	}

	/**
	 * Builds a playlist's AudioItems from the arrays of file names, titles, descriptions and track
	 * types; it carries its properties into the playlist it makes.
	 */
	static final class PlaylistExpander {
		private static final String RAW_PREFIX = "android.resource://com.melrevik.danseorienhty/raw/";

		final String id;
		final String name;
		String description, savedFilename, comment, author, folder, location, format, tag, album, artist, genre;
		private final List<AudioItem> items = new ArrayList<>();
		private final AtomicReference<PlaylistLoader.LoaderState> state = new AtomicReference<>(PlaylistLoader.LoaderState.PENDING);

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		// A raw track plays from the app's raw resource; a remote or local one from its name.
		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// A given expander expands only once; a cancelled or repeated call returns it
			// unchanged.
			if (!state.compareAndSet(PlaylistLoader.LoaderState.PENDING, PlaylistLoader.LoaderState.RUNNING)) return this;
			// titles, descriptions and trackTypes must be at least as long as files; a cancel
			// stops between items.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				String path = "raw".equals(trackTypes[i]) ? RAW_PREFIX + files[i] : files[i];
				items.add(new AudioItem(files[i], titles[i], descriptions[i], path));
			}
			// A cancel during the loop stays in place, so toPlaylist gives null for the partial
			// items.
			state.compareAndSet(PlaylistLoader.LoaderState.RUNNING, PlaylistLoader.LoaderState.DONE);
			return this;
		}

		// The expanded playlist; null when cancelled or not expanded
		Playlist toPlaylist() {
			if (state.get() != PlaylistLoader.LoaderState.DONE) return null;
			Playlist playlist = new Playlist(id, name);
			// Same order as getProperties.
			playlist.setProperties(new String[] {description, savedFilename, comment, author, folder, location, format, tag, album, artist, genre});
			playlist.items.addAll(items);
			return playlist;
		}

		void cancel() {
			// A plain set cancels from any state, even DONE, after which toPlaylist gives null.
			state.set(PlaylistLoader.LoaderState.CANCELLED);
		}

		boolean isCancelled() { return state.get() == PlaylistLoader.LoaderState.CANCELLED; }
		boolean isPending() { return state.get() == PlaylistLoader.LoaderState.PENDING; }
		boolean isRunning() { return state.get() == PlaylistLoader.LoaderState.RUNNING; }
	}

	// The properties in the order the file keeps them
	private String[] getProperties() {
		return new String[] {description, savedFilename, comment, author, folder, location, format, tag, album, artist, genre};
	}

	private void setProperties(String[] p) {
		// p must hold at least 11 entries, in the order of getProperties.
		description = p[0]; savedFilename = p[1]; comment = p[2]; author = p[3]; folder = p[4]; location = p[5];
		format = p[6]; tag = p[7]; album = p[8]; artist = p[9]; genre = p[10];
	}
}
