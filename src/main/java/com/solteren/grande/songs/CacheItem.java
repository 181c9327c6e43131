package com.solteren.grande.songs;

/**
 * The state of one cached file: its status, download progress, whether it is downloaded, and
 * the temporary path it is fetched through.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * A new item has status NONE, no progress, is not downloaded and has an empty temp path.
     */
    CacheStatus status = CacheStatus.NONE;
    int progress;
    boolean downloaded;
    String tempPath = "";

    /**
     * A fresh item that is in no store.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
