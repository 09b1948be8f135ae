/*
 * Gives the app, under Robolectric, the device services it relies on. start grants permissions,
 * puts shared storage at one root and registers the media provider. putSong writes tagged mono
 * 16-bit WAV files into Music and reports their length to the metadata shadow. runAll pumps the
 * main looper, started and stopped services, and work enqueued through the JobSchedulerWithWork
 * shadow until a round does nothing. The static services map and work list are shared across these
 * calls, and start clears both.
 */
package com.pelvinix.music_pitcher;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.android.providers.media.MediaProvider;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowJobScheduler;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does under Robolectric what the device does for the app and no more: the media provider with audio files on
 * the device's storage, the permissions a user grants, started services created, given their start
 * commands and destroyed when the app stops them, bound services bound for real, and the work enqueued to
 * JobScheduler run by its JobIntentService.
 * Tests that need the host name {@link JobSchedulerWithWork} in their @Config shadows.
 */
public final class Host {

    /**
     * One controller per started service class. startService adds it, and stopService removes and
     * destroys it, so a later start creates a new instance.
     */
    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /** jaudiotagger logs every chunk it reads; kept here so that the level holds. */
    private static final java.util.logging.Logger TAGGER_LOG = java.util.logging.Logger.getLogger("org.jaudiotagger");

    static {
        TAGGER_LOG.setLevel(java.util.logging.Level.OFF);
    }

    private Host() {}

