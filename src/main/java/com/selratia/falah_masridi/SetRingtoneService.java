/*
 * Works on its own worker thread, one intent at a time: onHandleIntent reads the item, the asset
 * folder and the ringtone type from the extras, setAsDefault writes the audio into shared storage
 * and registers it, and the outcome goes back as a local broadcast. setAsDefault builds the media
 * store row first, then gets the bytes from openAudio and copies them with copy, by a route that
 * depends on the Android version, and only then hands the new content URI to RingtoneManager.
 */
package com.selratia.falah_masridi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Sets a track as the default ringtone (type 1), notification sound (2) or alarm (4): copies the
 * audio of AUDIO_ITEM (an asset in AUDIO_FOLDER, or a remote file, downloaded) into the shared
 * storage folder for that type, adds it to the media store and makes it the type's default.
 * Broadcasts RINGTONE_SET, or ERROR (also for a live stream, which cannot be set).
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.selratia.falah_masridi.SetRingtoneService.AUDIO_FOLDER");
        // A missing type reads as 0, and setAsDefault treats any value other than 1 or 2 as an
        // alarm when it picks the folder.
        int type = intent.getIntExtra("com.selratia.falah_masridi.SetRingtoneService.RINGTONE_TYPE", 0);
        // Starts as ERROR, so a null item, a live stream or a caught failure all broadcast ERROR;
        // only a setAsDefault that returns normally turns it into RINGTONE_SET.
        String result = "ERROR";
        if ((item != null) && !item.type.isLiveStream()) {
            try {
                setAsDefault(item, folder, type);
                result = "RINGTONE_SET";
            }
            catch (IOException | SecurityException e) {
                e.printStackTrace();
            }
        }
        // Receivers filter on the full action, the prefix plus RINGTONE_SET or ERROR, and their
        // filter must also list the default category added on the next line.
        Intent broadcast = new Intent("com.selratia.falah_masridi.SetRingtoneService." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void setAsDefault(AudioItem item, String folder, int type) throws IOException {
        // Type 1 (TYPE_RINGTONE) picks the ringtones folder, type 2 (TYPE_NOTIFICATION) the
        // notifications folder, and every other value the alarms folder.
        String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
            : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_ALARMS;
        // The URI's last path segment, such as tone.wav for a remote file, names the stored file
        // and supplies the extension the MIME type is looked up by (wav here).
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
            MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
        // For types 1, 2 and 4, exactly one of these three kind flags is true, and the file is not
        // marked as music.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri uri;
        try (InputStream in = openAudio(item, folder, name)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Shared storage is written through the media store, which places the file.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // From Android 10 on, the row is inserted first and the file is written through
                // the content URI it returns; with no URI nothing is copied, and the check after
                // this block throws.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream out = resolver.openOutputStream(uri)) {
                        copy(in, out);
                    }
                }
            }
            else {
                // Before Android 10 the file is written straight into the public folder, replacing
                // any file of the same name, and only then inserted, with its path in DATA.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                try (OutputStream out = new FileOutputStream(file)) {
                    copy(in, out);
                }
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                // getContentUriForPath chooses the media table that matches where the file lies.
                uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
        }
        // Either route arrives here without a URI when the media store refuses the row; the
        // IOException then becomes an ERROR broadcast.
        if (uri == null) {
            throw new IOException("The media store did not take " + name);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
    }

    /** The item's audio: the asset, or the remote file downloaded into the app's cache. */
    private InputStream openAudio(AudioItem item, String folder, String name) throws IOException {
        if (item.isAsset()) {
            // Asset paths are taken relative to folder when one is given: folder audio with uri
            // chime.mp3 opens audio/chime.mp3, while a null or empty folder opens chime.mp3.
            return getAssets().open(((folder == null) || folder.isEmpty()) ? item.uri : folder + "/" + item.uri);
        }
        // A remote file is fetched into the cache directory under the same last-segment name, and
        // the returned stream reads that copy.
        File file = new File(getCacheDir(), name);
        FileFetcher.fetch(item.uri, file, "audio/*", Collections.singletonList("text/html"),
            new FileFetcher.DownloadListener() {
                @Override
                public boolean reportProgress(long bytesDownloaded) {
                    return false;
                }

                @Override
                public void setTotalBytes(long totalBytes) {
                }

                @Override
                public int getBufferSize() {
                    return Integer.MAX_VALUE;
                }
            });
        return new FileInputStream(file);
    }

    /**
     * Copies in 8 KB chunks until read returns -1; it closes neither stream, which the callers'
     * try blocks do.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
    }
}
