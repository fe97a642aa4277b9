/*
 * Runs SetRingtoneService with the intent extras the screens send, then checks its local broadcast
 * answer, the file it writes in the public ringtones or alarms directory, the media-store insert
 * or update and the system sound setting. The setup collects every answered action into answers
 * and reads the bytes of tone1.wav, which both the asset and the downloaded track must reproduce;
 * set builds the intent, starts the service and runs the host. Three cases: an asset set as the
 * ringtone, a track downloaded from a local HttpServer and set as the alarm over an existing
 * entry, and a missing asset answered with ERROR.
 */
package com.LanvoTor.LaguDJButuhKasihSayang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix of the action names and extra keys the service uses.
     */
    private static final String P = "com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.";
    private final List<String> answers = new ArrayList<>();
    private Application app;
    private byte[] tone;

    @Before
    public void listen() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Robolectric's fake media store enforces scoped storage (no _data), which a targetSdk 28 app
        // is not under; without it the resolver records the inserts.
        ShadowContentResolver.registerProviderInternal("media", null);
        // Both the success and error actions are collected, so a test sees which one came and how
        // many.
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction());
            }
        }, filter);
        try (InputStream in = app.getAssets().open("Audio471545/tone1.wav")) {
            // The expected bytes; the remote test serves these same bytes.
            tone = in.readAllBytes();
        }
    }

    /** Sends the intent the screens send and runs the service. */
    private void set(String uri, String folder, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", new AudioItem(uri, "Tone", "", AudioItem.Source.FILE));
        intent.putExtra(P + "AUDIO_FOLDER", folder);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // Host.run follows so the service has finished before the test asserts.
        app.startService(intent);
        Host.run();
    }

    private String setting(String name) {
        return Settings.System.getString(app.getContentResolver(), name);
    }

    @Test
    public void setsAnAssetAsTheRingtone() throws Exception {
        set("tone1.wav", "Audio471545", RingtoneManager.TYPE_RINGTONE);
        assertEquals(Arrays.asList(P + "RINGTONE_SET"), answers);
        assertArrayEquals(tone, Files.readAllBytes(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_RINGTONES).toPath().resolve("tone1.wav")));
        // The first insert flags only the ringtone column true.
        ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(Arrays.asList(true, false, false), Arrays.asList(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE),
                values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION), values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM)));
        // The setting points at entry 1, the first insert.
        assertEquals("content://media/external/audio/media/1", setting(Settings.System.RINGTONE));
    }

    @Test
    public void downloadsARemoteTrackAsTheAlarmKeepingItsEntry() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        server.start();
        // The media store already lists this file as entry 7.
        shadowOf(app.getContentResolver()).setCursor(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new BaseCursor() {
            @Override
            public boolean moveToFirst() {
                return true;
            }

            @Override
            public long getLong(int column) {
                return 7;
            }

            @Override
            public void close() {
            }
        });
        try {
            set("http://127.0.0.1:" + server.getAddress().getPort() + "/songs/alarm.wav", "Audio471545", RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopped in finally so the port is freed even when the service call throws.
            server.stop(0);
        }
        assertEquals(Arrays.asList(P + "RINGTONE_SET"), answers);
        // The file is named after the URL's last path segment and written under the alarms
        // directory.
        assertArrayEquals(tone, Files.readAllBytes(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_ALARMS).toPath().resolve("alarm.wav")));
        assertEquals(0, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertEquals(true, shadowOf(app.getContentResolver()).getUpdateStatements().get(0).getContentValues()
                .getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        // Only the alarm setting changes, and it points at the existing entry 7.
        assertEquals(Arrays.asList(null, "content://media/external/audio/media/7"),
                Arrays.asList(setting(Settings.System.RINGTONE), setting(Settings.System.ALARM_ALERT)));
    }

    @Test
    public void answersErrorForAMissingAsset() {
        set("missing.wav", "Audio471545", RingtoneManager.TYPE_NOTIFICATION);
        // A missing asset answers ERROR alone and leaves the notification sound unset.
        assertEquals(Arrays.asList(P + "ERROR"), answers);
        assertNull(setting(Settings.System.NOTIFICATION_SOUND));
    }
}
