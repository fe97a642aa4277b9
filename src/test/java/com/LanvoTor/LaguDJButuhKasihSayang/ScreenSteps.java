/*
 * Shared Robolectric tests for the app's audio screens: a subclass fixes the screen class and how
 * to reach its running track-info lookup, and every test then runs against that screen with
 * AudioService bound beforehand. Screens are opened through open or start, which record each
 * controller so the teardown can destroy any screen still alive and stop a local HttpServer if a
 * test started one. Helpers read views, click, pick options-menu and context-menu entries and wait
 * for the track-info lookup, and every action helper except choose runs Host.run after acting.
 * Tests then compare what the screen shows with what the service, shared preferences, content
 * resolver, toasts and started intents hold.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The steps and job tests every audio screen shares, run on a screen as the launcher opens it: the audio
 * service bound, the managers and services run by the host. A screen's test names its class and the field
 * that holds its track-info lookup, and adds what its own code does differently.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenSteps<T extends AndromoActivity> {
    /**
     * Resources, assets, the files dir, system services and shared preferences are all read
     * through this one application.
     */
    final Application app = RuntimeEnvironment.getApplication();
    final Class<T> screenClass;
    /**
     * name keys the track-title array, the asset folder and the playlist key, and file is name
     * plus "_playlist.json" in the files dir; the save/load, refresh and startWith steps all read
     * or write that file.
     */
    final String name;
    final String file;
    /**
     * Assigned before each test; tests read playback state, position, modes and current title from
     * it.
     */
    AudioService service;
    /**
     * Set only by the stream tests; it stays null otherwise, which the teardown checks.
     */
    HttpServer server;
    /**
     * Includes the screen rebuilt from saved state in the rotation test, so it is torn down like
     * the others.
     */
    private final List<ActivityController<T>> screens = new ArrayList<>();

    ScreenSteps(Class<T> screenClass) {
        this.screenClass = screenClass;
        name = screenClass.getSimpleName();
        file = name + "_playlist.json";
    }

    /** The screen's running track-info lookup, or null. */
    abstract TrackInfoTask<?, ?> trackInfoTask(T screen);

    /**
     * What the track-info dialog shows (title, artist, album, year, description; null where hidden) for the
     * first track tagged Tone, Band, Tests, 1999. Most screens' helpers keep the track's own title.
     */
    List<String> taggedInfo() {
        // Index 0 because showsTheTagsOfAnAsset tags tone1.wav and opens row 0; the description is
        // the one shipped with that track, since no description tag is set.
        return Arrays.asList(track(0), "Band", "Tests", "1999", "A short low test tone.");
    }

    /** The title the track-info dialog shows for a track with this title and no title tag. */
    String untaggedTitle(String trackTitle) {
        // Used both for the shipped second track and for the playlist entry "Gone" whose asset is
        // missing.
        return trackTitle;
    }

    /** The title of the screen's shipped track at this index. */
    String track(int index) {
        // The string-array resource is looked up by the name "<name>_track_titles" at run time, so
        // each screen needs such an array; an index past its end throws
        // ArrayIndexOutOfBoundsException.
        return app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_titles", "array", app.getPackageName()))[index];
    }

    /**
     * Host.media gets 3000 before the bind; the playback test's "0:03" total and its 1500 position
     * at mid-bar are that 3000 and half of it.
     */
    @Before
    public void bindTheService() {
        Host.media(3000);
        service = Host.bind(AudioService.class);
    }

    /** Closes the screens the test opened, so their receivers don't hear the next test's services. */
    @After
    public void closeScreensAndStopServer() {
        // Screens a test already destroyed itself, like the first screen in the save and relaunch
        // tests, are skipped so none goes through destroy twice.
        for (ActivityController<T> screen : screens) {
            if (!screen.get().isDestroyed()) {
                screen.pause().stop().destroy();
            }
        }
        if (server != null) {
            server.stop(0);
        }
    }

    ActivityController<T> open() {
        // setup drives the activity through create, start, post-create, resume and visible; the
        // controller is recorded before any assertion can fail.
        ActivityController<T> screen = Robolectric.buildActivity(screenClass).setup();
        screens.add(screen);
        return screen;
    }

    /**
     * open without Host.run leaves the screen before the playlist arrives, which the playback test
     * relies on; start adds the run so the list is shown.
     */
    ActivityController<T> start() {
        ActivityController<T> screen = open();
        Host.run();
        return screen;
    }

    /** Saves a one-track playlist of the screen as its manager saves it, then opens the screen. */
    T startWith(String uri, String title, String type) throws Exception {
        // The key joins the name with the name minus its first five characters, so substring
        // throws for a class name shorter than five characters.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
        expander.key = name + "/playlist_901011_417767_" + name.substring(5);
        expander.playlistId = screenClass.getName();
        // One-entry arrays; the description "About " + title is what the stream and missing-asset
        // tests expect in the dialog.
        expander.expand(new String[] { uri }, new String[] { title }, new String[] { "About " + title }, new String[] { type });
        // Writing file before the screen opens makes the screen load this list instead of its
        // shipped tracks.
        new Playlist.PlaylistLoader(expander.build()).save(app, file);
        return start().get();
    }

    static String text(Window window, int id) {
        // Throws ClassCastException if the id is not a TextView and NullPointerException if the
        // window lacks it.
        return ((TextView) window.findViewById(id)).getText().toString();
    }

    /** The text of the view, or null when it or its parent is hidden. */
    static String shown(Window window, int id) {
        View view = window.findViewById(id);
        // Only the view itself and its direct parent are checked; either one INVISIBLE or GONE
        // yields null.
        return view.getVisibility() == View.VISIBLE && ((View) view.getParent()).getVisibility() == View.VISIBLE ? text(window, id) : null;
    }

    static View row(Activity screen, int row) {
        // getChildAt counts laid-out children, not adapter positions, so only rows on screen can
        // be reached; past them it returns null.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(row);
    }

    static String title(Activity screen, int row) {
        return ((TextView) row(screen, row).findViewById(R.id.row_title)).getText().toString();
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        Host.run();
    }

    static void menu(Activity screen, int id) {
        // Acts on the options menu Robolectric kept from the screen's onCreateOptionsMenu, with no
        // flags.
        shadowOf(screen).getOptionsMenu().performIdentifierAction(id, 0);
        Host.run();
    }

    /** Long-presses the row and chooses the entry of the context menu with this title. */
    static void contextMenu(Activity screen, int row, int title) {
        choose(screen, row, title);
        Host.run();
    }

    /** Long-presses the row and chooses the entry, without running what it starts. */
    static void choose(Activity screen, int row, int title) {
        // The long press must be handled, and the context menu is read as the list of the latest
        // dialog, its items being MenuItems compared by title text.
        assertTrue(row(screen, row).performLongClick());
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
                // Clicks by position with no view; returning here keeps the fail below for the
                // case where no title matched.
                items.performItemClick(null, i, i);
                return;
            }
        }
        fail("no entry " + screen.getString(title));
    }

    /** Asks for the row's track info and returns the window of the dialog that shows it. */
    Window trackInfo(T screen, int row) throws Exception {
        contextMenu(screen, row, R.string.audio_context_menu_track_info);
        // When the screen reports no lookup the dialog is taken as it stands; otherwise the wait
        // is at most 10 seconds and a timeout throws, failing the test.
        TrackInfoTask<?, ?> task = trackInfoTask(screen);
        if (task != null) {
            task.get(10, TimeUnit.SECONDS);
            // Run again so the lookup's result reaches the dialog before its window is read.
            Host.run();
        }
        return ShadowDialog.getLatestDialog().getWindow();
    }

    @Test
    public void upGoesBackToTheLauncher() {
        T screen = start().get();
        // The action bar must show the Up arrow, checked as one bit of the display options.
        assertTrue((screen.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up must start Activity000 and finish the screen.
        assertEquals(Activity000.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void showsTheTracksSavesThemAndLoadsTheSavedListNextTime() throws Exception {
        ActivityController<T> first = start();
        assertEquals(Arrays.asList(track(0), track(1)), Arrays.asList(title(first.get(), 0), title(first.get(), 1)));
        // Destroying and running the host lets the screen write its list before the file is read.
        first.pause().stop().destroy();
        Host.run();
        File saveFile = new File(app.getFilesDir(), file);
        String saved = new String(Files.readAllBytes(saveFile.toPath()), UTF_8);
        assertTrue(saved, saved.contains("\"title\":\"" + track(1) + "\""));
        // Renaming the second track in the file proves the next screen loads the saved list rather
        // than the shipped one.
        Files.write(saveFile.toPath(), saved.replace(track(1), "Edited Tone").getBytes(UTF_8));
        assertEquals("Edited Tone", title(start().get(), 1));
    }

    @Test
    public void playsTheTappedTrackPausesSkipsAndSeeks() {
        ActivityController<T> controller = open();
        T screen = controller.get();
        // Before the manager has delivered the playlist there is nothing to skip in.
        screen.findViewById(R.id.next).performClick();
        assertEquals(screen.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
        // The toast is checked before this run, right after the click.
        Host.run();

        row(screen, 0).performClick();
        Host.run();
        Window window = screen.getWindow();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // 3000 ms shows as "0:03", and the play button is hidden while playing.
        assertEquals(Arrays.asList(track(0), "0:03"), Arrays.asList(text(window, R.id.track_title), text(window, R.id.time_total)));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        // Exactly one notification is posted once playback starts.
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(NotificationManager.class)).size());
        click(screen, R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // Paused, a drag to the middle of the seek bar moves the track there.
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        // x is the middle of the track area: left padding plus half the width left after both
        // paddings, e.g. width 200 with paddings 10 and 10 gives 10 + 90 = 100.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 2f;
        for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
            // A down and an up at the same point, y 5, no meta state, count as a tap on the bar.
            bar.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
        }
        Host.run();
        // Half of 3000 is 1500, and 1500 ms shows as "0:01", so the seconds are cut, not rounded.
        assertEquals(1500, service.getPosition());
        assertEquals("0:01", text(window, R.id.time_current));

        // Play resumes, next moves to the second track and stays playing, prev returns to the
        // first.
        click(screen, R.id.play);
        click(screen, R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(track(1), text(window, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals(track(0), service.getCurrentTitle());
    }

    @Test
    public void shuffleAndRepeatFromTheMenuAreKeptForTheNextLaunch() {
        ActivityController<T> first = start();
        menu(first.get(), R.id.shuffle_mode_on);
        // Repeat single is checked on the service before repeat all, so each menu choice must
        // reach the service at once.
        menu(first.get(), R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        menu(first.get(), R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        // The modes must survive the screen's teardown to be restored on the next launch.
        first.pause().stop().destroy();
        Host.run();

        T second = start().get();
        Menu options = shadowOf(second).getOptionsMenu();
        // The second launch checks the saved menu items and pushes the saved modes to the service.
        assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Arrays.asList(Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS),
                Arrays.asList(service.getPlaylistMode(), service.getRepeatMode()));
        menu(second, R.id.shuffle_mode_off);
        menu(second, R.id.repeat_mode_off);
        // The preference file is named after AudioActivity whatever the screen, and the modes are
        // stored as their enum names.
        SharedPreferences prefs = app.getSharedPreferences("com.LanvoTor.LaguDJButuhKasihSayang.AudioActivity", Context.MODE_PRIVATE);
        assertEquals(Arrays.asList("SEQUENTIAL", "OFF"), Arrays.asList(prefs.getString("PLAYLIST_MODE", null), prefs.getString("REPEAT_MODE", null)));
        assertEquals(Arrays.asList(Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF),
                Arrays.asList(service.getPlaylistMode(), service.getRepeatMode()));
    }

    @Test
    public void showsTheTagsOfAnAsset() throws Exception {
        // A device reads the tags from the file; here they are told for the asset's place in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // The asset's descriptor, start offset and length must match what the screen hands the
        // retriever, and the transform above makes the key depend only on the offset.
        AssetFileDescriptor afd = app.getAssets().openFd(name + "/tone1.wav");
        DataSource tone = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        // Four tags are set; the description still comes from the playlist.
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tests");
        ShadowMediaMetadataRetriever.addMetadata(tone, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Window info = trackInfo(start().get(), 0);
        assertEquals(taggedInfo(), Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text), shown(info, R.id.album_text),
                shown(info, R.id.year_text), shown(info, R.id.description_text)));
    }

    @Test
    public void turnedWhileAnAssetsInfoIsReadTheScreenComesBackWithItsTracks() {
        ActivityController<T> first = start();
        choose(first.get(), 0, R.string.audio_context_menu_track_info);
        Bundle state = new Bundle();
        // The info entry was chosen without running the host, so the state is saved while the
        // lookup is still pending.
        first.saveInstanceState(state);
        // Android keeps the showing progress dialog (3) in the state and prepares it again before the new screen's
        // playlist has loaded; Robolectric's own showDialog keeps no dialogs.
        Bundle dialogs = new Bundle();
        dialogs.putIntArray("android:savedDialogIds", new int[] { 3 });
        dialogs.putBundle("android:dialog_3", ShadowDialog.getLatestDialog().onSaveInstanceState());
        state.putBundle("android:savedDialogs", dialogs);
        first.pause().stop().destroy();
        // Recreated from the saved bundle and recorded for teardown, since it bypasses open.
        ActivityController<T> second = Robolectric.buildActivity(screenClass).setup(state);
        screens.add(second);
        Host.run();
        // After the host runs, the rebuilt screen must still list the shipped tracks.
        assertEquals(track(1), title(second.get(), 1));
    }

    @Test
    public void anAssetWithoutTagsShowsItsTitleAndDescription() throws Exception {
        // Row 1 has no tags, so the artist is hidden (null) and the description is the shipped
        // one.
        Window info = trackInfo(start().get(), 1);
        assertEquals(Arrays.asList(untaggedTitle(track(1)), null, "A short high test tone."),
                Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text), shown(info, R.id.description_text)));
    }

    @Test
    public void aStreamWithoutAStatsPageShowsItsInfoAndIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        // Port 0 takes a free port; requests to "/7.html" are counted by the handler.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            asked.incrementAndGet();
            byte[] body = "<html><body>no stats here</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        T screen = startWith("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "live");
        // The dialog is opened twice and closed with its positive button each time; the page must
        // be fetched once, so the second ask reuses the first answer and again shows no stats
        // (null).
        for (int ask = 1; ask <= 2; ask++) {
            Window info = trackInfo(screen, 0);
            assertEquals(Arrays.asList("Radio", null, "About Radio"),
                    Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.shoutcast_text), shown(info, R.id.description_text)));
            ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
            Host.run();
        }
        assertEquals(1, asked.get());
    }

    @Test
    public void aLiveStreamShowsItsListenersAndCannotBeARingtone() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            // Matching the expected text: 12 listeners, 1 for online, 30 peak, 100 maximum, 9
            // unique, 128 kbit/s, then the song.
            byte[] body = "<html><body>12,1,30,100,9,128,Artist - Song</body></html>".getBytes(UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        T screen = startWith("http://127.0.0.1:" + server.getAddress().getPort() + "/stream", "Radio", "live");
        Window info = trackInfo(screen, 0);
        // The stream title and the current song are joined by a blank line.
        assertEquals("Radio\n\nArtist - Song", text(info, R.id.title_text));
        assertEquals("The stream is online.\nListeners: 12 (9 unique)\nPeak listeners: 30\nMaximum listeners: 100\nBitrate: 128 kbit/s",
                text(info, R.id.shoutcast_text));

        // Storage is mounted and writable, so only the live-stream check can refuse; the toast
        // names the ringtone type.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        contextMenu(screen, 0, R.string.audio_context_menu_ringtone);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setsATrackAsRingtoneOnceSettingsStoragePermissionAndStorageAllowIt() {
        // Robolectric's media store enforces scoped storage, which a targetSdk 28 app is not under.
        ShadowContentResolver.registerProviderInternal("media", null);
        AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // WRITE_SETTINGS is refused, so the first attempt must send the user to the settings
        // screen.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        T screen = start().get();
        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        Host.run();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS + " package:" + app.getPackageName(), settings.getAction() + " " + settings.getData());

        // The user allows it; the screen then asks for the storage permission.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result code is 0, so the screen goes on by checking the op again, not by the code.
        shadowOf(screen).receiveResult(settings, 0, null);
        // The storage permission request uses request code 1.
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                new int[] { PackageManager.PERMISSION_GRANTED });
        // Storage is still unmounted, so the attempt ends with this toast.
        assertEquals(screen.getString(R.string.unable_to_set_no_external_storage, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Mounted and with both grants in place, the second attempt needs no further prompts.
        contextMenu(screen, 1, R.string.audio_context_menu_ringtone);
        // SetRingtoneService copied the second track from the playlist's folder and made it the ringtone.
        ContentValues entry = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Arrays.asList(track(1), true, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone2.wav").getPath()),
                Arrays.asList(entry.getAsString(MediaStore.MediaColumns.TITLE), entry.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE), entry.getAsString(MediaStore.MediaColumns.DATA)));
        // Media-store entries are numbered in insert order: 1 for this ringtone, 2 for the alarm
        // set next from row 0.
        assertEquals("content://media/external/audio/media/1", Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
        contextMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        assertEquals("content://media/external/audio/media/2", Settings.System.getString(app.getContentResolver(), Settings.System.ALARM_ALERT));
    }

    @Test
    public void sharesATrackAndWhatPlays() {
        T screen = start().get();
        contextMenu(screen, 1, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The share text is "Listening to " plus the row's title, sent as plain text.
        assertEquals(Arrays.asList(Intent.ACTION_SEND, "text/plain", "Listening to " + track(1)),
                Arrays.asList(share.getAction(), share.getType(), share.getStringExtra(Intent.EXTRA_TEXT)));
        row(screen, 0).performClick();
        Host.run();
        // From the options menu the share names what is playing, the first track after tapping row
        // 0.
        menu(screen, R.id.share);
        assertEquals("Listening to " + track(0), shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshRebuildsTheListFromTheTracksAndGotoTellsNothingPlays() throws Exception {
        // The saved one-track list shows "Old"; refresh replaces it with the shipped tracks and
        // saves them.
        T screen = startWith("old.wav", "Old", "file");
        assertEquals("Old", title(screen, 0));
        menu(screen, R.id.refresh);
        assertEquals(Arrays.asList(track(0), track(1)), Arrays.asList(title(screen, 0), title(screen, 1)));
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), file).toPath()), UTF_8).contains(track(1)));
        // Nothing has played, so going to the current track only shows a toast.
        menu(screen, R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMissingAssetReportsTheErrorAndShowsItsInfoWithoutTags() throws Exception {
        T screen = startWith("missing.wav", "Gone", "file");
        row(screen, 0).performClick();
        Host.run();
        // The missing asset leaves the service Stopped and the title reports the failure.
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("Unable to play Gone", text(screen.getWindow(), R.id.track_title));
        Window info = trackInfo(screen, 0);
        // The info dialog still opens, with the untagged title and the playlist description.
        assertEquals(Arrays.asList(untaggedTitle("Gone"), "About Gone"), Arrays.asList(text(info, R.id.title_text), text(info, R.id.description_text)));
    }
}
