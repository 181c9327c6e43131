package com.solteren.grande.songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the app's private file EXTRA_FILENAME, as AudioCacheSaver wrote it, into a new
 * AudioCacheMap and reports com.solteren.grande.songs.AudioCacheLoader.broadcast.LOADED with the
 * map in EXTRA_AUDIO_CACHE, or ERROR when the file is missing or unreadable.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        Intent broadcastIntent = new Intent("com.solteren.grande.songs.AudioCacheLoader.broadcast.LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        Parcel parcel = Parcel.obtain();
        try (DataInputStream in = new DataInputStream(openFileInput(filename))) {
            // Sized from the same file the stream reads, so readFully takes the whole file into
            // one buffer.
            byte[] data = new byte[(int) getFileStreamPath(filename).length()];
            in.readFully(data);
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end, so the map has to be read from the start.
            parcel.setDataPosition(0);
            broadcastIntent.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.CREATOR.createFromParcel(parcel));
        } catch (IOException | RuntimeException e) {
            // a missing file, or one that does not hold a parcelled map
            broadcastIntent.setAction("com.solteren.grande.songs.AudioCacheLoader.broadcast.ERROR");
        } finally {
            // Recycled on both outcomes, after the map has been read out of it.
            parcel.recycle();
        }
        // Sent in every case with the filename, so a receiver can tell which load ended.
        sendBroadcast(broadcastIntent);
    }
}
