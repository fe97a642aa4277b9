/*
 * Runs each of the nine per-screen playlist manager services through the intents its screen sends,
 * using Host to start them and local broadcasts to see the outcome. Each Manager record pairs a
 * screen number with its service class and the static setter and getter for the playlist that
 * manager works on, because the accessor names differ between screens. publishEmptyPlaylist sets
 * up an empty keyed playlist; EXPAND fills it from the screen's resource arrays and saves it as a
 * file under the app's files directory, and LOAD reads it back, weighing its saved timestamp
 * against MAX_AGE_MILLISECS. send() turns one batch's broadcasts into a short string such as
 * PLAYLIST_NOT_LOADED:STALE, so one assertion covers a whole outcome sequence.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The nine playlist managers driven as the screens drive them: intents in, broadcasts and files out. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String P = "com.LanvoTor.LaguDJButuhKasihSayang.";
    /**
     * Extra names share one prefix without the screen number, while actions and broadcasts carry
     * it.
     */
    private static final String E = P + "PlaylistManager.extra.";

    /**
     * set and get wrap each manager's static playlist accessors, so every test works on any screen
     * in the same way.
     */
    private record Manager(String screen, Class<? extends Service> service, Consumer<Playlist> set, Supplier<Playlist> get) {
    }

    /**
     * Three screens, 471548, 471552 and 471554, use setLastPlaylist or setLoadedPlaylist instead
     * of setCurrentPlaylist.
     */
    private static final Manager[] MANAGERS = {
        new Manager("471545", Audio471545_PlaylistManager.class, Audio471545_PlaylistManager::setCurrentPlaylist, Audio471545_PlaylistManager::getCurrentPlaylist),
        new Manager("471547", Audio471547_PlaylistManager.class, Audio471547_PlaylistManager::setCurrentPlaylist, Audio471547_PlaylistManager::getCurrentPlaylist),
        new Manager("471548", Audio471548_PlaylistManager.class, Audio471548_PlaylistManager::setLastPlaylist, Audio471548_PlaylistManager::getLastPlaylist),
        new Manager("471549", Audio471549_PlaylistManager.class, Audio471549_PlaylistManager::setCurrentPlaylist, Audio471549_PlaylistManager::getCurrentPlaylist),
        new Manager("471550", Audio471550_PlaylistManager.class, Audio471550_PlaylistManager::setCurrentPlaylist, Audio471550_PlaylistManager::getCurrentPlaylist),
        new Manager("471551", Audio471551_PlaylistManager.class, Audio471551_PlaylistManager::setCurrentPlaylist, Audio471551_PlaylistManager::getCurrentPlaylist),
        new Manager("471552", Audio471552_PlaylistManager.class, Audio471552_PlaylistManager::setLoadedPlaylist, Audio471552_PlaylistManager::getLoadedPlaylist),
        new Manager("471553", Audio471553_PlaylistManager.class, Audio471553_PlaylistManager::setCurrentPlaylist, Audio471553_PlaylistManager::getCurrentPlaylist),
        new Manager("471554", Audio471554_PlaylistManager.class, Audio471554_PlaylistManager::setLastPlaylist, Audio471554_PlaylistManager::getLastPlaylist),
    };

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<Intent> received = new ArrayList<>();

    /** What the screen does before EXPAND: an empty playlist under its key becomes the manager's current one. */
    private static void publishEmptyPlaylist(Manager m) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
        // playlistId is the package prefix plus AudioNNN, and the EXPANDED and LOADED broadcasts
        // are expected to carry it back in PLAYLIST_ID.
        expander.key = "Audio" + m.screen + "/playlist_901011_417767_" + m.screen;
        expander.playlistId = P + "Audio" + m.screen;
        m.set.accept(expander.build());
    }

    /**
     * Looks up an array resource such as Audio471551_track_files by name at run time;
     * getIdentifier returns 0 if no such array exists.
     */
    private int array(Manager m, String name) {
        return context.getResources().getIdentifier("Audio" + m.screen + "_track_" + name, "array", context.getPackageName());
    }

    private Intent intent(Manager m, String action) {
        return new Intent(P + "Audio" + m.screen + ".PlaylistManager.action." + action, null, context, m.service);
    }

    private Intent expand(Manager m, String file) {
        // Passes all four resource arrays and asks for a save after expanding, so one EXPAND
        // yields two broadcasts.
        return intent(m, "EXPAND").putExtra(E + "FILES_RES_ID", array(m, "files")).putExtra(E + "TITLES_RES_ID", array(m, "titles"))
                .putExtra(E + "DESCRIPTIONS_RES_ID", array(m, "descriptions")).putExtra(E + "TRACK_TYPES_RES_ID", array(m, "types"))
                .putExtra(E + "FILENAME", file).putExtra(E + "SAVE_AFTER_EXPANDING", true);
    }

    private Intent load(Manager m, String file, long maxAge) {
        return intent(m, "LOAD").putExtra(E + "FILENAME", file).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
    }

    /** Listens as the screen does, starts the intents, runs the host and tells the broadcasts: NAME or NAME:STATUS. */
    private String send(Manager m, Intent... intents) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(P + "Audio" + m.screen + ".PlaylistManager.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        received.clear();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        for (Intent intent : intents) {
            context.startService(intent);
        }
        Host.run();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        StringBuilder out = new StringBuilder();
        for (Intent intent : received) {
            String status = intent.getStringExtra(E + "STATUS");
            // The greedy pattern drops everything up to the last dot, so an action ending in
            // .broadcast.ERROR becomes ERROR, followed by :STATUS when that extra is present, as
            // in ERROR:CANCELLED_LOADING.
            out.append(out.length() > 0 ? " " : "").append(intent.getAction().replaceAll(".*\\.", ""))
                    .append(status != null ? ":" + status : "");
        }
        return out.toString();
    }

    private String status(Manager m) {
        // The manager's shared preferences file is named after its screen; STATUS holds the
        // outcome of its last load.
        return context.getSharedPreferences(P + "Audio" + m.screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null);
    }

    @Test
    public void everyManagerExpandsTheScreensTracksSavesThemAndLoadsThemBack() {
        // The bound AudioService holds each screen's playlist while it is expanded.
        AudioService service = Host.bind(AudioService.class);
        for (Manager m : MANAGERS) {
            String file = "Audio" + m.screen + "_playlist.json";
            publishEmptyPlaylist(m);
            // The service plays the screen's list, so it takes the expanded one.
            service.setPlaylist(m.get.get());
            assertEquals(m.screen, "PLAYLIST_EXPANDED PLAYLIST_SAVED", send(m, expand(m, file)));
            // Expansion reaches the playlist the service holds, so the service now sees both
            // tracks.
            assertEquals(m.screen, 2, service.getPlaylist().size());
            assertEquals(P + "Audio" + m.screen, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
            Playlist expanded = m.get.get();
            String[] titles = context.getResources().getStringArray(array(m, "titles"));
            assertEquals(2, expanded.size());
            assertEquals("Audio" + m.screen, expanded.folder);
            // Each screen's second track file is the asset tone2.wav.
            assertEquals("tone2.wav", expanded.getUri(1));
            assertEquals(titles[1], expanded.getItem(1).title);
            assertTrue(new File(context.getFilesDir(), file).isFile());

            // Clearing the manager's playlist leaves LOAD as the only way it can come back.
            m.set.accept(null);
            // 86,400,000 ms is 24 hours, and the file was just written, so it counts as fresh.
            assertEquals(m.screen, "PLAYLIST_LOADED", send(m, load(m, file, 86400000L)));
            assertEquals(P + "Audio" + m.screen, received.get(0).getStringExtra(E + "PLAYLIST_ID"));
            assertEquals(file, received.get(0).getStringExtra(E + "FILENAME"));
            Playlist loaded = m.get.get();
            assertTrue(m.screen, loaded.isEqualTo(expanded));
            assertEquals("Audio" + m.screen, loaded.folder);
            assertEquals("FRESH", status(m));
        }
    }

    @Test
    public void loadTellsStaleMissingAndBrokenFilesApart() throws Exception {
        // Index 5 is screen 471551, whose createLoadIntent is used below.
        Manager m = MANAGERS[5];
        publishEmptyPlaylist(m);
        send(m, expand(m, "saved.json"));
        File saved = new File(context.getFilesDir(), "saved.json");
        String json = new String(Files.readAllBytes(saved.toPath()), "UTF-8");
        long now = System.currentTimeMillis();
        // Rewrites the saved timestamp to two days ago, now minus 172,800,000 ms, twice the
        // 24-hour limit, so the load reports STALE and sets no playlist.
        Files.write(saved.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + (now - 2 * 86400000L)).getBytes("UTF-8"));
        m.set.accept(null);
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(m, load(m, "saved.json", 86400000L)));
        assertEquals(null, m.get.get());
        // The load intent a screen hands to AudioService turns the age check off.
        assertEquals("PLAYLIST_LOADED", send(m, Audio471551_PlaylistManager.createLoadIntent(context, "saved.json")));
        assertEquals(2, m.get.get().size());
        // A save time in the future counts as stale too.
        Files.write(saved.toPath(), json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":" + (now + 3600000L)).getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED:STALE", send(m, load(m, "saved.json", 86400000L)));

        // A missing file yields NOT_FOUND, while a truncated JSON file yields ERROR_LOADING.
        assertEquals("PLAYLIST_NOT_LOADED:NOT_FOUND", send(m, load(m, "missing.json", 86400000L)));
        Files.write(new File(context.getFilesDir(), "broken.json").toPath(), "{\"id\":".getBytes("UTF-8"));
        assertEquals("PLAYLIST_NOT_LOADED:ERROR_LOADING", send(m, load(m, "broken.json", 0L)));
    }

    @Test
    public void saveWithoutFilenameAndExpandWithoutPlaylistAreErrors() {
        Manager m = MANAGERS[5];
        publishEmptyPlaylist(m);
        // SAVE without FILENAME is expected to fail as ERROR_SAVING.
        assertEquals("ERROR:ERROR_SAVING", send(m, intent(m, "SAVE")));
        m.set.accept(null);
        // EXPAND with no playlist set fails as ERROR_EXPANDING and writes no file.
        assertEquals("ERROR:ERROR_EXPANDING", send(m, expand(m, "Audio471551_playlist.json")));
        assertFalse(new File(context.getFilesDir(), "Audio471551_playlist.json").exists());
    }

    @Test
    public void cancelStopsALoadThatIsStillQueued() {
        // Index 7 is screen 471553, whose worker thread name is matched below.
        Manager m = MANAGERS[7];
        String file = "Audio471553_playlist.json";
        publishEmptyPlaylist(m);
        send(m, expand(m, file));
        m.set.accept(null);
        // Binding gives the running manager instance, so the test can check that it stopped
        // itself.
        Service manager = Host.bind(m.service);
        // Hold the manager's worker so the cancel arrives while the load waits in its queue.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // The worker's looper is found by its thread name, and pausing it holds the queued
            // load back.
            if (looper.getThread().getName().contains("Audio471553_PlaylistManager")) {
                shadowOf(looper).pause();
            }
        }
        // LOAD and CANCEL start in one batch, so the cancel arrives while the load is queued and
        // only the cancellation error is broadcast.
        assertEquals("ERROR:CANCELLED_LOADING", send(m, load(m, file, 0L), intent(m, "CANCEL")));
        // After cancelling, the manager stops itself and no playlist is set.
        assertTrue(shadowOf(manager).isStoppedBySelf());
        assertEquals(null, m.get.get());
    }
}
