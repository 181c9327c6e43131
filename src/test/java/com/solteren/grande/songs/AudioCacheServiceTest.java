package com.solteren.grande.songs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;
    /** What the test server answers: path to {content type, body}. */
    private final ConcurrentHashMap<String, String[]> served = new ConcurrentHashMap<String, String[]>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String[] answer = served.get(exchange.getRequestURI().getPath());
            // An unlisted path gets an empty text/plain body with status 404, which the downloader
            // treats as an error.
            byte[] body = answer == null ? new byte[0] : answer[1].getBytes("UTF-8");
            exchange.getResponseHeaders().add("Content-Type", answer == null ? "text/plain" : answer[0]);
            exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void start(String line) throws Exception {
        // Calls onStartCommand directly, always with start id 1, instead of going through the
        // controller.
        service.onStartCommand(AudioCacheServiceExample.intent(line), 0, 1);
        AudioCacheServiceExample.settle();
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<String>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * Returns the most recent broadcast with this action; the assertion fails with the action as
     * its message when there is none.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (intent.getAction().equals(action)) found = intent;
        }
        assertNotNull(action, found);
        return found;
    }

    @Test
    public void startRegistersReceiversThatRelayDownloaderBroadcasts() throws Exception {
        start("ACTION_START");
        // After ACTION_START the service is expected to have three receivers registered.
        assertEquals(3, shadowOf(app).getRegisteredReceivers().size());
        service.setStatus("u", CacheItem.CacheStatus.QUEUED);
        app.sendBroadcast(new Intent("com.solteren.grande.songs.FileDownloader.broadcast.DOWNLOADING")
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FROM_URI, "u"));
        // The relayed broadcast reaches the receivers only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheStatus.DOWNLOADING, service.getStatus("u"));
        assertEquals("u", last(AudioCacheService.ACTION_DOWNLOADING).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundClientQueriesTheStoreAndHearsStatusChanges() {
        // onBind hands back a ServiceBinder holding the service itself, which a bound client uses
        // as its CacheStore.
        CacheStore store = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        List<String> heard = new ArrayList<String>();
        store.setListener((file, status) -> heard.add(file + " " + status));
        // The listener hears the change at once, and the service also broadcasts
        // ACTION_STATUS_CHANGE with the status name and the id.
        store.setStatus("u", CacheItem.CacheStatus.READY);
        assertEquals("[u READY]", heard.toString());
        Intent change = last(AudioCacheService.ACTION_STATUS_CHANGE);
        assertEquals("READY", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("u", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertTrue(store.contains("u"));
        assertEquals(new File(store.getDirectory(), store.getFileName("u")).getPath(), store.getPath("u"));
    }

    @Test
    public void stopUnregistersAndLeavesEmptyAnswers() {
        service.setDownloaded("u", true);
        // Destroying the service unregisters its receivers and forgets its items, so every query
        // gives the answer for an unknown id, with an empty path.
        controller.destroy();
        assertEquals(0, shadowOf(app).getRegisteredReceivers().size());
        assertFalse(service.contains("u"));
        assertFalse(service.isDownloaded("u"));
        assertEquals(CacheItem.CacheStatus.NONE, service.getStatus("u"));
        assertEquals("", service.getPath("u"));
    }

    @Test
    public void downloadFetchesOnceUnlessOverwritten() throws Exception {
        served.put("/a.mp3", new String[] {"audio/mpeg", "first"});
        String uri = base + "/a.mp3";
        // The first fetch should report DOWNLOADING then DOWNLOADED, pass EXTRA_AUTOPLAY through,
        // and leave the served body at the cached path.
        start("ACTION_DOWNLOAD EXTRA_FROM_URI=" + uri + " EXTRA_AUTOPLAY=true");
        assertTrue(actions().containsAll(List.of(AudioCacheService.ACTION_DOWNLOADING, AudioCacheService.ACTION_DOWNLOADED)));
        assertTrue(last(AudioCacheService.ACTION_DOWNLOADED).getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        assertTrue(service.isDownloaded(uri));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus(uri));
        File file = new File(service.getPath(uri));
        assertEquals("first", Files.readString(file.toPath()));

        served.put("/a.mp3", new String[] {"audio/mpeg", "second"});
        // With the file already there and no overwrite, the service answers
        // ACTION_ALREADY_IN_CACHE and the old content stays.
        start("ACTION_DOWNLOAD EXTRA_FROM_URI=" + uri);
        assertEquals(AudioCacheService.ACTION_ALREADY_IN_CACHE, actions().get(actions().size() - 1));
        assertEquals("first", Files.readString(file.toPath()));
        start("ACTION_DOWNLOAD EXTRA_FROM_URI=" + uri + " com.solteren.grande.songs.extra.OVERWRITE=true");
        assertEquals("second", Files.readString(file.toPath()));
        // Temporary files start with the target's name, so finding only the target shows that none
        // was left behind.
        assertArrayEquals(new File[] {file}, file.getParentFile().listFiles(f -> f.getName().startsWith(file.getName())));
    }

    @Test
    public void downloadErrorsKeepNoFile() throws Exception {
        served.put("/page.html", new String[] {"text/html; charset=utf-8", "<html></html>"});
        // Opening and closing a socket yields a port with nothing listening, so that download
        // fails at connect.
        ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
        closed.close();
        // Three failures are tried: a 404, an HTML page the service is expected to reject by type,
        // and a refused connection. Each must give ACTION_ERROR for the URI, ERROR status and no
        // file.
        for (String uri : List.of(base + "/missing.mp3", base + "/page.html", "http://127.0.0.1:" + closed.getLocalPort() + "/a.mp3")) {
            start("ACTION_DOWNLOAD EXTRA_FROM_URI=" + uri);
            Intent error = last(AudioCacheService.ACTION_ERROR);
            assertEquals(uri, error.getStringExtra(AudioCacheService.EXTRA_FILE));
            assertFalse(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).isEmpty());
            assertEquals(CacheItem.CacheStatus.ERROR, service.getStatus(uri));
            assertFalse(new File(service.getPath(uri)).exists());
        }
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        File file = new File(service.getPath("u"));
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.setDownloaded("u", true);
        start("ACTION_DELETE EXTRA_FROM_URI=u");
        assertFalse(file.exists());
        assertEquals(file.getPath(), last(AudioCacheService.ACTION_DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(service.isDownloaded("u"));
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus("u"));
        int sent = actions().size();
        // Deleting an id the store does not hold sends no broadcast.
        start("ACTION_DELETE EXTRA_FROM_URI=v");
        assertEquals(sent, actions().size());
        // A delete that ends after the service is stopped must not crash it.
        file.createNewFile();
        service.setDownloaded("u", true);
        // Here the delete runs only in settle, after destroy, so its result arrives at a stopped
        // service.
        service.delete("u");
        controller.destroy();
        AudioCacheServiceExample.settle();
        assertFalse(file.exists());
    }

    @Test
    public void failedDeleteReportsThePath() throws Exception {
        File folder = new File(service.getPath("w"));
        // A non-empty folder at the cached path makes the delete fail, so the error message names
        // that path and the item stays downloaded.
        new File(folder, "inside").mkdirs();
        service.setDownloaded("w", true);
        start("ACTION_DELETE EXTRA_FROM_URI=w");
        assertEquals(app.getString(R.string.unable_to_delete_file, folder.getPath()),
                last(AudioCacheService.ACTION_ERROR).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        assertTrue(service.isDownloaded("w"));
        // Cleanup goes inner file first, since File.delete removes only empty folders.
        new File(folder, "inside").delete();
        folder.delete();
    }

    @Test
    public void savedCacheLoadsIntoANewServiceThatSavesItOnStop() throws Exception {
        service.setDownloaded("u", true);
        service.setStatus("u", CacheItem.CacheStatus.DOWNLOADED);
        start("ACTION_SAVE_CACHE");
        // With no EXTRA_FILENAME the cache goes to this default file.
        assertEquals("com.solteren.grande.songs_cache.dat", last(AudioCacheService.ACTION_SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        controller.destroy();
        // A new service starts empty and gets the item back only from the saved file.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
        start("ACTION_LOAD_CACHE");
        last(AudioCacheService.ACTION_LOADED);
        assertTrue(service.isDownloaded("u"));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getStatus("u"));
        // Cleared so that the SAVED broadcast found below can only come from the save on destroy.
        shadowOf(app).clearBroadcastIntents();
        controller.destroy();
        AudioCacheServiceExample.settle();
        assertEquals("com.solteren.grande.songs_cache.dat", last("com.solteren.grande.songs.AudioCacheSaver.broadcast.SAVED")
                .getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void loadOfAMissingFileFails() throws Exception {
        start("ACTION_LOAD_CACHE EXTRA_FILENAME=never.dat");
        // A file that was never written makes the load end in ACTION_ERROR as the latest
        // broadcast.
        assertEquals(AudioCacheService.ACTION_ERROR, actions().get(actions().size() - 1));
    }

    @Test
    public void loadAskedDuringASaveWaitsForIt() throws Exception {
        service.onStartCommand(AudioCacheServiceExample.intent("ACTION_SAVE_CACHE EXTRA_FILENAME=x.dat"), 0, 1);
        service.onStartCommand(AudioCacheServiceExample.intent("ACTION_LOAD_CACHE EXTRA_FILENAME=x.dat"), 0, 2);
        // Only the saver has been started: the load is held back until the save is done.
        assertEquals(1, shadowOf(app).getAllStartedServices().size());
        AudioCacheServiceExample.settle();
        List<String> actions = actions();
        actions.retainAll(List.of(AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED));
        // Once settled, SAVED comes before LOADED.
        assertEquals(List.of(AudioCacheService.ACTION_SAVED, AudioCacheService.ACTION_LOADED), actions);
    }
}
