package com.melrevik.danseorienhty;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: the file's name from the files array, its title and description, and
 * the path it plays from.
 */
public class AudioItem implements Parcelable {
	/**
	 * Fields are final. A different path needs a new item, as the music screen makes for a cached
	 * file.
	 */
	final String name;
	final String title;
	final String description;
	final String path;

	AudioItem(String name, String title, String description, String path) {
		this.name = name;
		this.title = title;
		this.description = description;
		this.path = path;
	}

	private AudioItem(Parcel in) {
		// Reads name, title, description and path, the order writeToParcel writes them. Both sides
		// must change together.
		this(in.readString(), in.readString(), in.readString(), in.readString());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(title);
		out.writeString(description);
		out.writeString(path);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			return new AudioItem(in);
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
