package com.solteren.grande.songs;

/**
 * A store of cache items keyed by id (the URI of the audio file), with the paths their files
 * are kept under.
 */
public interface CacheStore {

    /**
     * Hears every status change of an item in the store.
     */
    interface CacheListener {
        /**
         * file is the id of the item whose status changed.
         */
        void onStatusChanged(String file, CacheItem.CacheStatus status);
    }

    CacheItem getItem(String id);

    String getDirectory();

    void setListener(CacheListener listener);

    void setProgress(String id, int progress);

    void setStatusWithProgress(String id, int progress, CacheItem.CacheStatus status);

    void setStatus(String id, CacheItem.CacheStatus status);

    void setTempPath(String id, String tempPath);

    void setDownloaded(String id, boolean downloaded);

    boolean contains(String id);

    boolean isDownloaded(String id);

    CacheItem.CacheStatus getStatus(String id);

    String getPath(String id);

    String getFileName(String id);

    String createTempPath(String id);
}
