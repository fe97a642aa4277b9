package com.LanvoTor.LaguDJButuhKasihSayang;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.LanvoTor.LaguDJButuhKasihSayang.AudioService.PlaybackState;
import com.LanvoTor.LaguDJButuhKasihSayang.CacheItem.CacheState;
import com.LanvoTor.LaguDJButuhKasihSayang.Playlist.AdvanceReason;
import com.LanvoTor.LaguDJButuhKasihSayang.Playlist.PlaylistBuildMode;
import com.LanvoTor.LaguDJButuhKasihSayang.Playlist.PlaylistMode;
import com.LanvoTor.LaguDJButuhKasihSayang.Playlist.RepeatMode;

import java.io.File;
import java.io.IOException;

public class Audio471549 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Text shown in the track-info dialog (id 2). showTrackInfo fills these fields,
     * onSaveInstanceState writes them out and onCreate reads them back, so an open dialog keeps
     * its content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the track-info dialog's ScrollView. It is read from the live view
     * only while the dialog is showing and is reapplied by a posted scrollTo when dialog 2 is
     * prepared.
     */
    int trackInfoScrollY;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. A non-null value is saved
     * as a Parcelable, and when it is restored onCreate loads the saved playlist with a maximum
     * age of 0.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running metadata task. It is cancelled when the progress dialog is cancelled or the activity
     * is destroyed, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last URL whose live-stream metadata was requested; isNewMetadataUrl compares against it to
     * decide whether a new fetch is needed. Declared volatile so a write on one thread is visible
     * to reads on another.
     */
    volatile String lastMetadataUrl;
    /**
     * True while dialog 2 should be visible. Its OK button and cancel listener clear it, so a
     * dismissed dialog is not reopened after recreation.
     */
    boolean showingTrackInfo;
    private CacheLoader cacheLoader;
    /**
     * Inflated content of dialog 2. onPrepareDialog fills its views and onSaveInstanceState reads
     * its scroll offset; it is null until dialog 2 is first created.
     */
    private View trackInfoView;

    private CacheSyncTask cacheSyncTask;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent activity can be
	 * reached under the "material" key.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Playlist playlist;
    private AudioService audioService;
	private AudioCacheService audioCacheService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * A set-sound request waiting on a permission step: the menu group (1 ringtone, 2
     * notification, 3 alarm) and the track index. Both are -1 when nothing is pending, and the
     * denial, cancel and completion paths reset them together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * When true and no auto-play index is set, setupPlaylistAdapter and onServiceConnected start
     * track 0 on the service and then clear the flag. onCreate resets it to false.
     */
    private boolean needsPlaylistRefresh;
	/**
	 * Last text written by setTrackTitle, kept even when the title view is missing. It is saved
	 * and restored, and compared against the no_track string to tell whether a real title is on
	 * screen.
	 */
	private String statusText;
	private static boolean autoAdvance = true;
	/**
	 * Set when the refresh animation is requested before the refresh menu item exists;
	 * onCreateOptionsMenu starts the animation once the item is found, and both start and stop
	 * clear it again.
	 */
	private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. It is true only for expandable playlists
     * and is saved with the instance state.
     */
    private boolean needRefreshAction;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
	 */
	private boolean retainedForConfigChange;
    /**
     * -1 until onCreate resolves the app name resource; the share paths use it to build the
     * fallback "listening to" text.
     */
    int appNameResId = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
    /**
     * Colour painted behind the controls bar when the toolbar swatch reports a non-white window
     * colour.
     */
    private int toolbarColor;
    /**
     * activeColor tints the play, pause, previous and next buttons, the title and the times, and
     * an enabled shuffle or repeat indicator; inactiveColor tints an indicator that is off.
     * applyThemeColors recomputes both from the theme or from the swatch.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
	private MenuItem refreshMenuItem;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBindRequested is true from the
     * bindService call until onStop unbinds. onStart checks both so it never issues a second bind
     * while one is in flight.
     */
    private boolean cacheServiceBound;
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True when the track arrays contain entries that need expanding; decides whether the playlist
     * goes through the playlist manager and the saved JSON file.
     */
    private boolean playlistExpandable;
    /**
     * Switches for the long-press entries and the toolbar share action; onCreateTrackContextMenu
     * and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    // true while the blinking current-time view is hidden
    private boolean timeHidden = false;
    /**
     * Bound to the looper of the thread that constructs the activity; the metadata paths post
     * dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation recorded in onCreate; stays -1 if no default display is returned.
     */
    private int displayRotation = -1;
	/**
	 * Track index from the AutoPlayTrack extra, -1 for none. It is played once, when both the
	 * playlist and the service are ready, and then reset to -1 so a later adapter setup or
	 * reconnect does not play it again.
	 */
	private int autoPlayTrackIndex = -1;

	/**
	 * Returns "audio_event", the lower-cased type name plus a suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	// fixed flags of the generated activity
	private static boolean isUiRefreshEnabled()
	{
		return true;
	}

	private static boolean isDebugEnabled()
	{
		return false;
	}

	private static boolean isNowPlayingUpdateEnabled()
	{
		return true;
	}

	private static boolean isPlayOnStartEnabled()
	{
		return false;
	}

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.Audio471549_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Delegates to the shared checker with the "material" key to decide whether the parent
     * activity can be reached.
     */
    @Override
	protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

    /**
     * Parent activity class names come from a string-array resource.
     */
    @Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(com.LanvoTor.LaguDJButuhKasihSayang.R.array.activity_000_classes); }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false;}

	@Override
	protected void setContentView()
	{
		setContentView(com.LanvoTor.LaguDJButuhKasihSayang.R.layout.audio_main);
	}

    /**
     * Inflates the controls, wires the click listeners, restores the dialog and refresh state,
     * then obtains the playlist in one of three ways: built synchronously from resource arrays,
     * loaded from the saved file through the playlist manager, or left to a manager operation that
     * is already running. The AudioService is not bound here; onStart does that.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(com.LanvoTor.LaguDJButuhKasihSayang.R.string.Audio471549_activity_title);

        // The controls layout is swapped into the stub at runtime; if inflation gives back no
        // view, the stub is hidden so it takes no space.
        ViewStub viewStub = (ViewStub) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.music_controls);
        if (viewStub != null)
        {
            viewStub.setLayoutResource(com.LanvoTor.LaguDJButuhKasihSayang.R.layout.music_controls);

            // With View.NO_ID the inflated root keeps the id from its own layout.
            viewStub.setInflatedId(View.NO_ID);

			View inflated = viewStub.inflate();
            if (inflated == null)
            {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseButtons toggles their
        // visibility later; the other buttons only need this activity as their click listener.
        if (playButton == null) playButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.play);
		if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.pause);
		if (pauseButton != null) pauseButton.setOnClickListener(this);
		ImageButton imageButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.prev);
		if (imageButton != null) imageButton.setOnClickListener(this);
		imageButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.next);
		if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_shuffle);
		if (imageButton != null) imageButton.setOnClickListener(this);
        imageButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_repeat);
		if (imageButton != null) imageButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.recycler);
        recyclerView.setHasFixedSize(true); // so adapter doesn't need to calculate sizes
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; the -1 sentinel means not yet looked up.
		if (appNameResId == -1)
		{
			appNameResId = AppTextHelper.getAppNameResId(this);
		}

		// Becomes true when the saved state had the info dialog open or a fetch pending; in that
		// case the saved playlist is requested with a maximum age of 0 instead of one day.
		boolean restoringTrackInfo = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			restoringTrackInfo = showingTrackInfo;
            // The last metadata URL comes back under the same key onSaveInstanceState used, so a
            // live stream that was already queried is not fetched again.
            lastMetadataUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
			{
                restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// setTrackTitle writes the restored text back into statusText and onto the title view,
			// if the view can be found yet.
			if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        // extract extras
        Intent intent = getIntent();
        if (intent != null)
        {
			autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // If the playlist manager is neither loading nor expanding, the playlist is set up now;
        // otherwise the result will arrive as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast
        // once onStart registers the receiver.
        needsPlaylistRefresh = false;
        if (!Audio471549_PlaylistManager.isLoadingOrExpanding(this))
        {
            // determine if the playlist has any web urls
            playlistExpandable = Playlist.isExpandable(this,
                    com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_types,
                    com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;

				// Example: a fresh start passes DAY_IN_MILLIS, 86,400,000 ms, as the allowed age
				// of the saved file; a recreation with the info dialog open or being fetched
				// passes 0.
				long maxAge = DateUtils.DAY_IN_MILLIS;
				if (showingTrackInfo || restoringTrackInfo) maxAge = 0L;

                // get saved playlist from file if recently saved
                loadPlaylistFromFile(maxAge);
            }
            else
            {
				// Plain playlist: built right away from the four resource arrays under a fixed
				// key, with the saved shuffle and repeat modes applied, and handed to the list
				// adapter below.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.key = "Audio471549/playlist_901011_417767_471549";
				expander = expander.withResources(this,
						com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_files,
						com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_titles,
						com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_descriptions,
						com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_types);
				expander.buildMode = PlaylistBuildMode.AUTOMATIC;
				expander.playlistMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
				// The class name serves as the playlist id, the same id expandPlaylist gives its
				// expander.
				expander.playlistId = getClass().getName();
                playlist = expander.build();

                setupPlaylistAdapter();
            }
        }
        else
        {
			// A manager operation is already running, for example across a rotation. On a fresh
			// launch expandability is worked out again so the refresh item is offered; restored
			// state already carries those flags.
			if (savedInstanceState == null)
			{
				// determine if the playlist has any web urls
				playlistExpandable = Playlist.isExpandable(this,
						com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_types,
						com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_files);
                needRefreshAction = playlistExpandable;
			}
			// Resumes the refresh animation for an expansion still in progress; the request is
			// held in startProgressWhenReady until the menu exists.
			if (Audio471549_PlaylistManager.isExpanding(this)) startRefreshAnimation();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.contentAdLayout));

		// Records the current screen rotation in displayRotation.
		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) displayRotation = display.getRotation();

        // Color.WHITE here means no explicit colour, so applyThemeColors takes the text colour
        // from the toolbar theme.
        applyThemeColors(Color.WHITE);
    }

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		AdManager.loadContentAd(this, (LinearLayout) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.contentAdLayout));
	}

	/**
	 * Sets activeColor and inactiveColor and tints the controls. Color.WHITE stands for "no colour
	 * given": the toolbar theme's primary text colour is used when the theme attribute resolves,
	 * otherwise activeColor keeps its previous value; any other colour is taken as the active
	 * colour directly.
	 */
	private void applyThemeColors(int color)
	{
		if (color == Color.WHITE)
		{
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.LanvoTor.LaguDJButuhKasihSayang.R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				activeColor = color;
			}
		}
		else
		{
			activeColor = color;
		}

		// The inactive colour starts equal to the active one and is replaced by the theme's
		// secondary text colour, derived from the active colour, when a toolbar theme exists.
		inactiveColor = activeColor;
		int toolbarTheme = ThemeUtils.getAttrResourceId(this, com.LanvoTor.LaguDJButuhKasihSayang.R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
		}

		// Play, pause, previous, next, the title and both time labels take the active colour.
		ImageView imageView = (ImageView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.play);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		imageView = (ImageView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.pause);
		if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.track_title);
        if (textView != null) textView.setTextColor(activeColor);
        textView = (TextView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.time_current);
        if (textView != null) textView.setTextColor(activeColor);

        imageView = (ImageView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.prev);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.next);
        if (imageView != null) imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_shuffle);
        // Shuffle and repeat start in the inactive colour; updateShuffleIndicator and
        // updateRepeatIndicator switch them to the active colour when their mode is on.
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        imageView = (ImageView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_repeat);
        if (imageView != null) imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.time_total);
		if (textView != null) textView.setTextColor(activeColor);
	}

	/**
	 * A white window colour leaves the controls background alone; any other colour is stored and
	 * painted behind the controls bar. The text colour is then passed on, so a white text colour
	 * falls back to the theme lookup in applyThemeColors.
	 */
	@Override
	protected void onToolbarSwatchReady(int windowColor, int textColor)
	{
		if (windowColor != Color.WHITE)
		{
			toolbarColor = windowColor;
            LinearLayout linearLayout = (LinearLayout) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.music_controls);
            if (linearLayout != null) linearLayout.setBackgroundColor(toolbarColor);
		}

		applyThemeColors(textColor);
	}

	/**
	 * Saves every key onCreate reads back, so a recreated activity can restore the track-info
	 * dialog, the refresh animation and the title text.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending track is written only while a fetch is under way; onCreate treats its
		// presence as a dialog being restored.
		if (pendingTrackInfoItem != null)
		{
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
        savedInstanceState.putString("LastBad7Html", lastMetadataUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is showing; otherwise the
		// key is not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 is the system write-settings screen opened by
     * requestWriteSettingsPermission. With the permission now granted, a stored request continues
     * with the storage-permission step; without it the pending request is dropped. The base class
     * receives every result, including this one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    startSetSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Stores the list scroll position and the playlist's playback state and current track each
     * time the activity leaves the foreground, and clears the config-change flag.
     */
    @Override
	protected void onPause()
	{
		super.onPause();

        savePlaybackPosition();

		retainedForConfigChange = false;
	}

    @Override
    protected void onResume()
    {
		super.onResume();
    }

	/**
	 * Returning from the stopped state with an expandable playlist: ads resume and the manager's
	 * stored status decides the next step, where EXPANDED starts another expansion and SAVED
	 * reloads the file if it is at most one day old. Other statuses leave the current list as it
	 * is.
	 */
	@Override
	protected void onRestart()
	{
        super.onRestart();

		if (playlistExpandable)
        {
            AdManager.resume();

            // loadStatus reports the outcome of the manager's last operation on this playlist.
            PlaylistStatus status = Audio471549_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // reload playlist
				loadPlaylistFromFile(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
		retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds to AudioService once per start, registers the three local receivers if they are not
     * registered yet, and refreshes the controls. onStop undoes each of these steps, so they pair
     * one to one across start and stop.
     */
    @Override
	protected void onStart()
	{
		super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

		// Both flags are checked so a bind still waiting for onServiceConnected is not repeated.
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;

			// The START action and a player type of 0 go with the bind; BIND_AUTO_CREATE creates
			// the service if it is not running.
			Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

        // Registered with LocalBroadcastManager, so only broadcasts sent inside this app process
        // reach it; the null check keeps a second registration from happening on the same start.
        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Receives the SetRingtoneService outcome for a sound set from the long-press menu.
        if (setRingtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Receives the playlist manager's replies to LOAD, SAVE and EXPAND requests for this
        // activity's playlist.
        if (playlistManagerReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // On a first start the service is not connected yet, so this shows the idle state;
        // onServiceConnected calls it again once the service is available.
        updatePlaybackUi();
	}

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache sync, unbinds the service and unregisters the receivers.
     */
    @Override
    protected void onStop()
    {
		super.onStop();

		// Skipping the save while the manager is busy keeps a second SAVE from queuing behind an
		// operation that will write the file anyway.
		if (playlistExpandable && !Audio471549_PlaylistManager.isSavingOrExpanding(this))
    	{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

        // onServiceDisconnected is not called for an ordinary unbind, so both binding flags are
        // reset here by hand; otherwise the next onStart would not bind again.
        if (serviceBindRequested)
        {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
		// The views are looked up again after a restart. With seekBar null, the progressUpdater
		// loop stops rescheduling itself at its next tick.
		trackTitleView = null;
        seekBar = null;
		stopRefreshAnimation();
	}

    /**
     * Cancels a running metadata task, stops the time blinker and drops the service reference
     * before the base teardown.
     */
    @Override
    protected void onDestroy()
    {
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
            trackInfoTask = null;
		}
        pendingTrackInfoItem = null;
        if (timeBlinker != null) timeBlinker.stop();

        audioService = null;

		super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Builds the long-press menu for one row. The menu item id carries the track index and the
     * group id carries the action, which onContextItemSelected decodes: 6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share. An invalid index gives an empty menu.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
    {
        if (playlist != null && playlist.isValidIndex(trackIndex))
        {
            AudioItem selectedItem = playlist.getItem(trackIndex);
            if (selectedItem != null)
            {
                // The header uses the track title; the track-info entry is offered only when the
                // playlist returns an item for the index.
                menu.setHeaderTitle(selectedItem.title);

                menu.add(6, trackIndex, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_track_info);
            }
            else
            {
				menu.setHeaderTitle(com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_title);
            }

            // A ringtone needs a phone-capable device; notification and alarm sounds do not.
            if (ringtoneMenuEnabled && hasPhoneService())
            {
                menu.add(1, trackIndex, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, trackIndex, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, trackIndex, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, trackIndex, 0, com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group id and the track from the item id set in
     * onCreateTrackContextMenu. Groups 1 to 3 check write-settings access first and then go
     * through the storage-permission step. An entry that is switched off breaks out of the switch
     * and still returns true at the end.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        // An item id of -1 is not a track entry, so the base class handles it.
        int trackIndex = menuItem.getItemId();
        if (trackIndex != -1)
        {
            switch (menuItem.getGroupId())
            {
                case 1: // ringtone
                    if (ringtoneMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSetSoundWithPermission(1, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 2: // notification sound
                    if (notificationMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSetSoundWithPermission(2, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 3: // alarm sound
                    if (alarmMenuEnabled)
                    {
                        if (canWriteSettings())
                        {
                            startSetSoundWithPermission(3, trackIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                        return true;
                    }
                    break;

                case 4: // share
                    if (shareMenuEnabled)
                    {
                        // error holds a string resource id for the toast, with 0 meaning no error;
                        // the intent is only sent when it was built.
                        int error = 0;
                        Intent intent = null;
                        if (playlist != null)
                        {
                            AudioItem selectedItem = playlist.getItem(trackIndex);
                            if (selectedItem != null)
                            {
                                // buildNowPlayingText returns the wrapped "listening to" text or
                                // an empty string.
                                String text = buildNowPlayingText(selectedItem);
                                // buildNowPlayingText gives no text for an item with neither
                                // title nor URL; the app name is shared then.
                                if (text.length() == 0)
                                {
                                    text = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            }
                            else
                            {
                                error = com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_could_not_get_selected_item;
                            }
                        }
                        else
                        {
                            error = com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_no_playlist;
                        }

                        if (error != 0)
                        {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null)
                        {
                            startActivity(intent);
                            return true;
                        }
                    }
					break;

				// Track info: onPrepareDialog for dialog 3 starts the fetch for
				// pendingTrackInfoItem, so the item has to be stored before the dialog is shown.
				case 6: // track info
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioItem.source.isLive();
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
						}
					}
					return true;

				// Download then play: a PLAY intent for this track is wrapped in a PendingIntent,
				// which the cache service fires when the download completes.
				case 11: // download and play
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							// create a pending intent that plays the item after it's downloaded
							int requestCode = RequestCodes.next();
							Playlist itemPlaylist = playlist;
                            String title = audioItem.title;
							// The PLAY intent carries the track index, the playlist id, the
							// manager's action prefix, the title when it is non-empty, and a
							// PendingIntent that starts the manager's LOAD on the saved playlist
							// file.
							Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.audio.action.PLAY", null, this, AudioService.class);
							intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
							if (itemPlaylist != null)
								intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_ID", itemPlaylist.id);
                            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_MANAGER_PREFIX", Audio471549_PlaylistManager.getActionPrefix());
							if (title != null && !title.isEmpty())
                                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TITLE", title);
                            Intent loadIntent = Audio471549_PlaylistManager.createLoadIntent(this, "Audio471549_playlist.json");
                            intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

							// Each PendingIntent gets its own request code from
							// RequestCodes.next(); extras are not part of a PendingIntent's
							// identity, so equal codes with matching intents would return an
							// existing one.
							PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
							if (pendingIntent != null)
							{
								// The bound cache service is called directly when present;
								// otherwise a DOWNLOAD intent carrying the same URI, autoplay flag
								// and PendingIntent starts it.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									Intent downloadIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(downloadIntent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this, com.LanvoTor.LaguDJButuhKasihSayang.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					return true;

				// Download only: same checks as above, but without autoplay and without a
				// PendingIntent.
				case 12: // download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.downloadWithoutAutoplay(audioItem.uri);
							}
							else
							{
								Intent downloadIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					return true;

				// Cancelling needs a bound cache service; without one the entry does nothing but
				// is still reported handled.
				case 13: // cancel download
					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
					return true;

				// Groups 14 and 15 both start the track through playTrack, the same path a row tap
				// takes.
				case 14:
				case 15: // play
					playTrack(trackIndex);

					getEventName();
					getActivityTitleForAnalytics();
					return true;

				// Pause applies only when the service is on this playlist and the chosen row is
				// its current track; the start position and auto-start flag are reset first.
				case 16: // pause
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					return true;

				case 17: // stop
					// Stop follows the same rule as pause, sending the service's stop action
					// instead.
					if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
					{
						audioService.startPosition = 0;
						audioService.setAutoStart(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					return true;

				// Rewind: for the service's current track the service seeks to 0 and the cached
				// progress is reset; for any other track only the cached progress is reset, which
				// needs the cache service. The list is redrawn when either branch ran.
				case 18: // rewind to beginning
					if (audioService != null && playlist != null)
					{
						boolean changed = false;
						if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
						{
							audioService.startPosition = 0;
							audioService.setAutoStart(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							}
							changed = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
							changed = true;
						}

						if (changed)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					return true;

				// Deletes the cached file through the bound cache service, or through a DELETE
				// intent that starts it.
				case 19: // delete download
					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCachedFile(audioItem.uri);
							}
							else
							{
								Intent delIntent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								delIntent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.FROM_URI", audioItem.uri);
								startService(delIntent);
							}
						}
					}
					return true;

				default:
					return super.onContextItemSelected(menuItem);
			}
        }
        else
        {
            return super.onContextItemSelected(menuItem);
        }

        return true;
	}

    /**
     * The share item is forced into the toolbar with its icon when enabled and removed otherwise.
     * The refresh item is kept only for expandable playlists; its reference is stored so the
     * refresh animation can expand or collapse it, and a start request waiting in
     * startProgressWhenReady is applied now.
     */
    @Override
   	public boolean onCreateOptionsMenu(Menu menu)
   	{
   		MenuInflater inflater = getMenuInflater();
		inflater.inflate(com.LanvoTor.LaguDJButuhKasihSayang.R.menu.audio_list_options_menu, menu);

        if (shareActionEnabled)
        {
            MenuItem shareItem = menu.findItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.refresh);
			if (startProgressWhenReady) startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(com.LanvoTor.LaguDJButuhKasihSayang.R.id.refresh);
		}

		// Passes the inflater and menu on to the base class's three-argument variant with false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * handled false hands the item on to the base class. The shuffle entries apply their mode and
	 * still fall through to the base class; the repeat entries do so only when there is no
	 * playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// This entry answers with the no-current-track toast.
			case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;

			// Menu choices pass a null message, so no toast is shown; the indicator buttons pass
			// one.
			case R.id.shuffle_mode_on:
				setShuffleMode(PlaylistMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.shuffle_mode_off:
				setShuffleMode(PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                }
                else
                {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(RepeatMode.OFF, null);
                }
                else
                {
                    handled = false;
                }
                break;

			// Stop goes to the service when it is connected and is silently skipped otherwise.
			case R.id.stop:
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
                break;

            // Share text prefers the service's current track: the "listening to" text for its
            // title unless the title is empty or the no_track placeholder, then a space and the
            // URL for web tracks. Example: title "Song" with web URL u gives the listening_to text
            // for "Song", a space, then u.
            case R.id.share:
            {
				String text = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getCurrentTitle();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
					{
						text = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.listening_to, trackTitle);
					}

					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isWebUrl())
					{
						if (text.length() > 0) text += " ";
						text += currentItem.uri;
					}
				}
				else if (playlist != null && (playlist.getCurrentIndex() != -1))
				{
					// Without a track in the service, the playlist's current item is described
					// instead; buildNowPlayingText already wraps the text.
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				// If every source gave nothing, the app name is shared in the "listening to" text.
				if (text.length() == 0)
				{
					text = getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.listening_to, AppTextHelper.getAppName(this, appNameResId));
				}

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                break;
            }

            case R.id.refresh:
            {
                // remember the list position before refreshing
                savePlaybackPosition();

                // Expansion runs in the playlist manager service; the list is replaced when
                // PLAYLIST_EXPANDED arrives, which also stops the refresh animation started inside
                // expandPlaylist.
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            default:
                handled = false;
                break;
        }

		if (!handled)
		{
			return super.onOptionsItemSelected(item);
		}

		return true;
    }

	/**
	 * Each time the menu opens, the submenu entries matching the saved shuffle and repeat modes
	 * are checked, so the menu follows changes made with the indicator buttons.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null)
		{
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than SEQUENTIAL checks the shuffle-on entry.
				PlaylistMode mode = loadShuffleMode();
				int checkedId = (mode == PlaylistMode.SEQUENTIAL ? com.LanvoTor.LaguDJButuhKasihSayang.R.id.shuffle_mode_off : com.LanvoTor.LaguDJButuhKasihSayang.R.id.shuffle_mode_on);
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                RepeatMode repeatMode = loadRepeatMode();
				int checkedId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.repeat_mode_off;
                switch (repeatMode)
                {
                    case OFF:
                        break;
                    case ALL_TRACKS:
                        checkedId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkedId = com.LanvoTor.LaguDJButuhKasihSayang.R.id.repeat_mode_single;
                        break;
                }
				MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Codes 1 to 3 come from startSetSoundWithPermission, which passes the menu group as the
	 * request code; a grant continues with the stored pendingTrackIndex for the matching sound
	 * type.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending state is cleared whatever the result, including for codes handed to the base
		// class.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Play gives this activity's playlist to the service and starts it at the playlist's current
	 * index, or 0 without a playlist. Previous and next go to the service only when it is on this
	 * playlist; otherwise they just move the local playlist's current index and redraw the list.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == null)
			return;

		int id = view.getId();
		if (id == R.id.play)
		{
			// Play needs a connected service; before onServiceConnected the tap does nothing.
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// The index comes from the playlist's current index, so a track chosen with
				// previous or next while idle plays from there.
				intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
				startService(intent);

				getEventName();
                getActivityTitleForAnalytics();
			}
		}
		else if (id == R.id.pause)
		{
			if (audioService != null)
			{
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
        }
		else if (id == R.id.stop)
		{
			if (audioService != null)
			{
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
        }
        else if (id == R.id.prev)
        {
            // The service gets the previous action only if it is on this playlist; audioService is
            // non-null whenever this check passes.
            if (isCurrentPlaylistPlaying())
            {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            }
            else if (playlist != null)
            {
                // Without playback on this playlist only the highlighted current track changes.
                playlist.previous();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylistPlaying())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.advance(AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and toasts the new
            // state.
            PlaylistMode mode = loadShuffleMode();
            if (mode == PlaylistMode.SEQUENTIAL)
            {
                setShuffleMode(PlaylistMode.SHUFFLE, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(PlaylistMode.SEQUENTIAL, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
            // each new mode.
            RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode)
            {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.repeat_is_off));
                    break;
            }
        }
    }

	// dialogs

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 2 shows track info from a layout kept in trackInfoView; its OK button and cancel
		// both clear showingTrackInfo. Dialog 3 is an indeterminate progress dialog shown while
		// metadata loads. Other ids go to the base class.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		LayoutInflater inflater;

		switch (id)
		{
			case 2: // track info
				inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(com.LanvoTor.LaguDJButuhKasihSayang.R.layout.audio_track_info, null);

				builder = new AlertDialog.Builder(Audio471549.this);
				builder.setTitle(com.LanvoTor.LaguDJButuhKasihSayang.R.string.track_info_dialog_title).
					setView(trackInfoView).
					setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					}).
					setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					});
				dialog = builder.create();
				break;

			// Cancelling the progress dialog stops the metadata task and removes dialog 3 so it is
			// created again for the next request; without a running task the cancel has no extra
			// effect.
			case 3: // getting track info
				ProgressDialog progressDialog = new ProgressDialog(Audio471549.this);
				progressDialog.setMessage(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
                            removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

	/**
	 * Runs before each showing. For dialog 2 it fills the info view; for dialog 3 it starts the
	 * metadata fetch for pendingTrackInfoItem, choosing the task by source type.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Artist, album, year, stream stats and description each show their heading, separator
			// and text only when non-empty; otherwise all three views are set to GONE so no empty
			// section remains.
			case 2: // track info
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView trackTitleTextView = (TextView) trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.title_text);
					if (trackTitleTextView != null)
					{
						// An empty or missing title shows the track_has_no_title string.
						trackTitleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.track_has_no_title));
					}

					View infoHeadingTextView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.artist_heading);
					View infoSeparatorView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.artist_line);
					TextView infoTextView = (TextView) trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.VISIBLE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.VISIBLE);
						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoArtist);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.GONE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					infoHeadingTextView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.album_heading);
					infoSeparatorView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.album_line);
					infoTextView = (TextView) trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.VISIBLE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.VISIBLE);
						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoAlbum);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.GONE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					infoHeadingTextView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.year_heading);
					infoSeparatorView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.year_line);
					infoTextView = (TextView) trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.VISIBLE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.VISIBLE);
						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoYear);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.GONE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					infoHeadingTextView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.shoutcast_heading);
					infoSeparatorView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.shoutcast_line);
					infoTextView = (TextView) trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.VISIBLE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.VISIBLE);
						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoShoutcast);
							infoTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.GONE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}

					infoHeadingTextView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.description_heading);
					infoSeparatorView = trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.description_line);
					infoTextView = (TextView) trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.VISIBLE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.VISIBLE);
						if (infoTextView != null)
						{
							infoTextView.setText(trackInfoDescription);
							infoTextView.setVisibility(View.VISIBLE);

							// The saved scroll offset is restored only when there is a description
							// to scroll.
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the scroll runs after the new text has been laid out;
								// scrolling before layout would find no content to move through.
								scrollView.post(new Runnable()
								{
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (infoHeadingTextView != null)
							infoHeadingTextView.setVisibility(View.GONE);
						if (infoSeparatorView != null)
							infoSeparatorView.setVisibility(View.GONE);
						if (infoTextView != null)
							infoTextView.setVisibility(View.GONE);
					}
				}
				break;

			// Live streams query stream metadata only when the URL differs from lastMetadataUrl; a
			// repeated request shows the dialog right away with empty stream info. Other items
			// read tags either from an asset file descriptor or from the URL.
			case 3: // getting track info
				if (pendingTrackInfoItem != null)
				{
					final AudioItem item = pendingTrackInfoItem;
					if (item.source.isLive())
					{
						// The MetadataFetchTask callback hands its result on to showTrackInfo.
						if (isNewMetadataUrl(item.uri))
						{
							pendingTrackInfoItem = item;

							MetadataFetchTask task = new MetadataFetchTask(new Audio471549TrackInfoLoadCallback(this, item));
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else
					{
						pendingTrackInfoItem = item;

						MetadataCallback callback = new Audio471549TrackMetadataCallback(this, item);
						if (item.isAsset())
						{
							AssetMetadataTask task = new AssetMetadataTask(callback);
							trackInfoTask = task;

							try
							{
								String url = item.uri;
								String folder = playlist != null ? playlist.folder : null;
								// Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a
								// null or empty folder leaves "a.mp3".
								String path = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the fetch state is cleared and a
								// fallback runnable is posted to the handler instead of running
								// the task.
								e.printStackTrace();

								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Audio471549TrackInfoFallback(this, item));
								}
							}
						}
						else
						{
							// Non-asset, non-live items read their metadata from the URL in the
							// background.
							StreamMetadataTask task = new StreamMetadataTask(callback);
							trackInfoTask = task;
							task.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item, for example after the fetch state was cleared, an
					// error runnable is posted instead.
					handler.post(new Audio471549TrackInfoErrorRunnable(this));
				}
				break;
		}
	}

	// private methods

    private void updatePlaybackUi()
    {
        // Looks up the seek bar again and makes every control match the service. With no service,
        // or a service on another playlist, the controls show idle: disabled bar, 0:00 times, the
        // no_track title and the play button. Otherwise it reads duration, position and title,
        // starts the once-a-second progress loop if playing, and installs a seek listener.
        seekBar = (SeekBar) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.seekbar);
        if (seekBar != null)
        {
            // isCurrentPlaylistPlaying also requires a non-null service; the explicit null check
            // keeps the later service calls guarded.
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track));
				stopTimeBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.hasTrack())
                {
                    // The bar's maximum is the duration in milliseconds, so progress values are
                    // positions in milliseconds.
                    seekBar.setMax(audioService.getDuration());
                    // set title only if not already set by broadcast action
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
                    {
                        setTrackTitle(audioService.getCurrentTitle());
                    }

                    String currentTimeText = "0:00";
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none to report; the bar then rests at
                    // 0 and the label keeps 0:00.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        currentTimeText = formatTime(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                    }
					setCurrentTimeText(currentTimeText);

                    String totalTimeText = "0:00";
                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        totalTimeText = formatTime(duration);
                    }
					setTotalTimeText(totalTimeText);

                    if (audioService.isPlaying())
                    {
                        // Posted on the seek bar; progressUpdater reschedules itself each second
                        // while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // set up seek bar listener
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
						// Only user drags count; the progress loop's own setProgress calls arrive
						// with fromUser false and do not seek. The service seeks only while it is
						// on this playlist, but the time label follows the thumb either way.
						if (fromUser && audioService != null)
						{
							if (isCurrentPlaylistPlaying())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(formatTime(progress));
						}
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

				// Pause is shown only if the service is playing and on this playlist.
				updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

	/**
	 * Exactly one of play and pause is visible. Pause shows only when playing is true and the
	 * service is on this playlist; for example, playing true with the service on another playlist
	 * still shows play.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean showPause = playing && isCurrentPlaylistPlaying();

		if (playButton == null) playButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.play);
		if (playButton != null) playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);

		if (pauseButton == null) pauseButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.pause);
		if (pauseButton != null) pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	/**
	 * Puts the bar at 0 and the label at 0:00 after a stop, looking the bar up again if onStop
	 * cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null) seekBar = (SeekBar) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.seekbar);
		if (seekBar != null) seekBar.setProgress(0);
		setCurrentTimeText("0:00");
	}

	/**
	 * True for a non-null URL that differs from lastMetadataUrl; a null URL gives false. It only
	 * compares and leaves lastMetadataUrl unchanged.
	 */
	private boolean isNewMetadataUrl(String url)
	{
		return (url != null && !url.equals(lastMetadataUrl));
	}

	/**
	 * False without a cache service or for a null or empty name; otherwise checks for a file at
	 * the path the cache service maps the name to.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getCachedPath(path)).exists();
	}

	/**
	 * Named preferences file holding the shuffle and repeat modes; it is separate from
	 * getPreferences, the activity's own file, which holds the list position and playback state.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, the playlist's playback state and its current track
	 * index in the activity's own preferences; setupPlaylistAdapter scrolls back to that row.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			// store current scroll position in shared prefs
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no row is fully visible, for example during a layout. The list
			// then restores to the top.
			if (index == RecyclerView.NO_POSITION) index = 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);

					// store playback state and current track index in shared prefs
					if (playlist != null)
					{
						// Written only with a playlist; without one just the list index is saved.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					// commit writes synchronously, so the values are stored before onPause
					// returns.
					editor.commit();
				}
			}
        }
    }

    /**
     * Asks the playlist manager to expand the resource arrays into a full playlist and save it to
     * the JSON file. The playlist template travels through the manager's static
     * setCurrentPlaylist, while the resource ids travel in the intent; the result arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio471549_PlaylistManager.class);

        // Same key, build mode, modes and id as the plain build in onCreate, but without resource
        // arrays; the manager reads those from the extras.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio471549/playlist_901011_417767_471549";
        expander.buildMode = PlaylistBuildMode.AUTOMATIC;
        expander.playlistMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.playlistId = getClass().getName();
        Audio471549_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILES_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_files);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TITLES_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_titles);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.DESCRIPTIONS_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_descriptions);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.TRACK_TYPES_RES_ID", com.LanvoTor.LaguDJButuhKasihSayang.R.array.Audio471549_track_types);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471549_playlist.json");
        // The manager is told to save after expanding, so the next start can load the file instead
        // of expanding again.
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the list adapter on the first call and only swaps its playlist afterwards, then
     * scrolls to the saved row. With a connected service it may start playback, for a pending
     * auto-play index or a pending refresh start.
     */
    private void setupPlaylistAdapter()
    {
        if (recyclerView == null) return;

        PlaylistAdapter adapter = null;
        // The adapter receives this activity as its click and context-menu listener; the row
        // layout is specific to this playlist.
        if (recyclerView.getAdapter() == null)
        {
            adapter = new PlaylistAdapter(this, this, this, playlist, com.LanvoTor.LaguDJButuhKasihSayang.R.layout.audio_list_row_audio471549);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // A missing saved index defaults to row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // read current scroll position from shared prefs
            int listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}

        // Without a playlist or a connected service nothing plays here; onServiceConnected
        // performs the same auto-play check once the service arrives.
        if (playlist != null && audioService != null)
        {
            boolean replacingPlaylist;
            // The auto-play track starts when the service is active, or when it is paused on a
            // different playlist. Example: paused on this same playlist gives no start, paused on
            // another playlist starts the requested track.
            if (autoPlayTrackIndex >= 0)
            {
                replacingPlaylist = !playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isActive() || (audioService.isPaused() && replacingPlaylist))
                {
                    playTrack(autoPlayTrackIndex);
                }

                // play item, but ensure this is only done first time we come to activity with this playlist
                autoPlayTrackIndex = -1;
            }
			else if (!needsPlaylistRefresh)
			{
				// No auto-play and no refresh start pending: playback is left as it is.
				return;
			}
            else
            {
                // A pending refresh starts track 0 under the same active-or-paused rule.
                replacingPlaylist = !playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isActive() || (audioService.isPaused() && replacingPlaylist))
                {
                    playTrack(0);
                }
            }

            needsPlaylistRefresh = false;
        }
    }

	/**
	 * Marks the index current in the playlist; if the adapter has an item there and the service is
	 * known, it gives the service this playlist and sends PLAY for that index. Nothing is sent
	 * without an item or a service reference.
	 */
	private void playTrack(int trackIndex)
	{
        if (playlist != null) playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(trackIndex) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Cleared so the next setTrackTitle looks the title view up again.
			trackTitleView = null;

            // If the service is not bound yet it is bound with the same intent, and
            // onServiceConnected redraws the controls; otherwise they are redrawn now.
            if (!serviceBound)
			{
				serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlaybackUi();
            }
        }
    }

	/**
	 * Expands the refresh item's action view; if the menu does not exist yet, the request stays in
	 * startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation()
	{
		startProgressWhenReady = true;
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
	}

	/**
	 * Collapses the refresh action view if the menu exists and drops any start request still
	 * waiting.
	 */
	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

	/**
	 * Asks the manager to load the JSON file if it is no older than maxAge milliseconds. It
	 * answers with PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which starts an expansion.
	 */
	private void loadPlaylistFromFile(long maxAge)
	{
		Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.action.LOAD", null, this, Audio471549_PlaylistManager.class);
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471549_playlist.json");
		intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

    /**
     * Passes the current playlist to the manager through its static holder and asks it to write
     * the JSON file; the answer is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.action.SAVE", null, this, Audio471549_PlaylistManager.class);
        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.FILENAME", "Audio471549_playlist.json");
        Audio471549_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // Without a service or a new playlist nothing happens. A service with no playlist simply
        // receives the new one. A service playlist that is not the same list is left untouched by
        // the early return.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.checkConsistency();

                // When the service's list differs from the activity's, the new list takes over the
                // service's current track. The service's current index is kept if it still holds
                // the playing item; otherwise the playing item is looked up in the new list by
                // item, then by URI.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                    {
                        return;
                    }

                    // Example: service index 4 still holding the playing track gives index 4; if
                    // index 4 holds another track and the playing one sits at 6 in the new list,
                    // index 6; not found gives -1, which leaves the new list's index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) index = newPlaylist.indexOfUri(currentTrack.uri);
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list copies the service's playback state before it is installed.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, reshuffling each for
     * SHUFFLE, then updates the indicator, persists the mode under PLAYLIST_MODE and toasts a
     * non-empty message.
     */
    private void setShuffleMode(PlaylistMode mode, String message)
    {
		if (playlist != null)
		{
            playlist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE)
            {
                playlist.shuffle();
            }
		}
        // The service list skips its own shuffle when it already matches the freshly shuffled
        // local order, so both lists keep the same order.
        Playlist audioServicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioServicePlaylist != null)
        {
            audioServicePlaylist.playlistMode = mode;
            if (mode == PlaylistMode.SHUFFLE)
            {
                // don't shuffle again if the service playlist already has our order
                if (playlist == null || !audioServicePlaylist.matchesPlaylist(playlist))
                {
                    audioServicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        // Stored in the named preferences file that loadShuffleMode reads, so the mode survives
        // restarts and applies to playlists built later.
        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
        }

		if (message != null && message.length() > 0)
		{
			showToast(message);
		}
	}

    /**
     * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL. Because a default is always given, the
     * fallbacks to the playlist or service apply only when no preferences object is returned.
     */
    private PlaylistMode loadShuffleMode()
    {
        PlaylistMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            // Enum.valueOf throws IllegalArgumentException for a stored name that is not a
            // PlaylistMode constant.
            mode = PlaylistMode.valueOf(prefs.getString("PLAYLIST_MODE", PlaylistMode.SEQUENTIAL.name()));
        }

        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.playlistMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getPlaylistMode();
            }
            else
            {
                mode = PlaylistMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Applies the repeat mode to the service and the local playlist, updates the indicator,
     * persists it under REPEAT_MODE and toasts a non-empty message.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
	}

    /**
     * Reads REPEAT_MODE, defaulting to OFF; the playlist and service fallbacks apply only when no
     * preferences object is returned. A stored name that is not a constant makes valueOf throw.
     */
    private RepeatMode loadRepeatMode()
    {
        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

	/**
	 * True when the service's playlist is the same list as this activity's, whether or not
	 * anything is actually playing; much of the UI uses it to ignore a service busy with another
	 * playlist.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}

	/**
	 * Redraws both indicators from the saved modes rather than from the playlist objects.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

    /**
     * SEQUENTIAL restores the plain shuffle icon in the inactive colour; SHUFFLE keeps the icon
     * and uses the active colour.
     */
    private void updateShuffleIndicator(PlaylistMode mode)
    {
        ImageButton imageButton = (ImageButton) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_shuffle);
        if (imageButton != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	/**
	 * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
	 * ALL_TRACKS the plain icon, both in the active colour.
	 */
	private void updateRepeatIndicator(RepeatMode repeatMode)
	{
		ImageView imageView = (ImageView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.indicator_repeat);
		if (imageView != null)
		{
			int color;
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, com.LanvoTor.LaguDJButuhKasihSayang.R.attr.colorPrimary));
					color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(com.LanvoTor.LaguDJButuhKasihSayang.R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

	// blinks the current time while playback is paused
	private Blinker timeBlinker = new Blinker(new Runnable()
	{
		// Each tick flips the current-time view between visible and invisible; timeHidden records
		// which state the next tick switches to.
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(timeHidden ? View.VISIBLE : View.INVISIBLE);
				timeHidden = !timeHidden;
			}
		}
	});

	/**
	 * Started when the service reports Paused for this playlist, including on connect and after a
	 * playlist load.
	 */
	private void startTimeBlink()
	{
		if (timeBlinker != null) timeBlinker.start();
	}

	/**
	 * Stops blinking and forces the time visible, so a pause that ends mid-blink does not leave
	 * the time hidden. It does nothing before the time view has been looked up.
	 */
	private void stopTimeBlink()
	{
		if (timeBlinker != null && currentTimeView != null)
		{
			timeBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Once a second while playing, copies the service position to the bar and the time label. It
	 * stops rescheduling when the service stops playing, when onStop has nulled the seek bar, or
	 * when the service reference is gone.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					// A position of -1 is written to the bar as is, and the bar keeps progress
					// within its range; the label shows 0:00.
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(formatTime(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) seekBar.postDelayed(progressUpdater, 1000L);
					return;
				}
				isDebugEnabled();
			}
		}
	};

	/**
	 * Positions and durations are milliseconds; TimeFormatter turns them into the m:ss style text
	 * the labels start with.
	 */
	private static String formatTime(int timeMilliseconds)
	{
        return TimeFormatter.format(timeMilliseconds);
	}

	/**
	 * Builds a one-line description of a track. Example: title "T", artist "A", no album, year
	 * "1999" gives "T (A, 1999)"; title "T" with album "B" only gives "T (B)". A web URL is
	 * appended after a space, and without a title the URI alone is used.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String text = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
				text = title;
				if (hasArtist || hasAlbum || hasYear)
				{
					// The parentheses are added only when at least one of artist, album and year
					// is present.
					text = title + " (";
					if (hasArtist)
					{
						text += artist + (hasAlbum ? ", " + album : "") + (hasYear ? ", " + year : "");
					}
                    else if (hasAlbum)
                    {
                        text += album + (hasYear ? ", " + year : "");
                    }
                    else if (hasYear)
                    {
                        text += year;
                    }
                    text += ")";
				}

				if (item.isWebUrl())
				{
					text += (text.length() > 0 ? " " : "") + item.uri;
				}
			}
			else if (item.uri != null && item.uri.length() > 0)
			{
				// A track without a title is described by its URI; with neither, the result stays
				// empty.
				text = item.uri;
			}
		}

		// A non-empty result is wrapped in the listening_to string; an empty one is returned as is
		// so callers can detect it and substitute the app name.
		return text.length() > 0 ? getString(R.string.listening_to, text) : text;
	}

	/**
	 * statusText is updated even when the title view cannot be found, so saved state still carries
	 * the text.
	 */
	private void setTrackTitle(String title)
	{
		statusText = title;
		if (trackTitleView == null) trackTitleView = (TextView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.track_title);
		if (trackTitleView != null) trackTitleView.setText(title);
	}

	/**
	 * Both time labels are looked up lazily and cached in fields.
	 */
	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) currentTimeView = (TextView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.time_current);
		if (currentTimeView != null) currentTimeView.setText(time);
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) totalTimeView = (TextView) findViewById(com.LanvoTor.LaguDJButuhKasihSayang.R.id.time_total);
		if (totalTimeView != null) totalTimeView.setText(time);
	}

	/**
	 * Before Android 6.0 write access to system settings is granted at install, so the answer is
	 * true; from 6.0 on Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings()
	{
		boolean write = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            write = Settings.System.canWrite(this);
        }
		return write;
	}

	/**
	 * Stores the pending request and asks for confirmation. OK opens the system write-settings
	 * screen for this package with request code 50, continuing in onActivityResult; cancel, back
	 * or any other button clears the pending request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The package URI points the settings screen directly at this app's entry.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.LanvoTor.LaguDJButuhKasihSayang"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, dialogCancelListener);
	}

    /**
     * Second permission step: storage. The menu group doubles as the request code so
     * onRequestPermissionsResult can map the answer back to a sound type. With permission already
     * granted the sound is set at once and the pending state cleared.
     */
    private void startSetSoundWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        boolean granted = (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!granted)
        {
            // When the system asks for a rationale, an explanation dialog comes first and OK then
            // makes the request; otherwise the request is made directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the request code from the
                                // field set at the top of this method.
                                ActivityCompat.requestPermissions(Audio471549.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener dialogCancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, dialogCancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // permission is granted so we can continue to use SD card (it may be external)
            switch (requestCode)
            {
                // Groups 1, 2 and 3 map to the ringtone, notification and alarm sound types.
                case 1:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSoundForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

	/**
	 * Needs mounted external storage and a valid track. Live streams are refused, and a ringtone
	 * also needs a phone-capable device; otherwise SetRingtoneService receives the item, the
	 * playlist folder and the sound type. Each refusal is reported with a toast.
	 */
	private void setSoundForItem(int trackIndex, int soundType)
	{
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted)
        {
            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null);
                if (item != null)
                {
                    if (item.source.isLive())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        // The service reports back with RINGTONE_SET or ERROR broadcasts, which
                        // SetRingtoneReceiver receives.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
	{
		int resId = 0;
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

	/**
	 * One listener receives both OK and Cancel and tells them apart by its which argument; the
	 * cancel listener covers back and outside taps.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(Audio471549.this);
        builder.setMessage(message).
                setPositiveButton(android.R.string.ok, listener).
                setNegativeButton(android.R.string.cancel, listener).
                setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Reuses a single Toast, created lazily, and updates its text instead of creating one per
     * message; null or empty messages show nothing.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
            if (toast != null)
            {
				toast.setText(message);
				toast.show();
			}
        }
    }

    /**
     * A missing TelephonyManager is treated as having phone service; only PHONE_TYPE_NONE reports
     * false.
     */
    private boolean hasPhoneService()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

	/**
	 * Background pass that reconciles the cache service's per-URL records with the playlist and
	 * with playback. The activity field must be set before execute. The result says whether any
	 * record changed, and onPostExecute then redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio471549 activity;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Without a playlist or a bound cache service the pass does nothing and reports no
			// change.
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;

			if (currentPlaylist != null && activity.audioCacheService != null)
			{
				boolean isCacheEnabled = CachePreferences.isCacheEnabled();
				boolean isAutoDownloadEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null)
				{
					boolean playsThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays another list, comparison is against an empty item, so
					// no row counts as the current one.
					AudioItem currentItem = (playsThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					int count = activity.playlist.size();
					// The loop checks isCancelled each time so cancel(true) from onStop ends the
					// pass early.
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameTrack(currentItem);
							if (activity.audioCacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// A record flagged updated loses the flag when caching is off or
								// its file is gone; a DOWNLOADED record gains the flag when its
								// file exists and otherwise falls back to NONE.
								if (cacheItem.updated)
								{
									// reset updated status of a pinned item whose file is gone
									if (!(isCacheEnabled && activity.cachedFileExists(cacheItem.fileName)))
									{
										activity.audioCacheService.setUpdated(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheState.DOWNLOADED)
								{
                                    if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
                                    {
                                        // ensure the updated flag is set
                                        activity.audioCacheService.setUpdated(url, true);
                                    }
                                    else
                                    {
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}
									changed = true;
								}

								// With auto-download on, queued downloadable non-live items start
								// downloading; a PLAYING or STREAMING record that is not the
								// current track becomes STOPPED.
								CacheState state = cacheItem.state;
								if (isAutoDownloadEnabled && state == CacheState.QUEUED)
								{
									// take queued items and begin downloading them
									if (item.isDownloadable() && !item.source.isLive())
									{
										activity.audioCacheService.downloadWithoutAutoplay(item.uri);
									}
								}
								else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (!playsThisPlaylist || !isCurrentItem))
								{
									// an item that isn't the current one should not be playing or streaming
									activity.audioCacheService.setStatus(url, CacheState.STOPPED);
									changed = true;
								}
							}

							// The current track's record mirrors the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused.
							if (playsThisPlaylist && isCurrentItem)
							{
								// set item to playing/paused/streaming
								CacheState newState;
								if (activity.audioService.isPlaying())
								{
									newState = (activity.audioService.isStreaming() ? CacheState.STREAMING : CacheState.PLAYING);
								}
								else
								{
									// A current track that is neither playing nor paused keeps its
									// record as it is.
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									newState = CacheState.PAUSED;
								}

								activity.audioCacheService.setStatus(url, newState);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the updated-flag and DOWNLOADED reconciliation runs;
					// no playback states are touched.
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.audioCacheService.isDownloaded(url))
							{
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
								// Example: an updated record whose file still exists with caching
								// on is skipped; its file missing clears the flag and counts as a
								// change.
								if (cacheItem.updated)
								{
									// reset updated status of a pinned item whose file is gone
									if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									activity.audioCacheService.setUpdated(url, false);
								}
								else
								{
									if (cacheItem.state != CacheState.DOWNLOADED)
									{
										continue;
									}

									if (isCacheEnabled && activity.cachedFileExists(cacheItem.fileName))
									{
										// ensure the updated flag is set
										activity.audioCacheService.setUpdated(url, true);
									}
									else
									{
										activity.audioCacheService.setStatus(url, CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// The Boolean travels to onPostExecute as the task result.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled()
		{}

		@Override
		protected final void onPostExecute(Object result)
		{
			// A cancelled pass or one with no changes leaves the list as it is.
			Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null)
			{
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
            }
        }
	}

	/**
	 * Receives the outcome of a live-stream metadata fetch, or the empty value. It clears the
	 * fetch state at once, then on the handler removes the progress dialog, composes the title and
	 * stream statistics, clears artist, album and year, and shows dialog 2.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
	{
		trackInfoTask = null;
		pendingTrackInfoItem = null;
		if (handler != null)
		{
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
                    removeDialog(3);

					String shoutcast;
					// Stream details are used when info is neither null nor the object returned by
					// empty().
					if (info != null && info != ShoutcastInfo.empty())
					{
						String newline = System.getProperty("line.separator");
						// Example: item "Radio" with song title "S" gives "Radio", a blank line,
						// then "S"; with no song title just "Radio".
						trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title);

						// Online status, current and unique listeners, peak, maximum and bitrate
						// each fill one line of the stream section.
						shoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
								newline +
								getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
								newline +
								getString(R.string.metadata_peak_listeners, info.peakListeners) +
								newline +
								getString(R.string.metadata_max_listeners, info.maxListeners) +
								newline +
								getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						trackInfoTitle = item.title;
						shoutcast = "";
					}
					// Artist, album and year are blanked so onPrepareDialog hides those sections
					// for a stream.
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);

					isNewMetadataUrl(item.uri);
				}
			};
			handler.post(runnable);
		}
	}

	/**
	 * Row tap from the adapter; a negative index is ignored.
	 */
	@Override
	public final void onItemClick(int trackIndex)
	{
		if (trackIndex < 0) return;
		playTrack(trackIndex);

		getEventName();
        getActivityTitleForAnalytics();
    }

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles the playlist manager's replies. LOADED and EXPANDED both adopt the manager's current
	 * playlist, reapply the saved modes, sync it with the service and rebuild the adapter and
	 * indicators. LOADED also saves and redraws the controls, resuming the blink if paused;
	 * EXPANDED stops the refresh animation. NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// the service gets the new playlist unless it is playing a different one
				boolean attachToService = true;
				// Decided before playlist is replaced, so it refers to the list shown until now.
				// Example: a service on another activity's list gives false; a service with no
				// list gives true.
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					attachToService = false;
				}

				// read saved mode and repeat state and apply immediately
				RepeatMode repeatMode = loadRepeatMode();
				PlaylistMode mode = loadShuffleMode();

				// The loaded list comes through the manager's static holder, not the intent.
				Playlist loadedPlaylist = Audio471549_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = mode;
					attachPlaylistToService(playlist);

					setupPlaylistAdapter();
					updateModeIndicators();
					savePlaylist();

					if (attachToService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					isUiRefreshEnabled();
					updatePlaybackUi();
					isDebugEnabled();

					// A service paused on this playlist gets the blinking time display.
					if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
					{
						startTimeBlink();
					}
					isPlayOnStartEnabled();
				}
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved file: the full expansion path runs instead.
				expandPlaylist();
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same adoption steps as for LOADED, without saving or redrawing the playback
				// controls.
				boolean attachToService = true;
				if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)))
				{
					attachToService = false;
				}

				// read saved mode and repeat state before loading playlist
				RepeatMode repeatMode = loadRepeatMode();
				PlaylistMode mode = loadShuffleMode();

				Playlist loadedPlaylist = Audio471549_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playlistMode = mode;
					attachPlaylistToService(playlist);

					setupPlaylistAdapter();
					updateModeIndicators();

                    if (attachToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
					isPlayOnStartEnabled();
				}

				// Runs even if the manager gave no playlist, so the animation never keeps spinning
				// after an expansion reply.
				stopRefreshAnimation();
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.Audio471549.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// The STATUS extra must be a PlaylistStatus name; only ERROR_EXPANDING has a
					// visible effect, stopping the refresh animation.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
                            stopRefreshAnimation();
							break;
						default:
							break;
					}
				}
			}
		}
	}

    /**
     * On connect: takes the service from the binder, redraws, starts the blink if paused, then
     * reconciles playlists. A service holding the same non-empty list shares its object with the
     * activity; a service with an empty list receives the activity's list; a service with a
     * different list keeps it.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            // The service instance comes from the binder's serviceRef; the cast assumes the binder
            // is a ServiceBinder for AudioService.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();
            isDebugEnabled();

            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == PlaybackState.Paused)
            {
                startTimeBlink();
            }

            // if necessary, set up playlist from what is already in service
            if (playlist != null && audioService != null)
            {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0)
                {
                    if (playlist.isSameAs(audioPlaylist))
                    {
                        // Adopting the service's object means the activity and the service share
                        // one current index and playback state from here on.
                        playlist = audioPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoStart(isPlayOnStartEnabled());
                        isPlayOnStartEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }
                else
                {
                    // This branch also runs when the service has no playlist at all.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoStart(isPlayOnStartEnabled());
                }
                isPlayOnStartEnabled();

                // A pending auto-play index or refresh start is honoured here, once, after the
                // playlists are reconciled.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);

                    // play item, but ensure this is only done first time we come to activity with this playlist
                    autoPlayTrackIndex = -1;
                    needsPlaylistRefresh = false;
                }
                else if (needsPlaylistRefresh)
                {
                    playTrack(0);

                    needsPlaylistRefresh = false;
                }
            }

			updateModeIndicators();
		}

        // Called only when the connection to the service is lost, not on unbind; onStop resets the
        // flags itself.
        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it points the cache service at its shared data file and merges this activity's
     * own cache file into it; on disconnect the loader reference is dropped.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

			audioCacheService.setCurrentFile("audio_cache.dat");

            audioCacheService.loadAndMerge("Audio471549_cache.dat");
            isPlayOnStartEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName)
        {
            cacheServiceBound = false;
            cacheLoader = null;
            isPlayOnStartEnabled();
        }
    };

	/**
	 * Updates the controls from AudioService broadcasts, ignoring every broadcast while the
	 * service is not on this playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				return;
			}

			if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.STATE_CHANGED".equals(action))
			{
				String stateString = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.STATE");
				intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.PLAYER_TYPE", 0);
				// The STATE extra must be present and name a PlaybackState; valueOf throws for
				// null or an unknown name.
				PlaybackState state = PlaybackState.valueOf(stateString);
				switch (state)
				{
					// Preparing shows the new title and the pause button and resets the time,
					// since the next track may be starting.
					case Preparing:
						if (audioService != null) setTrackTitle(audioService.getCurrentTitle());
						updatePlayPauseButtons(true);
						stopTimeBlink();

						// reset the times in case we are playing the next track
						if (seekBar != null) seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopped resets progress, shows the play button and stops blinking.
					case Stopped:
					{
                        resetProgress();
						updatePlayPauseButtons(false);
						stopTimeBlink();

						// The title is blanked after a stop unless it already shows the no_track
						// placeholder.
						if (statusText != null && !statusText.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					// Playing redraws everything from the service, which also restarts the
					// progress loop.
					case Playing:
					{
						isUiRefreshEnabled();
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					}
					// Paused shows the play button and starts blinking the time.
					case Paused:
						updatePlayPauseButtons(false);
						startTimeBlink();
						break;
					default:
						break;
				}

				// update current item
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws the list so the current row shows its new state.
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.POSITION_CHANGED".equals(action))
			{
				// A seek reported by the service moves the bar and label; with no seek bar, as
				// after onStop, it is ignored.
				if (seekBar != null)
				{
					int seekPosition = intent.getIntExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
				}
				else
				{
					isDebugEnabled();
				}
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				isNowPlayingUpdateEnabled();
				// Empty or missing text shows the no_track placeholder.
				String text = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null && audioService.getState() == PlaybackState.Stopped)
				{
					// While the service is stopped, incoming text is blanked when a real title is
					// on screen, matching the Stopped handling above.
					if (statusText != null && !statusText.equals(getString(com.LanvoTor.LaguDJButuhKasihSayang.R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.LanvoTor.LaguDJButuhKasihSayang.broadcast.ERROR".equals(action))
			{
				// A service error message replaces the title; a missing message leaves the title
				// unchanged.
				String text = intent.getStringExtra("com.LanvoTor.LaguDJButuhKasihSayang.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            isPlayOnStartEnabled();
        }
	}
}
