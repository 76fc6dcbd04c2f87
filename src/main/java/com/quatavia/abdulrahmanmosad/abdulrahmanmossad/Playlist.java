package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its tracks and where playback stands in them. PlaylistBuilder makes one;
 * PlaylistStore writes one to the app's file of a given name as a JSON object and reads it back.
 */
public class Playlist {
	final String id;
	final String title;
	final List<Track> tracks;
	final int[] trackOrder;
	final int currentTrack;
	final long currentPosition;
	final int playbackSettings;

	static final class Track {
		final String file;
		final String title;
		final String description;
		final String type;

		Track(final String file, final String title, final String description, final String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	private Playlist(final String id, final String title, final List<Track> tracks
			, final int[] trackOrder, final int currentTrack, final long currentPosition
			, final int playbackSettings) {
		this.id = id;
		this.title = title;
		this.tracks = tracks;
		this.trackOrder = trackOrder;
		this.currentTrack = currentTrack;
		this.currentPosition = currentPosition;
		this.playbackSettings = playbackSettings;
	}

	/**
	 * The playlist that the store has loaded.
	 */
	Playlist(final PlaylistStore store, final Context context) {
		this(store.playlist.id, store.playlist.title, store.playlist.tracks, store.playlist.trackOrder
				, store.playlist.currentTrack, store.playlist.currentPosition
				, store.playlist.playbackSettings);
	}

	/**
	 * Saves a playlist to, or loads one from, the app's file of a given name. Setting state to
	 * CANCELLED stops a load or a save between its steps.
	 */
	static final class PlaylistStore {
		enum StoreState { PENDING, RUNNING, CANCELLED, FAILED, DONE }

		volatile StoreState state = StoreState.PENDING;
		/** When the playlist was saved, in milliseconds. */
		long timestamp;
		private Playlist playlist;

		PlaylistStore() {
		}

		PlaylistStore(final Playlist playlist) {
			this.playlist = playlist;
		}

		boolean isCancelled() {
			return this.state == StoreState.CANCELLED;
		}

		/**
		 * @throws java.io.FileNotFoundException when there is no such file
		 * @throws IOException when it can't be read
		 */
		void load(final Context context, final String fileName) throws IOException {
			this.state = StoreState.RUNNING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = context.openFileInput(fileName);
			try {
				final byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					bytes.write(buffer, 0, count);
				}
			} finally {
				in.close();
			}
			if (isCancelled()) {
				return;
			}
			try {
				final JSONObject object = new JSONObject(bytes.toString("UTF-8"));
				final JSONArray tracks = object.getJSONArray("tracks");
				final List<Track> trackList = new ArrayList<Track>();
				for (int index = 0; index < tracks.length(); index++) {
					final JSONObject track = tracks.getJSONObject(index);
					trackList.add(new Track(track.getString("file"), track.getString("title")
							, track.getString("description"), track.getString("type")));
				}
				final JSONArray order = object.getJSONArray("trackOrder");
				final int[] trackOrder = new int[order.length()];
				for (int index = 0; index < trackOrder.length; index++) {
					trackOrder[index] = order.getInt(index);
				}
				this.timestamp = object.getLong("timestamp");
				this.playlist = new Playlist(object.getString("id"), object.getString("title")
						, trackList, trackOrder, object.getInt("currentTrack")
						, object.getLong("currentPosition"), object.getInt("playbackSettings"));
			} catch (final JSONException e) {
				this.state = StoreState.FAILED;
				throw new IOException(e);
			}
			if (this.state == StoreState.RUNNING) {
				this.state = StoreState.DONE;
			}
		}

		/**
		 * @throws InterruptedIOException when cancelled before the file is written
		 */
		void save(final Context context, final String fileName) throws IOException {
			this.state = StoreState.RUNNING;
			this.timestamp = System.currentTimeMillis();
			final String json;
			try {
				final JSONArray tracks = new JSONArray();
				for (final Track track : this.playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
							.put("description", track.description).put("type", track.type));
				}
				final JSONArray order = new JSONArray();
				for (final int index : this.playlist.trackOrder) {
					order.put(index);
				}
				json = new JSONObject().put("timestamp", this.timestamp)
						.put("id", this.playlist.id).put("title", this.playlist.title)
						.put("tracks", tracks).put("trackOrder", order)
						.put("currentTrack", this.playlist.currentTrack)
						.put("currentPosition", this.playlist.currentPosition)
						.put("playbackSettings", this.playlist.playbackSettings).toString();
			} catch (final JSONException e) {
				this.state = StoreState.FAILED;
				throw new IOException(e);
			}
			if (isCancelled()) {
				throw new InterruptedIOException("cancelled");
			}
			final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
			try {
				out.write(json.getBytes("UTF-8"));
			} finally {
				out.close();
			}
			if (this.state == StoreState.RUNNING) {
				this.state = StoreState.DONE;
			}
		}
	}

	/**
	 * Makes a playlist with the tracks added to it and the playback state set on it.
	 */
	static final class PlaylistBuilder {
		enum BuilderState { PENDING, RUNNING, CANCELLED, DONE }

		volatile BuilderState state = BuilderState.PENDING;
		int[] trackOrder;
		int currentTrack;
		long currentPosition;
		int playbackSettings;
		private final String id;
		private final String title;
		private final List<Track> tracks = new ArrayList<Track>();

		PlaylistBuilder(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per index of files, from the same index of each array.
		 */
		PlaylistBuilder addTracks(final String[] files, final String[] titles
				, final String[] descriptions, final String[] trackTypes) {
			if (this.state == BuilderState.PENDING) {
				this.state = BuilderState.RUNNING;
			}
			for (int index = 0; index < files.length && !isCancelled(); index++) {
				this.tracks.add(new Track(files[index], titles[index], descriptions[index]
						, trackTypes[index]));
			}
			return this;
		}

		/**
		 * Returns the playlist, or null when cancelled. A track order that does not fit the tracks
		 * is replaced by their order of addition.
		 */
		Playlist build() {
			if (isCancelled()) {
				return null;
			}
			int[] order = this.trackOrder;
			if (order == null || order.length != this.tracks.size()) {
				order = new int[this.tracks.size()];
				for (int index = 0; index < order.length; index++) {
					order[index] = index;
				}
			}
			this.state = BuilderState.DONE;
			return new Playlist(this.id, this.title, new ArrayList<Track>(this.tracks), order
					, this.currentTrack, this.currentPosition, this.playbackSettings);
		}

		void cancel() {
			this.state = BuilderState.CANCELLED;
		}

		boolean isCancelled() {
			return this.state == BuilderState.CANCELLED;
		}
	}
}
