/*
 * Android service that keeps a map of audio cache items keyed by source URI and forwards every
 * CacheStore call to that map. Downloading, saving and loading the map are handed to other
 * services through startService, and their result broadcasts come back to three inner receivers
 * registered in onCreate. Those receivers update item state and send the service's own ACTION_
 * broadcasts. Save and load run one at a time: a load asked for during a save waits in
 * pendingFilename until the saver reports back. onDestroy unregisters the receivers, saves the map
 * under the last loaded name and drops the map.
 */
package com.solteren.grande.songs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

public class AudioCacheService extends Service implements CacheStore {

    /**
     * The receivers are null until onCreate registers them and null again after onDestroy; the
     * null checks in both methods keep each one registered at most once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Held on the service rather than on the map, so it survives the map being swapped out by a
     * load; it is told of each status change after the STATUS_CHANGE broadcast.
     */
    private CacheStore.CacheListener listener;

    private final Handler handler = new Handler();

    /**
     * Name of the file the current map was loaded from, set only by a LOADED broadcast; onDestroy
     * saves back to it, and while it is empty saveCache does nothing.
     */
    String cacheFilename = "";
    /**
     * A load that was asked for while a save was running; empty when nothing is waiting.
     */
    String pendingFilename = "";
    /**
     * The receivers compare incoming file names against these, so a result for any other name is
     * ignored, including results from a request that a newer one replaced.
     */
    private String savingFilename;
    private String loadingFilename;
    private boolean saving;
    private boolean loading;

    /**
     * Replaced as a whole by a LOADED broadcast and set to null in onDestroy, which is why every
     * forwarding method checks it for null.
     */
    CacheStore cache = new AudioCacheMap();

    /**
     * Turns AudioCacheLoader results into this service's broadcasts; all three outcomes end the
     * load so a new load of the same name is no longer dropped by loadCache.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.solteren.grande.songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFilename)) return;
                cacheFilename = filename;
                // The parcelled map replaces the old one entirely, so the old items and their
                // statuses are discarded.
                cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                // Clears a waiting request for this same file so the saver receiver does not load
                // it a second time.
                if (filename.equals(pendingFilename)) {
                    pendingFilename = "";
                }
                // The freshly unparcelled map has no listener, so the relay set up in onCreate has
                // to be attached again or status changes would stop being broadcast.
                cache.setListener(new CacheStore.CacheListener() {
                    @Override
                    public final void onStatusChanged(String file, CacheItem.CacheStatus status) {
                        broadcastStatusChange(file, status);
                        if (listener != null) {
                            listener.onStatusChanged(file, status);
                        }
                    }
                });
                broadcastCacheLoaded(filename);
                loading = false;
                loadingFilename = "";
            } else if ("com.solteren.grande.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFilename)) return;
                broadcastCancelled(filename);
                loading = false;
                loadingFilename = "";
            } else if ("com.solteren.grande.songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(loadingFilename)) return;
                // The loader's error gives no message, so the generic error broadcast with an
                // empty file is sent.
                broadcastError();
                loading = false;
                loadingFilename = "";
            }
        }
    }

    /**
     * Turns AudioCacheSaver results into this service's broadcasts; whatever the outcome, the save
     * ends and any waiting load is started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if ("com.solteren.grande.songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || !filename.equals(savingFilename)) return;
                broadcastCacheSaved(filename);
				saving = false;
				savingFilename = "";
                // Example: loadCache("b") during a save of "a" sets pendingFilename to "b"; when
                // "a" reports SAVED, saving is false again, so loadCache("b") starts the loader
                // and clears the pending name itself.
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.solteren.grande.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastCancelled(filename);
                saving = false;
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.solteren.grande.songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra(EXTRA_FILENAME);
                if (filename == null || !filename.equals(savingFilename)) return;
                broadcastError();
                saving = false;
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            }
        }
    }

    /**
     * Maps FileDownloader broadcasts onto the status of the item with the same source URI; URIs
     * that are empty or not in the map are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

    	@Override
    	public void onReceive(Context context, Intent intent) {
            String fromUri;
            String toPath;
            String action = intent.getAction();
            // DOWNLOADING is tested by its own if, so the chain below is still evaluated
            // afterwards, but none of its actions can match.
            if ("com.solteren.grande.songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    broadcastDownloading(fromUri, toPath);
                }
            }
    		if ("com.solteren.grande.songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) return;
                toPath = intent.getStringExtra(EXTRA_TO_PATH);
                // The downloaded flag is set before the status, so code reacting to the DOWNLOADED
                // status already sees the item as downloaded.
                cache.setDownloaded(fromUri, true);
                cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                // The autoplay flag makes a round trip: download puts it in the downloader's
                // intent and the downloader returns it here.
                boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                broadcastDownloaded(fromUri, toPath, autoplay);
    		} else if ("com.solteren.grande.songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    // Cancellation only updates the item status; this receiver sends no cancelled
                    // broadcast of its own.
                    cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                }
            } else if ("com.solteren.grande.songs.FileDownloader.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.contains(fromUri)) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                    // The downloader's message is passed on with the URI when present, otherwise
                    // the generic error with an empty file is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage, fromUri);
                    } else {
                        broadcastError();
                    }
                }
    		}
    	}
    }

    /**
     * This and each CacheStore method below forward to the current map; once onDestroy has nulled
     * it they return a neutral value (empty item, empty string, false or NONE) or do nothing.
     */
    @Override
    public final CacheItem getItem(String id) {
        if (cache != null) {
            return cache.getItem(id);
        }
        return CacheItem.empty();
    }

