/*
 * Downloads one URI to one path per intent and announces each step by broadcast, every broadcast
 * carrying the source URI and target path. An existing target is kept and reported as DOWNLOADED
 * at once unless the overwrite extra is true. Otherwise the body streams into a temporary file in
 * the target's folder. A non-200 answer, or a content type starting with any listed unacceptable
 * type, fails before that file is made, and the finished file is renamed onto the target. Any
 * IOException deletes the temporary file and sends ERROR with the exception text instead of
 * DOWNLOADED.
 */
package com.solteren.grande.songs;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Fetches EXTRA_FROM_URI over HTTP to EXTRA_TO_PATH and reports DOWNLOADING, then DOWNLOADED or
 * ERROR, as com.solteren.grande.songs.FileDownloader.broadcast.* broadcasts. The body is written
 * to a temporary file beside the target and only moved there once it is whole.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        File target = new File(toPath);
        Intent broadcastIntent = new Intent();
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        if (intent.getBooleanExtra("com.solteren.grande.songs.extra.OVERWRITE", false) || !target.exists()) {
            // A copy is sent so the shared extras are reused while broadcastIntent keeps no action
            // until the final broadcast.
            sendBroadcast(new Intent(broadcastIntent).setAction("com.solteren.grande.songs.FileDownloader.broadcast.DOWNLOADING"));
            File temp = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
                connection.setRequestProperty("Accept", intent.getStringExtra("com.solteren.grande.songs.extra.ACCEPT_HEADER"));
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
                }
                // String.valueOf turns a missing type into "null"; lower case lets "text/html;
                // charset=utf-8" match a "text/html" entry by prefix.
                String type = String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT);
                ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.solteren.grande.songs.extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null) {
                    for (String mimeType : unacceptable) {
                        if (type.startsWith(mimeType)) {
                            throw new IOException("Unacceptable MIME type " + type);
                        }
                    }
                }
                // The file is created in the target's own folder so that renameTo below stays
                // within one file system; its name starts with the target's name.
                temp = File.createTempFile(target.getName(), ".tmp", target.getParentFile());
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
                    byte[] buffer = new byte[8192];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                }
                // A failed rename becomes an IOException so that the catch removes the temporary
                // file.
                if (!temp.renameTo(target)) {
                    throw new IOException("Unable to move the download to " + toPath);
                }
            } catch (IOException e) {
                if (temp != null) {
                    temp.delete();
                }
                sendBroadcast(new Intent(broadcastIntent).setAction("com.solteren.grande.songs.FileDownloader.broadcast.ERROR")
                        .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, e.toString()));
                // Returning here keeps DOWNLOADED from following ERROR.
                return;
            }
        }
        // Reached after a good download or when an existing file was kept.
        broadcastIntent.setAction("com.solteren.grande.songs.FileDownloader.broadcast.DOWNLOADED");
        broadcastIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        sendBroadcast(broadcastIntent);
    }
}
