package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a 
 * separate handler thread.
 */
public class Audio471547_PlaylistManager extends IntentService 
{
	private static final String AUDIO_PLAYLIST_MANAGER = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager";

	private static final String LOAD_PLAYLIST = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.action.LOAD";
	private static final String EXPAND_PLAYLIST = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.action.EXPAND";
	private static final String SAVE_PLAYLIST = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.action.SAVE";
	private static final String CANCEL_PLAYLIST_MANAGER = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.action.CANCEL";

	private static final String PLAYLIST_LOADED = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ERROR = "com.LanvoTor.LaguDJButuhKasihSayang.Audio471547.PlaylistManager.broadcast.ERROR";

	private static final String FILENAME_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISEC_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String STATUS_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS";
	private static final String PLAYLIST_ID_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.PLAYLIST_ID";
	private static final String FILES_RES_ID_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_PARAMETER = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String SAVE_AFTER_EXPANDING = "com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Key of the status in the shared preferences. */
	private static final String STATUS_PREF = "STATUS";

	private static final long DAY_IN_MILLISEC = 86400000L;

	/** Status (state) of the playlist. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by the cancel action, and never reset, so every later load or expand on this
     * instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static so the last loaded or expanded playlist outlives the service and can be read through
     * getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    
    
	public Audio471547_PlaylistManager() {
		super("Audio471547_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}
	
	@Override
	public void onDestroy() {	
		// unless the playlist is being saved, cancel a loader that is still at work
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if ( loader.isRunning()  ||  loader.isPending() )
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		
		// if the playlist is being expanded, cancel any pending expanding actions
		if (expander != null)
			if (expander.isRunning()  ||  expander.isPending())
				expander.cancel();

		super.onDestroy();
	}

    /**
     * Handles the cancel action right away, before the queued intents get processed.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// Cancel is handled here, on the calling thread, because queued intents wait until the
			// running one is done.
			if ( CANCEL_PLAYLIST_MANAGER.equals( action ) ) {	
				cancelled = true;
				
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				
				// if the playlist is being expanded, cancel any pending expanding actions
				if (expander != null)
					expander.cancel();
				
				stopSelf();
			} 
		}

		// The cancel intent is still queued, but onHandleIntent ignores its action.
		return super.onStartCommand(intent, flags, startId);
	}
	
    /**
     * Creates a new {@link Intent} that signals this {@link Audio471547_PlaylistManager} instance to load a playlist .
     */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent( LOAD_PLAYLIST, null, context, Audio471547_PlaylistManager.class );
		intent.putExtra( FILENAME_PARAMETER, filename );
		// A maximum age of 0 turns off the age check, so the file is accepted however old it is.
		intent.putExtra( MAX_AGE_MILLISEC_PARAMETER, 0L );

