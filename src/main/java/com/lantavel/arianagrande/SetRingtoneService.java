/*
 * Each request runs on the IntentService worker thread. It reads the item, the asset folder and
 * the sound type from the intent, registers a media store row flagged for that type, copies the
 * track's bytes into it, and makes the row's URI the default sound for the type. From Android Q
 * the media store creates the file from a relative path; before Q the file is written straight
 * into the public folder and its path registered. An IOException or RuntimeException turns the
 * result into ERROR, and in either case a local broadcast reports the outcome with the type.
 */
package com.lantavel.arianagrande;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (an asset, or a remote file) into the shared folder for its kind of sound,
 * registers it with the media store, and makes it the default ringtone, notification or alarm
 * sound. Answers RINGTONE_SET or ERROR, with the type.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.lantavel.arianagrande.SetRingtoneService.AUDIO_FOLDER");
        // Without a type extra the track becomes the ringtone; a type other than notification or
        // alarm also lands in the ringtones folder.
        final int type = intent.getIntExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        try {
            final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
            // An asset keeps the last element of its path; a URL gets the name URLUtil guesses
            // from it, and that name's extension also drives the MIME type below.
            final String name = item.isAsset() ? new File(item.location).getName() : URLUtil.guessFileName(item.location, null, null);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final Uri uri;
            final OutputStream target;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The media store places the copy in the shared folder.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // The stream can only be opened once the row exists, since it writes through the
                // row's URI.
                target = uri != null ? getContentResolver().openOutputStream(uri) : null;
            } else {
                final File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                final File file = new File(dir, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                target = new FileOutputStream(file);
                // Before Q the FileOutputStream creates the file before the row is inserted, and
                // the DATA column tells the store where it is.
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // Either failure lands in the catch below and is reported as ERROR.
            if (uri == null || target == null) {
                throw new IOException("Unable to register " + name);
            }
            // Assets open relative to the folder when one is given: folder "tones" with location
            // "a.ogg" opens "tones/a.ogg".
            final String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.location : item.location;
            try (InputStream in = item.isAsset() ? getAssets().open(assetPath) : new URL(item.location).openStream();
                 OutputStream out = target) {
                final byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            // The default changes only after the whole copy has been written and both streams
            // closed.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in RINGTONE_SET or ERROR; the type extra lets a receiver tell which
        // sound it was about.
        final Intent broadcastIntent = new Intent("com.lantavel.arianagrande.SetRingtoneService." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.lantavel.arianagrande.SetRingtoneService.RINGTONE_TYPE", type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
