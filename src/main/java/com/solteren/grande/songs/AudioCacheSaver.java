/*
 * Turns the AudioCacheMap from the intent into parcel bytes and writes them to the app-private
 * file named in the intent. It then broadcasts SAVED or ERROR carrying that file name;
 * AudioCacheLoader unmarshalls those bytes back.
 */
package com.solteren.grande.songs;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap in EXTRA_AUDIO_CACHE, as the map parcels itself, to the app's private
 * file EXTRA_FILENAME, and reports com.solteren.grande.songs.AudioCacheSaver.broadcast.SAVED or
 * ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String result = "SAVED";
        Parcel parcel = Parcel.obtain();
        try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
            cache.writeToParcel(parcel, 0);
            // marshall() gives the raw parcel bytes, which AudioCacheLoader reads back whole using
            // the file's length.
            out.write(parcel.marshall());
        } catch (IOException e) {
            result = "ERROR";
        } finally {
            // The parcel is returned to the pool in every case, including a failed write.
            parcel.recycle();
        }
        // The result string picks the action suffix, SAVED or ERROR.
        Intent broadcastIntent = new Intent("com.solteren.grande.songs.AudioCacheSaver.broadcast." + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }
}