		return intent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if ( LOAD_PLAYLIST.equals( action ) ) {	
				setStatus( PlaylistStatus.LOADING );
				final String filename = intent.getStringExtra( FILENAME_PARAMETER );
				// Without the extra a playlist older than one day, 86400000 ms, counts as stale.
				final long maxAgeMillis = intent.getLongExtra( MAX_AGE_MILLISEC_PARAMETER, DAY_IN_MILLISEC );

				// load the playlist
				Playlist loadedPlaylist = null;
				// An empty or missing name fails at once, before a loader is created.
				if (filename == null  ||  "".equals( filename )) {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				} else
					loadedPlaylist = loadPlaylist( filename, maxAgeMillis );
				
				// if the user cancelled the loading task, nothing more should be done
				if (cancelled  || 
						(loader != null  &&  loader.isCancelled())  ||  (expander != null  &&  expander.isCancelled())) {
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				
				// broadcast the loaded playlist's Id if available or an error occurred otherwise
				if (loadedPlaylist == null) {
					Intent broadcast = new Intent();
					broadcast.setAction( PLAYLIST_NOT_LOADED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					broadcast.putExtra( STATUS_PARAMETER, status.name() );
					broadcast.putExtra( FILENAME_PARAMETER, filename );
					broadcastManager.sendBroadcast( broadcast );
				} else if (loadedPlaylist != null) {
					Intent broadcast = new Intent();
					broadcast.setAction( PLAYLIST_LOADED );
					broadcast.addCategory( Intent.CATEGORY_DEFAULT );
					
					// store the most recently loaded playlist
					currentPlaylist = loadedPlaylist;
					broadcast.putExtra( FILENAME_PARAMETER, filename );
					broadcast.putExtra( PLAYLIST_ID_PARAMETER, loadedPlaylist.id );
					broadcastManager.sendBroadcast( broadcast );
				}
			} else if ( EXPAND_PLAYLIST.equals( action ) ) {
				setStatus( PlaylistStatus.EXPANDING );
				// get the last playlist loaded and its parameters and expand it
				Playlist inputList = currentPlaylist;
				// without a loaded playlist there is nothing to expand
				if (inputList == null) {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				String inputListName = null;
				Playlist expandedList = null;
					
				// get all necessary typed arrays from the resources
				int filesResId = intent.getIntExtra( Audio471547_PlaylistManager.FILES_RES_ID_PARAMETER, 0 );
				int titlesResId = intent.getIntExtra( Audio471547_PlaylistManager.TITLES_RES_ID_PARAMETER, 0 );
				int descriptionsResId = intent.getIntExtra( Audio471547_PlaylistManager.DESCRIPTIONS_RES_ID_PARAMETER, 0 );
				int trackTypesResId = intent.getIntExtra( Audio471547_PlaylistManager.TRACK_TYPES_RES_ID_PARAMETER, 0 );					
				String[] filenames = null;
				String[] titles = null;
				String[] descriptions = null;
				String[] trackTypeNames = null;
				String filename = intent.getStringExtra( FILENAME_PARAMETER );
				// A save is asked for only when the flag is set and the name isn't empty; a null
				// name passes here and fails inside savePlaylist.
				boolean savePlaylist = !"".equals( filename )  &&  intent.getBooleanExtra( SAVE_AFTER_EXPANDING, false );
									
				// if the user cancelled the expanding operation, publish it and expand nothing
				if (cancelled) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, inputList.id );
					return;
				} 
				else if (inputList == null)
					expandedList = null;
				else if (inputList != null) {
					// get all available resources
					Resources resources = getResources();
					if (resources != null) {
						inputListName = inputList.name;
						
						// initialize the playlist expander
						expander = new Playlist.PlaylistExpander( inputList.id, inputListName );
						
						// if the object was successfully created, expand the input playlist
						if (expander != null) {
							filenames = resources.getStringArray( filesResId );
							titles = resources.getStringArray( titlesResId );
							descriptions = resources.getStringArray( descriptionsResId );
							trackTypeNames = resources.getStringArray( trackTypesResId );
							
							expander.grouping = inputList.grouping;
							expander.randomMode = inputList.randomMode;
							expander.sortOrder = inputList.sortOrder;
							expander.baseName = inputList.baseName;
							// Grouping, random mode, sort order and base name are copied first so
							// the expanded list keeps the input's settings.
							expandedList = expander.expand( 
									filenames, titles, descriptions, trackTypeNames ).build();
						}
					}
				}
				
				// if the expanding was cancelled meanwhile, publish it and finish here
				if (expander != null  &&  expander.isCancelled()) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, inputList.id );
					return;
				} else if (expandedList != null) {
					setStatus( PlaylistStatus.EXPANDED );
					
					// The service is told about the expanded list.
					AudioService.onPlaylistExpanded( expandedList );
					
					// update the currently loaded playlist
					if (expandedList != null) {
						Intent broadcast = new Intent();
						broadcast.setAction( PLAYLIST_EXPANDED );
						broadcast.addCategory( Intent.CATEGORY_DEFAULT );						
						// Replaced before the broadcast, so receivers reading getCurrentPlaylist
						// get the expanded list.
						currentPlaylist = expandedList;
						broadcast.putExtra( PLAYLIST_ID_PARAMETER, expandedList.id );
						broadcastManager.sendBroadcast( broadcast );
					}
					
					// save the expanded list if the corresponding flag was set
					if (savePlaylist)
						savePlaylist( expandedList, filename );
				} else {
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, inputList.id );
				}
			} else if ( SAVE_PLAYLIST.equals( action ) ) {
				setStatus( PlaylistStatus.SAVING );
				Playlist inputList = currentPlaylist;
				String filename = intent.getStringExtra( FILENAME_PARAMETER );

				// A null current playlist or name is handled in savePlaylist, which reports
				// ERROR_SAVING.
				savePlaylist( inputList, filename );
			}
		}
	}	

	/** 
	 * Loads the playlist from the given file, provided it's not older than the given maximum age 
	 * (a maximum age of zero or less accepts any age). Returns null if it's too old, cancelled or 
	 * couldn't be loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before loading, so the time spent reading the file isn't counted in the
				// age.
				long now = System.currentTimeMillis();
				loader.load( this, filename );
				if (!loader.isCancelled()  &&  !loader.isFailed()) {
					long lastAccessTime = loader.timestamp;
					long age = now - lastAccessTime;
					// A negative age, a timestamp in the future, counts as stale. Example: maximum
					// 86400000 and timestamp 90000000 ms ago gives STALE.
					if (maxAgeMillis <= 0L  ||  (age >= 0L  &&  age <= maxAgeMillis)) {
						playlist = loader.toPlaylist( this );
						
						setStatus( PlaylistStatus.FRESH );
						// Only a fresh playlist is handed to the service; a stale one is returned
						// as null.
						AudioService.onPlaylistLoaded( playlist );
					} else {
						setStatus( PlaylistStatus.STALE );
					}
				}
			} catch (FileNotFoundException fnfe) {
				// Listed before IOException, which it extends, so a missing file gets its own
				// status.
				setStatus( PlaylistStatus.NOT_FOUND );	
			} catch (IOException ioe) {								
				ioe.printStackTrace();
				
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}	
		
		return playlist;
	}

	/** Gets the status of the playlist, provided as a read-only property. */
	static PlaylistStatus readStatus(ContextWrapper wrapper) {	
		PlaylistStatus stat = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = wrapper.getSharedPreferences( AUDIO_PLAYLIST_MANAGER, Context.MODE_PRIVATE );
		
		if (prefs != null  &&  prefs.contains( STATUS_PREF ))
			stat = PlaylistStatus.valueOf( prefs.getString( STATUS_PREF, PlaylistStatus.UNKNOWN.name() ) );
		
		return stat;
	}
	
	/** 
	 * Sets the currently loaded {@link Playlist}.
	 */
	static void setCurrentPlaylist(Playlist currentPL) {		
		currentPlaylist = currentPL;
	}
	
	/**
	 * Returns the currently loaded {@link Playlist}.
	 */
	static Playlist getCurrentPlaylist() {		
		return currentPlaylist;
	}
	
	/** 
	 * Gets whether the playlist is currently being expanded (async).
	 */
	static boolean isExpanding(ContextWrapper wrapper) {		
		return readStatus( wrapper ) == PlaylistStatus.EXPANDING;
	}
	
	/** 
	 * Gets whether the playlist is being loaded or expanded (async).
	 */
	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {		
		PlaylistStatus stat = readStatus( wrapper );
		return stat == PlaylistStatus.LOADING  ||  stat == PlaylistStatus.EXPANDING;
	}
	
	/** Gets whether the playlist is being saved or expanded (async). */
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {		
		PlaylistStatus stat = readStatus( wrapper );
		return stat == PlaylistStatus.SAVING  ||  stat == PlaylistStatus.EXPANDING;
	}

	/** Gets the action "prefix" used by all intents using this playlist manager. */
	public static String getActionPrefix() {		
		// Adds a trailing dot so the prefix matches action names such as those starting with it
		// and "PlaylistManager.action.".
		return AUDIO_PLAYLIST_MANAGER + ".";
	}
	
	/**
	 * Saves the given {@link Playlist} to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist inputList, String filename) {		
		// Each failure is broadcast with ERROR_SAVING, so a caller always gets one answer.
		if (inputList == null  ||  filename == null  ||  "".equals( filename )) {
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
			return;
		}
		
		setStatus( PlaylistStatus.SAVING );

		// Replaces the field, so a later cancel or onDestroy acts on this save loader and not an
		// earlier load.
		loader = new Playlist.PlaylistLoader( inputList );
		if (loader == null)
			return;				
		try {
			// save the playlist in the specified file
			loader.save( this, filename );
			setStatus( PlaylistStatus.SAVED );
			
			Intent broadcast = new Intent();
			broadcast.setAction( PLAYLIST_SAVED );
			broadcast.addCategory( Intent.CATEGORY_DEFAULT );
			broadcast.putExtra( FILENAME_PARAMETER, filename );
			broadcastManager.sendBroadcast( broadcast );
		} catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
	}

	
	/**
	 * Updates the status of the playlist and stores it in the shared preferences, so it can be read 
	 * through {@link #readStatus(ContextWrapper)}.
	 */
	private void setStatus(PlaylistStatus newStatus) {		
		status = newStatus;

		SharedPreferences prefs = getSharedPreferences( AUDIO_PLAYLIST_MANAGER, Context.MODE_PRIVATE );
		if (prefs == null)
			return;
		
    	SharedPreferences.Editor editor = prefs.edit();
       	if (editor == null)
       		return;
       	
       	editor.putString( STATUS_PREF, newStatus.name() );
       	// commit writes synchronously, so readStatus in another component sees the new value right
       	// after this returns.
       	editor.commit();
	}
	
	/**
	 * Broadcasts an error with the current status, attaching the filename and playlist Id when 
	 * given.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction( ERROR );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );
		// The status must already be set, because the error broadcast carries whatever status
		// holds at this moment.
		broadcast.putExtra( STATUS_PARAMETER, status.name() );
		if (filename != null)
			broadcast.putExtra( FILENAME_PARAMETER, filename );
		if (playlistId != null)
			broadcast.putExtra( PLAYLIST_ID_PARAMETER, playlistId );
		broadcastManager.sendBroadcast( broadcast );
	}
}
