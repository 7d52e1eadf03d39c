/*
 * An IntentService that loads, expands and saves a playlist, one queued intent at a time on its
 * worker thread. Each phase is recorded as a PlaylistStatus in a volatile field and in a private
 * SharedPreferences entry, so other components can poll it through the static readStatus helpers.
 * LOAD reads the file header and reads the full playlist only if the header timestamp is within
 * the allowed age. EXPAND builds a new playlist from the static current playlist plus four
 * string-array resources, then may save it. Results go out as local broadcasts, and CANCEL is
 * handled in onStartCommand, outside the queue.
 */
package com.brirolia.melivideoshot;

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

/**
 * Servizio che si occupa delle operazioni di lettura/scrittura e di espansione
 * della playlist. Lo stato dell'operazione in corso viene salvato nelle
 * SharedPreferences e comunicato tramite broadcast locali.<br>
 * Un'operazione di caricamento o di espansione può essere annullata mediante
 * l'intent con azione PlaylistManager.action.CANCEL, gestito direttamente in
 * onStartCommand senza attendere la coda del servizio.<br>
 * @see Playlist
 */
public class Audio226419_PlaylistManager extends IntentService {

	/**
	 * Assigned in onCreate, so no broadcast can be sent before the service is created.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * These fields are written on the worker thread in onHandleIntent and read or changed on the
	 * main thread in onStartCommand and onDestroy, hence volatile. The loader is replaced on every
	 * load and every save, so a cancel always targets the most recent one.
	 */
	private volatile Playlist.PlaylistStorage playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * broadcastError copies this field into the STATUS extra, and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand assigns it, always to true, and nothing here clears it. Once set, any
	 * later LOAD or EXPAND handled by the same instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives each service instance. Successful LOAD and EXPAND replace it, while
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Stabilisce un prefisso per differenziare le azioni svolte da questo
	 * servizio.
	 * @return Prefisso identificativo del PlaylistManager.
	 */
	public static String getPrefix() {
		return "com.brirolia.melivideoshot.Audio226419.PlaylistManager.";
	}


	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	public Audio226419_PlaylistManager() {
		super("Audio226419_PlaylistManager");
	}

