package com.LanvoTor.LaguDJButuhKasihSayang;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of tracks with the current index, the shuffle and repeat modes and the playback
 * state of the service that plays it. The id names the screen that owns the list; the name is the
 * playlist key, whose first part is the asset folder of its tracks.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistBuildMode { AUTOMATIC }

    /** Why the playlist moves on: the user asked, or the current track ended. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id = "";
    public String name = "";
    public String folder = "";
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Settings the playlist managers carry over into an expanded playlist.
    public String author, link, description, coverArt, details, source, extras, title, subtitle, genre, category;
    public String grouping, randomMode, sortOrder, baseName;
    public String[] filePaths, titles, descriptions, trackTypes;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex does not check the range, so callers read the
     * track through getItem, which gives null for an index outside the list.
     */
    private int currentIndex = -1;

    private Playlist(String id, String name) {
        this.id = id == null ? "" : id;
        this.name = name == null ? "" : name;
        // folder is the part of the name before the first slash, or "" when there is no slash:
        // "rock/top" gives "rock".
        int slash = this.name.indexOf('/');
        this.folder = slash < 0 ? "" : this.name.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        // False for -1 or any index outside the list, so a list with no current track has no
        // current row.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Compares uris with TextUtils.equals, so a null uri matches a track whose uri is null.
     * indexOf compares by isSameTrack instead.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    /** Puts the tracks in a random order; the current track moves to the front and stays current. */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        // The current item is found again by reference after the shuffle and moved to the front.
        // With no current track, currentIndex is left unchanged.
        Collections.shuffle(items);
        if (current != null) {
            items.remove(current);
            items.add(0, current);
            currentIndex = 0;
        }
    }

    /** Moves to the previous track; from the first one only when all tracks repeat. */
    public void previous() {
        // At the first track without repeat-all, or in an empty list, the index stays where it is.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
        }
    }

    /**
     * Moves to the track that plays next and tells whether there is one. A track that ends is played
     * again when it repeats; past the last track the list starts over when asked by the user or
     * when all tracks repeat (reshuffled in shuffle mode), and otherwise playback ends.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // A repeating track is kept only when it ended by itself; a manual next still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            // Reset before shuffling, so shuffle finds no current track and does not pin the old
            // one to the front.
            currentIndex = -1;
            if (playlistMode == PlaylistMode.SHUFFLE) {
                shuffle();
            }
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** The same playlist (the same owner), whatever its tracks. */
    public boolean isSameAs(Playlist other) {
        // Compares only ids, so two playlists with different names or tracks can still be the
        // same.
        return other != null && id.equals(other.id);
    }

    /** The same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        return other instanceof Playlist && isSameAs((Playlist) other) && matchesPlaylist((Playlist) other);
    }

    /** The same tracks in the same order. */
    public boolean matchesPlaylist(Playlist other) {
        // Checking the sizes first keeps the loop below within both lists.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameTrack(other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Called before playlists are compared. Playlists share no static state, so there is nothing to
     * bring in line.
     */
    public static void checkConsistency() {
    }

    /**
     * A playlist with tracks other than live streams is expandable: the manager builds it in the
     * background, saves it and refreshes it. A list of live streams only is built where it is shown.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < files.length; i++) {
            // Files beyond the end of the types array pass null to fromType. An empty file list is
            // never expandable.
            if (!AudioItem.Source.fromType(i < types.length ? types[i] : null).isLive()) {
                return true;
            }
        }
        return false;
    }

    /** Builds a playlist from the four track arrays, in the background when a manager runs it. */
    public static class PlaylistExpander {
        public String key;
        public PlaylistBuildMode buildMode = PlaylistBuildMode.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String playlistId;
        public String author, link, description, coverArt, details, source, extras, title, subtitle, genre, category;
        public String grouping, randomMode, sortOrder, baseName;
        public String[] basePlaylistFilePaths, basePlaylistTitles, basePlaylistDescriptions, basePlaylistTrackTypes;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /**
         * The context is not used. playlistId and key stay null, and the Playlist constructor
         * turns them into empty strings.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.playlistId = id;
            this.key = name;
        }

        public PlaylistExpander withResources(Context context, int files, int titles, int descriptions, int types) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(files), resources.getStringArray(titles),
                    resources.getStringArray(descriptions), resources.getStringArray(types));
        }

        /** Adds a track for each file; a missing title or description is empty, a missing type a file. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = PlaylistLoader.LoadState.RUNNING;
            // Checks for a cancel before each file. state is volatile, so a cancel made on another
            // thread is seen here, and the items added before it are kept.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], i < titles.length ? titles[i] : "",
                        i < descriptions.length ? descriptions[i] : "",
                        AudioItem.Source.fromType(i < trackTypes.length ? trackTypes[i] : null)));
            }
            // A cancel made during the loop is not overwritten by DONE.
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.DONE;
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(playlistId, key);
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            // The item list is copied, so each build gets its own list, but the AudioItems
            // themselves are shared.
            playlist.items.addAll(items);
            // A new playlist has no current track, so the shuffle only reorders it and
            // currentIndex stays -1.
            if (playlistMode == PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /** Writes a playlist to a JSON file in the app's files dir with its save time, and reads it back. */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in ms. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing one throws FileNotFoundException, a broken one IOException. */
        public void load(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try (FileInputStream in = context.openFileInput(file)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                // Stops reading on a cancel. The check below then returns with the state still
                // CANCELLED.
                while ((count = in.read(buffer)) > 0 && !isCancelled()) {
                    bytes.write(buffer, 0, count);
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // Every key is required. A missing key throws JSONException and an unknown enum
                // name throws IllegalArgumentException; both are rethrown below as IOException.
                timestamp = json.getLong("timestamp");
                playlist = new Playlist(json.getString("id"), json.getString("name"));
                playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // Stored as saved and not checked against the number of items.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("uri"), track.getString("title"),
                            track.getString("description"), AudioItem.Source.valueOf(track.getString("source")));
                    item.artist = track.getString("artist");
                    item.album = track.getString("album");
                    item.year = track.getString("year");
                    playlist.items.add(item);
                }
                state = LoadState.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + file, e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        /** The playlist read by load. */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        public void save(Context context, String file) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONObject out = new JSONObject();
                // The save time, which load reads back into timestamp.
                out.put("timestamp", System.currentTimeMillis());
                out.put("id", playlist.id);
                out.put("name", playlist.name);
                out.put("playlistMode", playlist.playlistMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    // Writes the same keys that load requires, so a key added here must also be
                    // read there, and the other way round.
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("source", item.source.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                out.put("items", tracks);
                // The JSON is complete before the file is opened, so a JSONException leaves the
                // old file untouched. MODE_PRIVATE replaces the old contents.
                try (FileOutputStream stream = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Playlist not written", e);
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
