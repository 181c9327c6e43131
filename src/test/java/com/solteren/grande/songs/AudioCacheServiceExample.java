package com.solteren.grande.songs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.FutureTask;

/**
 * The start, with Robolectric as the Android host: creates AudioCacheService, delivers each intent
 * line of the file named by -Dintents, runs the services the code started, and prints every
 * broadcast the app sent. A line "restart" destroys the service and creates a new one. Its name
 * keeps it out of a plain mvn test.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceExample {

    @Test
    public void run() throws Exception {
        // Only created here; each intent line later goes through startCommand.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        int startId = 0;
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("intents")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            if (line.equals("restart")) {
                controller.destroy();
                settle();
                controller = Robolectric.buildService(AudioCacheService.class).create();
            } else {
                // A new start id for every command.
                controller.withIntent(intent(line)).startCommand(0, ++startId);
            }
            settle();
            List<Intent> broadcasts = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The shadow keeps every broadcast since the start; printed marks those already shown.
            for (; printed < broadcasts.size(); printed++) {
                Intent broadcast = broadcasts.get(printed);
                StringBuilder text = new StringBuilder("  ").append(broadcast.getAction());
                Bundle extras = broadcast.getExtras();
                // Keys are sorted so the output order is stable.
                for (String key : extras == null ? new TreeSet<String>() : new TreeSet<String>(extras.keySet())) {
                    text.append(' ').append(key).append('=').append(extras.get(key));
                }
                System.out.println(text);
            }
        }
    }

    /**
     * An intent from "ACTION KEY=value ...", each name an AudioCacheService constant or a full
     * string; true and false are booleans.
     */
    static Intent intent(String line) {
        // Values cannot hold spaces, and every word after the action needs an '='.
        String[] words = line.split("\\s+");
        Intent intent = new Intent(constant(words[0]));
        for (int i = 1; i < words.length; i++) {
            int equals = words[i].indexOf('=');
            String key = constant(words[i].substring(0, equals));
            String value = words[i].substring(equals + 1);
            // Only exactly true or false becomes a boolean extra.
            if (value.equals("true") || value.equals("false")) {
                intent.putExtra(key, Boolean.parseBoolean(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        return intent;
    }

    private static String constant(String name) {
        try {
            // A public static field of AudioCacheService with that name, else the name itself.
            return (String) AudioCacheService.class.getField(name).get(null);
        } catch (ReflectiveOperationException e) {
            return name;
        }
    }

    /**
     * Does the host's part until nothing is left: runs each service the code started, in its own
     * class, until it stops itself, waits for the AsyncTasks, and delivers what was posted to the
     * main thread, broadcasts among it.
     */
    static void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent started = null;
        // Repeated because a service or receiver run here can start another service.
        do {
            if (started != null) {
                Class<? extends Service> type = Class.forName(started.getComponent().getClassName()).asSubclass(Service.class);
                ServiceController<? extends Service> helper = Robolectric.buildService(type, started).create().startCommand(0, 1);
                // Polled every 10 ms until the service calls stopSelf.
                while (!shadowOf(helper.get()).isStoppedBySelf()) {
                    Thread.sleep(10);
                }
                helper.destroy();
            }
            // The serial executor runs tasks one at a time in order, so once this empty task ends
            // every earlier AsyncTask has run.
            FutureTask<Void> earlierTasks = new FutureTask<Void>(() -> { }, null);
            AsyncTask.SERIAL_EXECUTOR.execute(earlierTasks);
            earlierTasks.get();
            // Runs what those tasks and services posted, onPostExecute and broadcast receivers
            // among it.
            shadowOf(Looper.getMainLooper()).idle();
        } while ((started = shadowOf(app).getNextStartedService()) != null);
    }
}