    /** Registers the media provider (after the audio files are in place) and grants what a user grants. */
    public static void start() {
        // This property tells Robolectric to bind the app's actual services instead of stubs.
        System.setProperty("robolectric.bindRealServices", "true");
        // Clears what an earlier start left in the static state.
        services.clear();
        JobSchedulerWithWork.work.clear();
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.grantPermissions(Manifest.permission.READ_MEDIA_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.POST_NOTIFICATIONS,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO);
        // Storage must be set up before the provider is registered, so the provider scans the same
        // root where the songs were written.
        storage();
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /**
     * The device's one shared storage: Robolectric keeps the storage directory apart from the one the
     * public and app folders (Android/data/...) are in; on a device they are the same root.
     */
    private static File storage() {
        // The public directory with a null type is the root that holds the public folders; making
        // it the external storage directory joins the two.
        File root = Environment.getExternalStoragePublicDirectory(null);
        ShadowEnvironment.setExternalStorageDirectory(root.toPath());
        return root;
    }

    /** Writes a WAV file of the given length (a quiet tone) with its tags into the device's Music folder. */
    public static File putSong(String fileName, String title, String artist, String album, int seconds) throws Exception {
        return putSong(fileName, title, artist, album, seconds, 8000);
    }

    /** As above, at the given sample rate. */
    public static File putSong(String fileName, String title, String artist, String album, int seconds, int rate) throws Exception {
        File dir = new File(storage(), "Music");
        dir.mkdirs();
        File file = new File(dir, fileName);
        // Mono 16-bit samples, so the data takes two bytes per sample. For example, 8000 Hz for 20
        // s gives 160000 samples, 320000 data bytes and a RIFF size of 320036.
        int samples = rate * seconds;
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // WAV fields are little-endian and DataOutputStream writes big-endian, so each number
            // is reversed first.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + samples * 2));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // The header fields in order: PCM format 1, one channel, sample rate, byte rate (rate
            // × 2), block align 2 and 16 bits per sample.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(rate));
            out.writeInt(Integer.reverseBytes(rate * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(samples * 2));
            for (int i = 0; i < samples; i++) {
                // A 432 Hz sine at amplitude 2000, well below the 16-bit limit of 32767, so it
                // never clips.
                out.writeShort(Short.reverseBytes((short) (2000 * Math.sin(2 * Math.PI * 432 * i / rate))));
            }
        }
        // Tags are written after the file is closed, since jaudiotagger reads the finished file.
        tag(file, title, artist, album);
        // The device's media framework reads the file's length; Robolectric's answers what it is told.
        ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000L));
        return file;
    }

    /** Writes the title, artist and album tags into the audio file with jaudiotagger. */
    static void tag(File file, String title, String artist, String album) throws Exception {
        AudioFile audio = AudioFileIO.read(file);
        Tag tag = audio.getTagOrCreateAndSetDefault();
        tag.setField(FieldKey.TITLE, title);
        tag.setField(FieldKey.ARTIST, artist);
        tag.setField(FieldKey.ALBUM, album);
        audio.commit();
    }

    /** Lets the app run until nothing is left to do: main looper tasks, started services and enqueued work. */
    public static void runAll() throws Exception {
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        // Each round idles the looper, starts queued services, destroys stopped ones and runs
        // enqueued work. It returns after the first round that did nothing, and it stops after 50
        // rounds even if work remains.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean did = false;
            Intent started, stopped;
            while ((started = shadowApp.getNextStartedService()) != null) {
                startService(started);
                did = true;
            }
            while ((stopped = shadowApp.getNextStoppedService()) != null) {
                // A stop for a class not in the map finds no controller, and stopService returns
                // false for it.
                did |= stopService(services.get(Class.forName(stopped.getComponent().getClassName())));
            }
            // Iterates over a copy, because stopService removes entries from the map.
            for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
                if (shadowOf(controller.get()).isStoppedBySelf()) did |= stopService(controller);
            }
            while (!JobSchedulerWithWork.work.isEmpty()) {
                Object[] job = JobSchedulerWithWork.work.remove(0);
                runWork((JobInfo) job[0], (JobWorkItem) job[1]);
                did = true;
            }
            if (!did) return;
        }
    }

    /** The service of the manifest that an intent starts, created once and given each start command. */
    @SuppressWarnings("unchecked")
    private static void startService(Intent intent) throws Exception {
        // Only an implicit intent, one with no component, is resolved through the package manager;
        // an intent that matches nothing is logged and skipped.
        android.content.pm.ResolveInfo resolved = intent.getComponent() != null ? null
                : RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        if (intent.getComponent() == null && resolved == null) {
            System.out.println("Host: no service of the app answers " + intent);
            return;
        }
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : resolved.serviceInfo.name;
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
        ServiceController<? extends Service> controller = services.get(cls);
        if (controller == null) {
            controller = Robolectric.buildService(cls, intent).create();
            services.put(cls, controller);
        }
        // Start ids follow the map's size rather than a per-service count.
        controller.withIntent(intent).startCommand(0, services.size());
    }

    /** A started service that stopService or stopSelf stopped: destroyed, so a later start creates a new one. */
    private static boolean stopService(ServiceController<? extends Service> controller) {
        if (controller == null) return false;
        // Removes the map entry whose value is this controller.
        services.values().remove(controller);
        controller.destroy();
        return true;
    }

    /** Runs one work item the way JobIntentService does: onHandleWork on a worker thread of a created service. */
    @SuppressWarnings("unchecked")
    private static void runWork(JobInfo job, JobWorkItem item) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>) Class.forName(job.getService().getClassName());
        // Each work item gets a newly created service, which is destroyed when the item finishes.
        Service service = Robolectric.buildService(cls).create().get();
        Method handle = findOnHandleWork(cls);
        handle.setAccessible(true);
        Throwable[] failure = new Throwable[1];
        // Any failure, including an InvocationTargetException, is caught on the worker thread and
        // rethrown below on the test thread.
        Thread worker = new Thread(() -> {
            try {
                handle.invoke(service, item.getIntent());
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, cls.getSimpleName());
        worker.start();
        // The main looper keeps running while the worker lives, so work that posts to the main
        // thread and waits for it can finish.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(20);
        }
        // onDestroy is called directly on the instance, not through a controller.
        service.onDestroy();
        if (failure[0] != null) throw new RuntimeException("work of " + cls.getName() + " failed", failure[0]);
    }

    /**
     * Walks up the superclasses, because getDeclaredMethod sees only the methods declared on one
     * class.
     */
    private static Method findOnHandleWork(Class<?> cls) throws NoSuchMethodException {
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredMethod("onHandleWork", Intent.class);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new NoSuchMethodException(cls.getName() + ".onHandleWork");
    }

    /** Robolectric's JobScheduler keeps the JobInfo of enqueued work but drops the work; this one keeps both. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class JobSchedulerWithWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Pairs of JobInfo and JobWorkItem, in enqueue order. start clears this list and runAll
         * drains it.
         */
        static final List<Object[]> work = new ArrayList<>();

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Records the pair, then delegates, so Robolectric still keeps its record of the
            // JobInfo.
            work.add(new Object[]{job, item});
            return super.enqueue(job, item);
        }
    }
}