    @Override
    public final String getDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    @Override
    public final void setListener(CacheStore.CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public final void setProgress(String id, int progress) {
        if (cache != null) {
            cache.setProgress(id, progress);
        }
    }

    @Override
    public final void setStatusWithProgress(String id, int progress, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatusWithProgress(id, progress, status);
        }
    }

    @Override
    public final void setStatus(String id, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(id, status);
        }
    }

    @Override
    public final void setTempPath(String id, String tempPath) {
        if (cache != null) {
            cache.setTempPath(id, tempPath);
        }
    }

    @Override
    public final void setDownloaded(String id, boolean downloaded) {
        if (cache != null) {
            cache.setDownloaded(id, downloaded);
        }
    }

    /**
     * Extra keys shared by the intents this service sends to the loader, saver and downloader and
     * by the broadcasts it sends to listeners.
     */
    public static final String EXTRA_FILENAME = "com.solteren.grande.songs.extra.FILENAME";
    public static final String EXTRA_FROM_URI = "com.solteren.grande.songs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.solteren.grande.songs.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.solteren.grande.songs.extra.AUTOPLAY";
    public static final String EXTRA_ERROR_MESSAGE = "com.solteren.grande.songs.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.solteren.grande.songs.extra.STATUS";
    public static final String EXTRA_FILE = "com.solteren.grande.songs.extra.FILE";
    public static final String EXTRA_AUDIO_CACHE = "com.solteren.grande.songs.extra.AUDIO_CACHE";

    /**
     * Each broadcast helper adds CATEGORY_DEFAULT, the category the receivers in onCreate also put
     * in their filters.
     */
    final void broadcastCacheSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCacheLoaded(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_LOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastDownloading(String fromUri, String toPath) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, toPath);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_CANCELLED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastStatusChange(String file, CacheItem.CacheStatus status) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_STATUS_CHANGE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status goes out as its enum name, so a receiver can turn it back with
        // CacheStatus.valueOf.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastError(String message, String file) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastIntent.putExtra(EXTRA_FILE, file);
        sendBroadcast(broadcastIntent);
    }

    /**
     * Used when no message or file is known: EXTRA_FILE is an empty string and EXTRA_ERROR_MESSAGE
     * is absent.
     */
    final void broadcastError() {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILE, "");
        sendBroadcast(broadcastIntent);
    }

	@Override
	public final boolean contains(String id) {
        if (cache != null) {
            return cache.contains(id);
        }
		return false;
	}

	@Override
	public final boolean isDownloaded(String id) {
        if (cache != null) {
            return cache.isDownloaded(id);
        }
		return false;		
	}

	@Override
	public final CacheItem.CacheStatus getStatus(String id) {
        if (cache != null) {
            return cache.getStatus(id);
        }
		return CacheItem.CacheStatus.NONE;		
	}

	@Override
	public final String getPath(String id) {
        if (cache != null) {
            return cache.getPath(id);
        }
		return "";
	}

    @Override
	public final String getFileName(String id) {
        if (cache != null) {
            return cache.getFileName(id);
        }
		return "";		
	}

	@Override
	public final String createTempPath(String id) {
        if (cache != null) {
            return cache.createTempPath(id);
        }
		return ""; 		
	}

    final void saveCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) return;
        // A second save of the name already being saved is dropped; a different name replaces
        // savingFilename, after which the earlier save's broadcasts are ignored.
        if (filename.equals(savingFilename)) return;
        Intent intent = new Intent(this, AudioCacheSaver.class);
        // The whole map travels in the intent as a Parcelable, which is why the field is cast to
        // AudioCacheMap.
        intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
        intent.putExtra(EXTRA_FILENAME, filename);
        saving = true;
        savingFilename = filename;
		startService(intent);
	}

    /**
     * Starts AudioCacheLoader for the file; the map is only replaced when the LOADED broadcast
     * arrives. A repeated request for the file already loading is dropped. While a save runs, the
     * name is held in pendingFilename and the saver's receiver starts it once the save ends.
     */
    final void loadCache(String filename) {
        if (filename == null || filename.length() <= 0 || cache == null) return;
        if (filename.equals(loadingFilename)) return;
        if (saving) {
            pendingFilename = filename;
            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        loading = true;
        // Set before the loader starts, so the loader receiver can match the LOADED broadcast it
        // sends back.
        loadingFilename = filename;
		startService(intent);
		// When this load was the waiting one, clearing the name stops it being started again after
		// a later save.
		if (filename.equals(pendingFilename)) {
			pendingFilename = "";
		}
	}

	/** 
	 * Deletes a file in the background and flags it as no longer downloaded once done
	 */
    public final boolean delete(String fromUri) {
        // An empty URI, a null map or a URI that is not marked downloaded returns false.
        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;
    	if (!cache.isDownloaded(fromUri)) {
    		return false;
    	}
    	// An item marked downloaded but with no path counts as deleted and returns true with no
    	// state change.
    	final String path = cache.getPath(fromUri);
    	if (path == null || path.length() <= 0) {
    		return true;
    	}
    	if (new File(path).exists()) {
			// The file is removed on a background task, so true is returned before deletion
			// finishes and the flag and status change later, in the callback.
			new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
				final String name = fromUri;
				@Override
				public final void onResult(boolean success) {
					if (success) {
						// The service's own setters are used, as the map is null once it is destroyed.
						setDownloaded(name, false);
						setStatus(name, CacheItem.CacheStatus.READY);
						broadcastDeleted(name, path);
					} else {
						// On failure the item keeps its downloaded flag and status, and an error
						// with the path in the message is broadcast.
						broadcastError(getString(R.string.unable_to_delete_file, path), name);
					}
				}				
			}).execute(path);
    	} else {
			// A missing file just has its flags reset; no DELETED broadcast is sent in this case.
			cache.setDownloaded(fromUri, false);
			cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
    	}
		return true;
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay) {

        if (cache == null || fromUri == null || fromUri.length() <= 0) return false;

        // Unless overwrite is set, an item already downloaded whose file still exists is reported
        // as already in cache with no network use; if the file is gone it is downloaded again.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String toPath = cache.getPath(fromUri);
            if (new File(toPath).exists()) {
                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(fromUri, toPath, autoplay);
                return true;
            }
        }

        // With no network the call returns false and the item status is left as it was.
        if (!NetworkUtils.isAvailable()) {
            return false;
        }

        // QUEUED is set before the downloader starts; its DOWNLOADING, DOWNLOADED, CANCELLED and
        // ERROR broadcasts move the status on from there.
        cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
        File cacheDir = new File(cache.getDirectory());
        cacheDir.mkdirs();
        // The temp path is recorded on the item, while the downloader is given the final path from
        // getPath as its target.
        String tempPath = cache.createTempPath(fromUri);
        cache.setTempPath(fromUri, tempPath);

        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra(EXTRA_FROM_URI, fromUri);
        downloadIntent.putExtra(EXTRA_TO_PATH, cache.getPath(fromUri));
        downloadIntent.putExtra("com.solteren.grande.songs.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        downloadIntent.putExtra("com.solteren.grande.songs.extra.OVERWRITE", overwrite);
        // The downloader is asked for audio and told to reject an HTML response.
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        downloadIntent.putStringArrayListExtra("com.solteren.grande.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
        startService(downloadIntent);

        return true;
    }

    /**
     * Names with action are requests handled in onStartCommand; names with broadcast are what this
     * service sends. START and SET_ITEM are accepted but do nothing.
     */
    public static final String ACTION_START = "com.solteren.grande.songs.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.solteren.grande.songs.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.solteren.grande.songs.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVED = "com.solteren.grande.songs.AudioCache.broadcast.SAVED";
    public static final String ACTION_LOADED = "com.solteren.grande.songs.AudioCache.broadcast.LOADED";
    public static final String ACTION_DOWNLOAD = "com.solteren.grande.songs.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.solteren.grande.songs.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOADED = "com.solteren.grande.songs.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_DOWNLOADING = "com.solteren.grande.songs.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_ERROR = "com.solteren.grande.songs.AudioCache.broadcast.ERROR";
    public static final String ACTION_ALREADY_IN_CACHE = "com.solteren.grande.songs.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_DELETED = "com.solteren.grande.songs.AudioCache.broadcast.DELETED";
    public static final String ACTION_STATUS_CHANGE = "com.solteren.grande.songs.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_CANCELLED = "com.solteren.grande.songs.AudioCache.broadcast.CANCELLED";
    public static final String ACTION_SET_ITEM = "com.solteren.grande.songs.AudioCache.action.SET_ITEM";

    final void broadcastDeleted(final String fromUri, final String path) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_DELETED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        sendBroadcast(broadcastIntent);
    }

    final void broadcastAlreadyInCache(final String fromUri, final String path, final boolean autoplay) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ALREADY_IN_CACHE);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, path);
        broadcastIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcastIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients that bind get a ServiceBinder holding this service, so they can call its methods
        // directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, not onBind, when a client binds again.
        return true;
    }

    // LIFECYCLE

    @Override
    public void onCreate() {

        // The field initializer already creates a map, so a new one is made only when it is null
        // or the EMPTY map.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Relays the map's status changes both as a STATUS_CHANGE broadcast and to the listener
        // set through setListener.
        cache.setListener(new CacheStore.CacheListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.CacheStatus status) {
                broadcastStatusChange(file, status);
                if (listener != null) {
                    listener.onStatusChanged(file, status);
                }
            }
        });

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solteren.grande.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.solteren.grande.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.solteren.grande.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.solteren.grande.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            registerAppReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solteren.grande.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.solteren.grande.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.solteren.grande.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            registerAppReceiver(saverReceiver, filter);
            // The save and load state is reset only together with a fresh registration, so it
            // starts clear whenever the receivers are new.
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.solteren.grande.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.solteren.grande.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.solteren.grande.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            registerAppReceiver(loaderReceiver, filter);
            loading = false;
            loadingFilename = "";
        }
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // From Android 13 a runtime receiver must say whether it is exported;
        // RECEIVER_NOT_EXPORTED limits these to broadcasts from this app, and older versions take
        // no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // Resetting savingFilename here means the save below cannot be dropped as a duplicate; its
        // SAVED broadcast is not received, as the receiver is already gone.
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFilename = "";
        }

        // Saves to the name the map was loaded from; if no map was ever loaded, cacheFilename is
        // empty and nothing is saved.
        saveCache(cacheFilename);

        // The map listener is removed before the map is dropped so later callbacks no longer reach
        // this service.
        if (cache != null) {
            cache.setListener(null);
        }
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        String filename;

        if (action.equals(ACTION_START)) {
            // nothing to do
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                // A save or load without a file name uses this default name.
                filename = "com.solteren.grande.songs_cache.dat";
            }
            saveCache(filename);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            filename = intent.getStringExtra(EXTRA_FILENAME);
            if (filename == null || filename.length() == 0) {
                filename = "com.solteren.grande.songs_cache.dat";
            }
            loadCache(filename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra("com.solteren.grande.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            // The boolean result of download and delete is not used here; callers that start the
            // service learn the outcome only from broadcasts.
            download(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            delete(fromUri);
		}
        // START_NOT_STICKY: if the system stops the service, it is not recreated until something
        // starts it again.
        return START_NOT_STICKY;
    }
}
