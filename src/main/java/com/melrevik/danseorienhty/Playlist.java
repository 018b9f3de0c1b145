package com.melrevik.danseorienhty;

import android.content.Context;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

// SKELETON: to be completed (issue 3)
final class Playlist {
	final String id;
	final String name;
	String description, savedFilename, comment, author, folder, location, format, tag, album, artist, genre;
	final List<AudioItem> items = new ArrayList<>();

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	static final class PlaylistLoader {
		enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		long timestamp;

		PlaylistLoader() {
		}

		PlaylistLoader(Playlist playlist) {
		}

		void load(Context context, String filename) throws IOException {
		}

		void save(Context context, String filename) throws IOException {
		}

		Playlist getPlaylist(Context context) {
			return null;
		}

		boolean isPending() { return state == LoaderState.PENDING; }
		boolean isRunning() { return state == LoaderState.RUNNING; }
		boolean isCancelled() { return state == LoaderState.CANCELLED; }
		boolean isFailed() { return state == LoaderState.FAILED; }
	}

	static final class PlaylistExpander {
		final String id;
		final String name;
		String description, savedFilename, comment, author, folder, location, format, tag, album, artist, genre;

		PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			return this;
		}

		Playlist toPlaylist() {
			return null;
		}

		void cancel() {
		}

		boolean isCancelled() { return false; }
		boolean isPending() { return false; }
		boolean isRunning() { return false; }
	}
}
