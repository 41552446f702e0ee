/*
 * Makes a track the system default sound of one type by copying its audio into that type's shared
 * folder and listing the copy in the media store. onHandleIntent checks the extras and maps the
 * type to a folder with getDirectory. It then calls store, which reads the bytes through open and
 * writes them with copy. A null intent, an unknown type or any failure along that path still sends
 * a reply, ERROR instead of RINGTONE_SET.
 */
package net.mivorio.dev715649.app1006548;

import android.app.IntentService;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes a track the ringtone, notification sound or alarm sound. The sound, a bundled asset, the
 * cached download or the remote file, is copied to the shared folder of that sound type, listed in
 * the media store and set as the default. Replies RINGTONE_SET or ERROR by local broadcast.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "net.mivorio.dev715649.app1006548.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        if (intent != null) {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            // A missing type reads as 0, which matches none of the RingtoneManager types, so
            // getDirectory gives null and the reply is ERROR.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            String directory = getDirectory(type);
            if (item != null && item.uri != null && directory != null) {
                try {
                    Uri uri = store(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), directory, type);
                    if (uri != null) {
                        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                        set = true;
                    }
                } catch (IOException | RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        Intent reply = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Only the three single types have a folder; a combined type such as TYPE_ALL gives null and
     * is refused.
     */
    private static String getDirectory(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return null;
        }
    }

    /**
     * Copies the sound into the shared folder of its type and lists it in the media store as a
     * sound of that type. From Android 10 the media store writes the file; before, the file is
     * written beside the others and its row added, or updated when it is there already.
     */
    private Uri store(AudioItem item, String folder, String directory, int type) throws IOException {
        InputStream in = open(item, folder);
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null)
            name = item.title;
        // An unknown extension leaves MIME_TYPE out of the row.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        if (mimeType != null)
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        // Exactly one of the three flags is true, the one matching the requested type.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // From Android 10 the media store writes the file: RELATIVE_PATH puts it in the type's
        // folder, and the stream opened on the new row receives the bytes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            Uri uri = getContentResolver().insert(table, values);
            if (uri != null)
                copy(in, getContentResolver().openOutputStream(uri));
            else
                in.close();
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The source is closed before throwing, because copy, which would close it, is never
        // reached.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            in.close();
            throw new IOException("Unable to create " + dir);
        }
        // A file of the same name is overwritten, so its existing media store row is looked up by
        // path and updated rather than duplicated.
        File file = new File(dir, name);
        copy(in, new FileOutputStream(file));
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Cursor cursor = getContentResolver().query(table, new String[]{BaseColumns._ID},
                MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                Uri uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                getContentResolver().update(uri, values, null, null);
                return uri;
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        // With no row for the path a new one is inserted; a null result again ends in ERROR.
        return getContentResolver().insert(table, values);
    }

    /**
     * Both streams are closed even when a read or write fails, so callers hand ownership of both
     * to this method.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
        } finally {
            in.close();
            out.close();
        }
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        // Folder "sounds" and uri "bell.mp3" open "sounds/bell.mp3"; a null or empty folder opens
        // the uri alone.
        if (item.isAsset())
            return getAssets().open(folder == null || folder.length() == 0 ? item.uri : folder + "/" + item.uri);
        // A copy already cached by AudioService is read from disk instead of being downloaded
        // again.
        String cached = AudioService.getCachedPath(item.uri);
        if (cached != null)
            return new FileInputStream(cached);
        HttpURLConnection connection = (HttpURLConnection) new URL(item.uri).openConnection();
        int code = connection.getResponseCode();
        // Any status other than 200, such as 404, frees the connection and throws "HTTP 404 for"
        // the URI.
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + item.uri);
        }
        return connection.getInputStream();
    }
}
