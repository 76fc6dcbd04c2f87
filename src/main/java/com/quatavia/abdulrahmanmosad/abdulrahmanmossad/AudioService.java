package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

/**
 * The playback side's hooks for the playlist service. It only keeps the playlist that playback
 * uses: nothing in the app plays audio yet.
 */
public final class AudioService {
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(final Playlist loadedPlaylist) {
		playlist = loadedPlaylist;
	}

	static void onPlaylistExpanded(final Playlist expandedPlaylist) {
		playlist = expandedPlaylist;
	}
}
