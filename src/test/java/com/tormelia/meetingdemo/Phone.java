/*
 * Test helpers that drive the app under Robolectric as a device would. table copies a sample
 * folder into a temporary directory and starts a MeetingTable on it. start adds an accelerometer,
 * launches MainActivity, then creates every service the activity asked to start and records their
 * classes. heard, broadcast and await poll a condition while idling the main looper, so work
 * posted to it runs between checks. makeStorage and remove create and later undo the emulated
 * external storage path on the host file system.
 */
package com.tormelia.meetingdemo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import table.MeetingTable;

/** Runs the app as a phone would: MainActivity, then the services it asked the host to start. */
public class Phone {
    /**
     * start only ever appends to this static list, so within one JVM it keeps the classes from
     * every earlier start call.
     */
    public static final List<Class<?>> services = new ArrayList<>();

    public static MeetingTable table(String ip, String name) throws IOException {
        Path root = Files.createTempDirectory("table");
        // A relative path, resolved against the directory the tests run from, so the sample folder
        // must exist there.
        Path samples = new File("stubs/table/samples").toPath();
        try (Stream<Path> files = Files.walk(samples)) {
            // Files.walk yields the root first and each directory before its contents, so every
            // folder is created before files are copied into it.
            for (Path file : (Iterable<Path>) files::iterator) {
                // For the samples root itself relativize gives an empty path, which resolves to
                // root, and createDirectories accepts a folder that already exists.
                Path target = root.resolve(samples.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target);
                }
            }
        }
        return new MeetingTable(ip, name, "789456123", root.toFile()).start();
    }

    public static ActivityController<MainActivity> start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // The sensor must exist before the activity is set up, so that services created below can
        // find it.
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        // setup() drives the activity through create, start and resume.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent service;
        // Robolectric only queues services started by the activity. Each queued intent is popped
        // here and its class is created with that intent, until the queue is empty. A service
        // started during this loop is picked up too.
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(service.getComponent().getClassName());
            services.add(type);
            // Only onCreate runs; onStartCommand is never called by this helper.
            Robolectric.buildService(type.asSubclass(android.app.Service.class), service).create();
        }
        return main;
    }

    /** Waits up to timeoutMillis for the table to receive a message with part in it, and takes it. */
    public static String heard(MeetingTable table, String part, long timeoutMillis) throws InterruptedException {
        // A one-element array lets the lambda hand back the message it took. Because take removes
        // that message, a second heard for the same text needs a second matching message.
        String[] found = new String[1];
        await(() -> (found[0] = table.take(part)) != null, timeoutMillis);
        return found[0];
    }

    /** Waits up to timeoutMillis for the app to have sent a broadcast with this action. */
    public static boolean broadcast(String action, long timeoutMillis) throws InterruptedException {
        // Scans every broadcast sent so far, not only new ones, so an earlier broadcast with this
        // action also counts.
        return await(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(intent -> action.equals(intent.getAction())), timeoutMillis);
    }

    /** Makes /storage/emulated/0 as a phone has it; returns the folders made, in the order made. */
    public static List<File> makeStorage() {
        List<File> made = new ArrayList<>();
        // Walks up from /storage/emulated/0 to the first folder that exists, inserting at the
        // front so the list runs from outermost to innermost. For example, with no /storage this
        // gives [/storage, /storage/emulated, /storage/emulated/0]. If the full path already
        // exists, the list is empty.
        for (File folder = new File("/storage/emulated/0"); !folder.exists(); folder = folder.getParentFile()) {
            made.add(0, folder);
        }
        // Makes the whole chain at once; the result of mkdirs is not checked.
        new File("/storage/emulated/0").mkdirs();
        return made;
    }

    /** Removes the given files and folders, last made first. */
    public static void remove(List<File> files) {
        // Goes backwards so inner folders are deleted before their parents. File.delete fails on a
        // folder that is not empty, and its result is ignored.
        for (int i = files.size() - 1; i >= 0; i--) {
            files.get(i).delete();
        }
    }

    /** Runs the main looper until condition holds; false after timeoutMillis. */
    public static boolean await(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // A wall-clock deadline. The condition is checked only after an idle, so even a condition
        // that already holds costs one idle.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            // Runs every task posted to the main looper so far, letting the app's handlers update
            // state before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Gives other threads, such as the table's, time to make progress between checks.
            Thread.sleep(20);
        }
        return false;
    }
}
