package com.LanvoTor.LaguDJButuhKasihSayang;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a track the phone's ringtone, notification or alarm sound: copies it (an asset under the
 * playlist's folder, or a remote file) into the public Ringtones, Notifications or Alarms folder,
 * registers the copy with the media store under that kind and sets it as the default of the type.
 * Answers with a local RINGTONE_SET or ERROR broadcast. The screens check storage, permissions and
 * Settings.System.canWrite before they start it.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.LanvoTor.LaguDJButuhKasihSayang.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without a type extra, the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

        // Starts as ERROR and becomes RINGTONE_SET only when the copy, the registration and the
        // default all succeed. An IOException still sends the ERROR answer.
        String result = PREFIX + "ERROR";
        try {
            File file = copy(item, folder, type);
            Uri uri = register(file, item.title, type);
            if (uri != null) {
                // The default is set only when the media store gave a uri for the copy.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = PREFIX + "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(result);
        // Receivers must list CATEGORY_DEFAULT in their filters too, or the answer does not match
        // them.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** Copies the track into the public folder of the sound type, under its own file name. */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        String directory;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // If the folder cannot be made, the FileOutputStream below throws an IOException.
        dir.mkdirs();
        // The copy is named after the last path segment of the uri, so two tracks with the same
        // file name overwrite each other in the folder.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());

        InputStream in;
        if (item.isAsset()) {
            // Asset uris are relative to the playlist folder when one is set, as on the screens.
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
        } else {
            in = new URL(item.uri).openStream();
        }
        try {
            // Opened only after the source, so a source that cannot be opened leaves no empty file
            // behind.
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /** Enters the file in the media store as a sound of the given type; null if the store refuses it. */
    private Uri register(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        String name = file.getName();
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // Only the flag of the requested type is true; for a type other than these three, none is.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

        // A track set before keeps its entry (deleting the entry would delete the new copy too).
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Looks the copy up by its path, so a copy made again updates the existing entry and
        // reuses its uri.
        Cursor cursor = getContentResolver().query(table, new String[] { BaseColumns._ID },
                MediaStore.MediaColumns.DATA + "=?", new String[] { path }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    getContentResolver().update(uri, values, null, null);
                    return uri;
                }
            } finally {
                cursor.close();
            }
        }
        // insert can return null, and then no default is set and the answer is ERROR.
        return getContentResolver().insert(table, values);
    }
}
