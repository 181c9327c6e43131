/*
 * Keeps one CacheItem per id in a hash map, together with the folder the cached files go to, and
 * serves them through the CacheStore calls. Every setter goes through item(), which adds a missing
 * entry. The getters fall back to a new empty item and leave the map unchanged, so only writes
 * make contains() true. Only setStatus tells the listener. writeToParcel and CREATOR must keep the
 * same field order: directory, entry count, then for each entry the id, status name, progress,
 * downloaded as 0 or 1, and temp path.
 */
package com.solteren.grande.songs;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache items keyed by the URI they are downloaded from, and the directory their files are
 * kept in. The listener is not parcelled.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * Holds only the ids that a setter or createFromParcel has touched.
     */
    private final HashMap<String, CacheItem> items = new HashMap<String, CacheItem>();
    /**
     * The app's cache folder on a device, where java.io.tmpdir points, so no Context is needed.
     */
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /**
     * Null until setListener is called; setStatus skips the call then, and no other setter uses
     * it.
     */
    private CacheStore.CacheListener listener;

    /**
     * The item for the id, added when it is not there yet.
     */
    private CacheItem item(String id) {
        CacheItem item = items.get(id);
        if (item == null) {
            item = new CacheItem();
            items.put(id, item);
        }
        return item;
    }

    @Override
    public final CacheItem getItem(String id) {
        CacheItem item = items.get(id);
        // The fallback is not stored, so changes made to it are lost and contains(id) stays false.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        return directory;
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String id, int progress) {
        item(id).progress = progress;
    }

    @Override
    public final void setStatusWithProgress(String id, int progress, CacheItem.CacheStatus status) {
        // Progress is set first, so a listener woken by setStatus already finds the new progress
        // on the item.
        setProgress(id, progress);
        setStatus(id, status);
    }

    @Override
    public final void setStatus(String id, CacheItem.CacheStatus status) {
        item(id).status = status;
        if (listener != null) {
            listener.onStatusChanged(id, status);
        }
    }

    @Override
    public final void setTempPath(String id, String tempPath) {
        item(id).tempPath = tempPath;
    }

    @Override
    public final void setDownloaded(String id, boolean downloaded) {
        item(id).downloaded = downloaded;
    }

    @Override
    public final boolean contains(String id) {
        return items.containsKey(id);
    }

    @Override
    public final boolean isDownloaded(String id) {
        return getItem(id).downloaded;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String id) {
        return getItem(id).status;
    }

    @Override
    public final String getPath(String id) {
        return new File(directory, getFileName(id)).getPath();
    }

    /**
     * The last segment of the URI, after a hash of the whole URI so that two URIs ending alike
     * get two files.
     */
    @Override
    public final String getFileName(String id) {
        // With no '/' in the id, lastIndexOf gives -1 and the whole id is kept: "u" has hash code
        // 117, so its name is "75_u".
        return Integer.toHexString(id.hashCode()) + "_" + id.substring(id.lastIndexOf('/') + 1);
    }

    @Override
    public final String createTempPath(String id) {
        // The temporary file sits beside the final one, named by adding .tmp to its full path.
        return getPath(id) + ".tmp";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(directory);
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            // Status is stored by enum name, so renaming a constant makes parcels saved earlier
            // unreadable.
            out.writeString(item.status.name());
            out.writeInt(item.progress);
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeString(item.tempPath);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The parcelled folder replaces the tmpdir default set by the field initializer.
            map.directory = in.readString();
            for (int i = in.readInt(); i > 0; i--) {
                CacheItem item = map.item(in.readString());
                // An unknown name throws IllegalArgumentException, which AudioCacheLoader turns
                // into its ERROR broadcast.
                item.status = CacheItem.CacheStatus.valueOf(in.readString());
                item.progress = in.readInt();
                item.downloaded = in.readInt() != 0;
                item.tempPath = in.readString();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