	/**
	 * Prepara un intent per il caricamento di una playlist da file.
	 * @param context Contesto chiamante.
	 * @param filename Nome del file di playlist.
	 * @return L'intent configurato per richiedere il caricamento della
	 *         playlist, senza limite di età.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent load_intent = new Intent(
				"com.brirolia.melivideoshot.Audio226419.PlaylistManager.action.LOAD", null, context,
				Audio226419_PlaylistManager.class);
		load_intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 disables the age check in loadPlaylist. A LOAD intent without this extra
		// falls back to one day in onHandleIntent.
		load_intent.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return load_intent;

	}

	/**
	 * Carica la playlist specificata dal filename.
	 * @param filename Nome del file di playlist.
	 * @param maxAgeMillisecs Limite di età del file in millisecondi; se non
	 *            positivo non viene applicato alcun limite.
	 * @return playlist Instanza della classe Playlist, oppure null.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistStorage();
		if (playlistLoader != null) {
			PlaylistStatus newStatus = null;
			try {
				// The time is taken before the header is read, so the age is measured from the
				// start of the read.
				long now = System.currentTimeMillis();
				playlistLoader.readHeader(this, filename);
				// A read that fails without throwing sets ERROR_LOADING; a cancelled one leaves the
				// status as LOADING. Either way the method returns null.
				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
					// Example: a header written 30 minutes earlier gives diff = 1,800,000 ms,
					// which is within the one-day default of 86,400,000 ms, so the status becomes
					// FRESH. A timestamp in the future gives a negative diff, which is STALE
					// unless maxAgeMillisecs <= 0.
					long diff = now - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 || (diff >= 0 && diff <= maxAgeMillisecs)) {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// A stale file yields null, so onHandleIntent sends PLAYLIST_NOT_LOADED
						// with STALE in the STATUS extra.
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistLoader.isFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException extends IOException, so it must be caught first to be
				// reported as NOT_FOUND.
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Failure paths only record newStatus and share this single write.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}

	/**
	 * Legge lo status salvato nelle SharedPreferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				"com.brirolia.melivideoshot.Audio226419.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			String statusString = preferences.getString(
					"STATUS", PlaylistStatus.UNKNOWN.name());
			// valueOf throws for a name that is not an enum constant. setStatus stores only name()
			// values, so its own writes match.
			status = PlaylistStatus.valueOf(statusString);
		}
		return status;
	}

	/**
	 * These helpers read the persisted status, so they can be called from outside the service
	 * while it runs.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Interrompe un eventuale processo di lettura di file di playlist o
	 * un'espansione ancora in corso.
	 */
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a read or write during a load or an expansion
		// is marked cancelled.
		if (status != PlaylistStatus.SAVING
				&& playlistLoader != null
				&& (playlistLoader.isReading() || playlistLoader.isWriting())) {
			playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.brirolia.melivideoshot.Audio226419.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is persisted before the filename is validated, so pollers see the
				// request straight away.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
				long maxAgeMillisecs = intent.getLongExtra(
						"com.brirolia.melivideoshot.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A load counts as cancelled if the CANCEL flag is set, the loader was marked
					// cancelled, or an expander left over from an earlier EXPAND in this instance
					// was cancelled.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent response = new Intent();
								response.setAction("com.brirolia.melivideoshot.Audio226419.PlaylistManager.broadcast.PLAYLIST_LOADED");
								response.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before AudioService is notified and
								// before the broadcast is sent, so receivers can already fetch it
								// through getCurrentPlaylist.
								currentPlaylist = playlist;
								AudioService.onPlaylistLoaded(playlist);

								response.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
								response.putExtra(
										"com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
								broadcastManager.sendBroadcast(response);
							}
						} else {
							// The STATUS extra tells receivers why nothing was loaded: STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent response = new Intent();
							response.setAction("com.brirolia.melivideoshot.Audio226419.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							response.addCategory(Intent.CATEGORY_DEFAULT);
							response.putExtra(
									"com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", status.name());
							response.putExtra(
									"com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
							broadcastManager.sendBroadcast(response);
						}
					}
				}

			} else if ("com.brirolia.melivideoshot.Audio226419.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is copied to a local variable once, so the rest of the
				// expansion works on a single source.
				Playlist source = currentPlaylist;
				if (source != null) {
					String playlistId = source.id;
					Playlist playlist = null;
					// A missing resource extra leaves 0, and nothing here catches the exception
					// getStringArray throws for an id it cannot resolve.
					int filesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.brirolia.melivideoshot.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.brirolia.melivideoshot.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.brirolia.melivideoshot.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty-string test. With the save flag set,
					// autoSave is then true, and savePlaylist reports ERROR_SAVING.
					boolean autoSave = (!"".equals(filename)
							&& intent.getBooleanExtra(
									"com.brirolia.melivideoshot.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
					// This check runs before any resource is read, so a CANCEL that arrived
					// earlier skips the expansion entirely.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;

					} else if (source != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The expander keeps the source id and name and copies its
							// description, author, genre and image URL. The new tracks come from
							// four parallel string arrays.
							playlistExpander = new Playlist.PlaylistExpander(
									source.id,
									source.name);
							if (playlistExpander != null) {
								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray = resources.getStringArray(descriptionsResId);
								String[] trackTypesArray = resources.getStringArray(trackTypesResId);
								playlistExpander.description = source.description;
								playlistExpander.author = source.author;
								playlistExpander.genre = source.genre;
								playlistExpander.imageUrl = source.imageUrl;
								playlist = playlistExpander
										.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray)
										.build();
							}
						}
					}
					// Cancellation during build takes priority over a null result, so it is
					// reported as CANCELLED_EXPANDING rather than ERROR_EXPANDING.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);

					} else {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.brirolia.melivideoshot.Audio226419.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Unlike LOAD, AudioService is notified here before the static
							// playlist is replaced.
							currentPlaylist = playlist;
							broadcast.putExtra(
									"com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						if (autoSave) {
							// The save runs in the same EXPAND job, so the status moves on from
							// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
							savePlaylist(playlist, filename);
						}
					}
				} else {
					// EXPAND has nothing to work on without a loaded playlist, so the error
					// broadcast carries neither a filename nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if ("com.brirolia.melivideoshot.Audio226419.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// The current playlist is saved as it is at this moment, which may be null if
				// nothing was loaded or expanded.
				savePlaylist(
						currentPlaylist,
						intent.getStringExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME"));

			} else if ("com.brirolia.melivideoshot.Audio226419.PlaylistManager.action.CANCEL".equals(action)) {
				// Do nothing
			}
		}
	}

	/**
	 * Salva la playlist nel file indicato e ne comunica l'esito.
	 * @param playlist Playlist da salvare.
	 * @param filename Nome del file di destinazione.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else {
			setStatus(PlaylistStatus.SAVING);
			// Making the storage the current loader lets a CANCEL or onDestroy reach this write.
			playlistLoader = new Playlist.PlaylistStorage(playlist);
			if (playlistLoader != null) {
				try {
					// SAVED is set and broadcast only if writePlaylist returns without throwing.
					playlistLoader.writePlaylist(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent response = new Intent();
					response.setAction("com.brirolia.melivideoshot.Audio226419.PlaylistManager.broadcast.PLAYLIST_SAVED");
					response.addCategory(Intent.CATEGORY_DEFAULT);
					response.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(response);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread before the intent is queued, so the flag and
		// loader state reach the job already running in onHandleIntent.
		if (intent != null && "com.brirolia.melivideoshot.Audio226419.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistStorage.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			// stopSelf leads to onDestroy, which repeats the cancellation. The CANCEL intent is
			// still passed to super and queued, but onHandleIntent ignores it.
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
				"com.brirolia.melivideoshot.Audio226419.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so a readStatus called after setStatus returns sees
				// the new value.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent response = new Intent();
		response.setAction("com.brirolia.melivideoshot.Audio226419.PlaylistManager.broadcast.ERROR");
		response.addCategory(Intent.CATEGORY_DEFAULT);
		// The STATUS extra comes from the field, so every caller sets the status before calling
		// this method.
		response.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			response.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			response.putExtra("com.brirolia.melivideoshot.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(response);
	}
}
