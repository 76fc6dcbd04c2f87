/*
 * Loads, expands and saves the app's playlist in the background and reports each outcome as an
 * in-process local broadcast. onHandleIntent takes queued intents one at a time on the
 * IntentService worker thread. onStartCommand runs on the main thread first, so a cancel request
 * can flag and stop the running store or builder before its own turn comes. Each step's status is
 * kept both in a field and in private shared preferences, which lets other components query it
 * through the static getStatus helpers. A loaded or expanded playlist is published in the static
 * currentPlaylist, which expansion and saving read as their input.
 */
package com.quatavia.abdulrahmanmosad.abdulrahmanmossad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService {
	/**
	 * These are the intent actions the service handles. The broadcast actions below share their
	 * prefix, which getActionPrefix returns.
	 */
	private static final String ACTION_LOAD = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.action.CANCEL";

	private static final String ACTION_PLAYLIST_SAVED = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_LOADED = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_ERROR = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.broadcast.ERROR";

	/**
	 * The extra keys use a shorter prefix than the action names, so getActionPrefix does not cover
	 * them.
	 */
	private static final String EXTRA_FILENAME = "com.example.audioplayer.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.example.audioplayer.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.example.audioplayer.PlaylistManager.extra.STATUS";
	private static final String EXTRA_MAX_AGE_IN_MILLISECS = "com.example.audioplayer.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.example.audioplayer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.example.audioplayer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.example.audioplayer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME = "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager";

	/**
	 * This playlist is shared across the process by the static accessors and every service
	 * instance. It is set by setCurrentPlaylist and by a successful load or expansion, and it is
	 * read by expansion and saving.
	 */
	private static Playlist currentPlaylist;

	/**
	 * These fields are written on the worker thread and read by onStartCommand and onDestroy on
	 * the main thread, hence volatile. Each load or save replaces the store, and each expansion
	 * replaces the builder.
	 */
	private volatile Playlist.PlaylistStore playlistStore;
	private volatile Playlist.PlaylistBuilder playlistBuilder;
	/**
	 * This flag is set by a cancel request and never reset, so it affects every intent this
	 * service instance handles afterwards.
	 */
	private volatile boolean cancelled;

	private LocalBroadcastManager broadcastManager;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public PlaylistManager() {
		super("PlaylistManager");
	}

	/**
	 * Builds a load request. A max age of 0 makes loadPlaylist accept the stored playlist however
	 * old it is, whereas an intent without this extra defaults to one day.
	 */
	static Intent createLoadIntent(final Context context, final String fileName) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L); // disable max age
		return intent;
	}

	/**
	 * Turns the file's store into a Playlist only if the store was neither cancelled nor failed
	 * and is young enough. Otherwise it returns null, and status says why: STALE, NOT_FOUND or
	 * ERROR_LOADING. A store that was cancelled without failing sets no status here. AudioService
	 * is told about a fresh playlist before the caller broadcasts it.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeInMilliSeconds) {
		Playlist result = null;
		this.playlistStore = new Playlist.PlaylistStore();

		if (this.playlistStore != null) {
			try {
				long currentTimeInMilliSecs = System.currentTimeMillis();
				this.playlistStore.load(this, fileName);
				if (!this.playlistStore.isCancelled()
						&& this.playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
					final long age = currentTimeInMilliSecs - this.playlistStore.timestamp;
					// Age is measured from a time taken before loading started. Example with the
					// one-day default of 86,400,000 ms: a timestamp 2 hours old gives 7,200,000,
					// so the playlist is FRESH. A timestamp later than now gives a negative age
					// and counts as STALE.
					if (maxAgeInMilliSeconds <= 0 || (age >= 0 && age <= maxAgeInMilliSeconds)) {
						result = new Playlist(this.playlistStore, this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(result);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (this.playlistStore.state == Playlist.PlaylistStore.StoreState.FAILED) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Every status change is also written at once to preferences, so getStatus in other components
	 * sees it immediately.
	 */
	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		saveStatusPref("STATUS", newStatus);
	}

	private void broadcastSaved(final String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Stores the playlist under fileName and broadcasts PLAYLIST_SAVED on success. A null
	 * playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an error
	 * broadcast carrying the file name.
	 */
	private void savePlaylist(final Playlist playlistToSave, final String fileName) {
		if (playlistToSave != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.playlistStore = new Playlist.PlaylistStore(playlistToSave);

			if (this.playlistStore == null) {
				return;
			}
			try {
				this.playlistStore.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(fileName);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Error broadcasts carry the current status name, so callers set the status first to tell
	 * receivers which step failed. The file name and playlist id are added only when they are not
	 * null.
	 */
	private void broadcastError(final String fileName, final String playlistId) {
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, this.status.name());
		if (fileName != null) {
			intent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(intent);
	}

	/**
	 * commit writes synchronously on the calling thread, so the stored status is up to date once
	 * this returns.
	 */
	private void saveStatusPref(final String statusPrefKey, final PlaylistStatus statusPref) {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(statusPrefKey, statusPref.name());
				editor.commit();
			}
		}
	}

	public static String getActionPrefix() {
		return "com.example.audioplayer.Audioplayer_1606406447_8de9fec826.PlaylistManager.";
	}

	/**
	 * Reads the persisted status rather than a running service's field, so it works from any
	 * component, and it returns UNKNOWN when nothing is stored. The stored string is mapped back
	 * with valueOf, so it has to be a PlaylistStatus constant name.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;

		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			String statusPrefKey = "STATUS";
			if (settings.contains(statusPrefKey)) {
				result = PlaylistStatus.valueOf(settings
						.getString(statusPrefKey, PlaylistStatus.UNKNOWN.name()));
			}
		}

		return result;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.SAVING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return playlistStatus == PlaylistStatus.LOADING
			|| playlistStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Lets other components replace the shared playlist that the next expand or save will use.
	 */
	static void setCurrentPlaylist(final Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// On destroy, a pending or running store is flagged cancelled unless the status is SAVING,
		// in which case the store's state is left untouched. A pending or running builder is
		// stopped through its own cancel method.
		if (this.status != PlaylistStatus.SAVING
				&& this.playlistStore != null
				&& (this.playlistStore.state == Playlist.PlaylistStore.StoreState.PENDING
					|| this.playlistStore.state == Playlist.PlaylistStore.StoreState.RUNNING)) {
			// cleanly cancel work in progress
			this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
		}

		// cleanly cancel work in progress
		if (this.playlistBuilder != null
				&& (this.playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.PENDING
					|| this.playlistBuilder.state == Playlist.PlaylistBuilder.BuilderState.RUNNING)) {
			this.playlistBuilder.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This runs on the main thread before the intent is queued, so a cancel takes effect while
	 * another intent is still being handled on the worker thread.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				this.cancelled = true;

				// cleanly cancel work in progress
				if (this.playlistStore != null) {
					this.playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
				}

				// cleanly cancel work in progress
				if (this.playlistBuilder != null) {
					this.playlistBuilder.cancel();
				}

				// force stopping service
				stopSelf();
			}
		}

		// The cancel intent is still passed on and queued, and onHandleIntent then does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				final String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// Without the max age extra, a stored playlist older than one day is rejected as
				// stale.
				final long maxAgeInMilliSecs
						= intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS
						, DateUtils.DAY_IN_MILLIS);

				if (fileName == null || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					final Playlist playlist = loadPlaylist(fileName, maxAgeInMilliSecs);
					// The flag, the store and the builder are all checked. Any one of them being
					// cancelled reports CANCELLED_LOADING instead of the load result.
					if (this.cancelled
						|| (this.playlistStore != null && this.playlistStore.isCancelled())
						|| (this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist is replaced before the broadcast, so
								// receivers calling getCurrentPlaylist get the one just loaded.
								currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								this.broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion rebuilds the shared playlist from four string-array resources named in
				// the intent, keeping the playlist's id and title.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist inputPlaylist = currentPlaylist;
				Playlist outputPlaylist = null;
				if (inputPlaylist != null) {
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId
							= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId
							= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String fileName = intent.getStringExtra(EXTRA_FILENAME);
					// A missing file name passes this check. With the save flag set and no name, a
					// save is attempted and ends in ERROR_SAVING.
					final boolean saveAfterExpanding
							= !"".equals(fileName)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (this.cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else if (inputPlaylist != null) {
						final Resources resources = getResources();
						if (resources != null) {
							this.playlistBuilder = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
							if (this.playlistBuilder != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = this.playlistBuilder;
								// carry over the state of the current playlist
								builder.trackOrder = inputPlaylist.trackOrder;
								builder.currentTrack = inputPlaylist.currentTrack;
								builder.currentPosition = inputPlaylist.currentPosition;
								builder.playbackSettings = inputPlaylist.playbackSettings;
								outputPlaylist = builder
										.addTracks(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}

					// A builder that was cancelled reports CANCELLED_EXPANDING, and this check
					// comes first, so it wins even when a playlist was produced.
					if ((this.playlistBuilder != null && this.playlistBuilder.isCancelled())) {
						// cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					} else if (outputPlaylist != null) {
						// Status becomes EXPANDED before AudioService is told and the broadcast is
						// sent. An optional save afterwards moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist, as every other component
						// does.
						AudioService.onPlaylistExpanded(outputPlaylist);

						if (outputPlaylist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = outputPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, outputPlaylist.id);
							this.broadcastManager.sendBroadcast(broadcastIntent);
						}

						if (saveAfterExpanding) {
							savePlaylist(outputPlaylist, fileName);
						}
					} else if (!this.cancelled) {
						// This branch is reached only when nothing was built and the cancel flag
						// is not set. When the flag is set, no error is broadcast at this point.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.id);
					}
				} else {
					// There is no shared playlist to expand, so the error broadcast has neither a
					// file name nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared. savePlaylist sets SAVING again and
				// treats a null playlist or name as an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist
						, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
}
