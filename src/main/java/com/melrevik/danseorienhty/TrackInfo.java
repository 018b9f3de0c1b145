package com.melrevik.danseorienhty;

/**
 * What the metadata of a loaded track tells.
 */
final class TrackInfo {
	/**
	 * Any field may be null, but never all four: a track with no metadata gives no TrackInfo.
	 */
	final String artist;
	final String album;
	final String genre;
	final String comment;

	TrackInfo(String artist, String album, String genre, String comment) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
		this.comment = comment;
	}
}
