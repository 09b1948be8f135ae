package managers.data;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.pelvinix.music_pitcher.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import managers.UI.PlayerUiHelper;
import managers.audioFx.MediaActionHelper;

import objects.Constants;
import objects.TagWritePlan;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.audio.AudioHeader;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.Artwork;
import org.jaudiotagger.tag.images.ArtworkFactory;

/**
 * Writes edited tags back into the user's audio files.
 *
 * Each file is copied twice: the original into the recovery folder, and a working copy
 * into the cache, which jaudiotagger edits. The edited copy is re-read and checked
 * against the original (duration, sample rate, channels, title) before anything is
 * replaced. It is then written back in place through the ContentResolver, the bytes are
 * read back and compared, and on any mismatch the original is put back. Originals left
 * behind by an interrupted run are handed back by recover().
 *
 * Only one run may be in flight at a time; a second caller gets BUSY. A run holds at most
 * batchMax() files; the caller asks again for what is left.
 */
public final class TagWriter {

    /**
     * Passed as the failed count of Progress.finished when another run holds the writer, so a
     * caller can tell a refusal from a batch that failed.
     */
    public static final int BUSY = -1;
    private static final String TAG = "TagWriter";

    private TagWriter() {}

    public static final class Edit {
        /** Any field left null or blank is not touched. */
        public String title, artist, album, genre, track, lyrics;
        /** An image file to embed as the cover, or null to leave the cover alone. */
        public String coverPath;
    }

    /** Fires once the write is finished; true if the file was written. */
    public interface Done { void done(boolean ok); }

    public static final class Job {
        public final String path;
        public final Edit edit;
        Uri uri;

        public Job(String path, Edit edit) {
            this.path = path;
            this.edit = edit;
        }
    }

    /** Reports how a batch is getting on. Called on the main thread. */
    public interface Progress {
        void progress(int done, int total);
        void finished(int written, int failed);
    }

    /**
     * Progress and Done callbacks are posted here, so callers always get them on the main thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * The only worker thread, so writes and recoveries never overlap and every file is settled
     * before the next starts.
     */
    private static final ExecutorService ONE = Executors.newSingleThreadExecutor();

    /**
     * A consent dialog left unanswered this long is taken as lost, and its run is dropped
     * so that a new one can start.
     */
    private static final long STALE_ASK_MS = 3 * 60 * 1000;

    /**
     * The run in flight, or null. It is read and replaced only under the TagWriter.class lock, and
     * cleared only by end().
     */
    private static Run active;

    private static final class Run {
        final WeakReference<Activity> activity;
        final Context app;
        final List<Job> jobs;
        final Progress progress;
        /**
         * next is the index of the first job not yet settled; everything from next on is counted
         * as failed when a run is cut short.
         */
        int next = 0, written = 0, failed = 0;
        /**
         * Set by a granted consent; on Android 10 it covers only the file that was asked about.
         */
        boolean granted = false;
        /** 0 = no dialog is up. */
        long askedAt = 0;
        boolean ended = false;
        /** Whether leftovers of earlier runs have been recovered yet. */
        boolean recovered = false;

        Run(Activity activity, List<Job> jobs, Progress progress) {
            this.activity = new WeakReference<>(activity);
            this.app = activity.getApplicationContext();
            this.jobs = jobs;
            this.progress = progress;
        }
    }

    /** How many files one run may hold. */
    public static int batchMax() {
        return 500;
    }

    /** Batches of more than one file are refused on Android 10, where every file needs its own consent. */
    public static boolean batchAvailable() {
        // API level 29 is Android 10.
        return Build.VERSION.SDK_INT != 29;
    }

    /** Write one song. */
    public static void save(final Activity a, final String path, final Edit edit,
                            final Done done) {
        final Context app = a.getApplicationContext();
        saveAll(a, Collections.singletonList(new Job(path, edit)),
                new Progress() {
                    @Override public void progress(int d, int t) { }
                    @Override public void finished(int w, int l) {
                        if (l == BUSY) {
                            PlayerUiHelper.showSpecialToast(app, app.getString(R.string.meta_write_busy),
                                    Toast.LENGTH_LONG);
                        } else {
                            done.done(w > 0);
                        }
                    }
                });
    }

    /**
     * Write every file in one go: one permission dialog for the whole list, then the
     * writes run one by one and are overwritten in place. Only the first batchMax jobs are
     * taken.
     *
     * Jobs with no MediaStore row are reported as failed and left alone.
     */
    public static void saveAll(final Activity a, final List<Job> jobs, final Progress progress) {
        // Refused outright, so no file of the list is written.
        if (jobs.size() > 1 && !batchAvailable()) {
            // No partial save: the user asked for the album as a whole and Android
            // 10 cannot save it as a whole.
            MAIN.post(() -> progress.finished(0, jobs.size()));
            return;
        }

        // A copy of the list, so removing unresolvable jobs below never changes the caller's list.
        final Run run = new Run(a,
                new ArrayList<>(jobs.subList(0, Math.min(jobs.size(), batchMax()))),
                progress);

        final Run stale;
        synchronized (TagWriter.class) {
            if (active != null) {
                // A dialog that has been up for minutes means the answer has been lost,
                // not that the writer is busy.
                if (active.askedAt > 0
                        && System.currentTimeMillis() - active.askedAt > STALE_ASK_MS) {
                    // A dialog older than STALE_ASK_MS no longer blocks; that run is ended and
                    // this one takes its place.
                    stale = active;
                } else {
                    MAIN.post(() -> progress.finished(0, BUSY));
                    return;
                }
            } else {
                stale = null;
            }
            active = run;
        }
        if (stale != null) {
            // Jobs from next on were never written.
            stale.failed += stale.jobs.size() - stale.next;   // they never had an answer
            end(stale);
        }

        // Off the main thread: resolving the files is one query each
        ONE.execute(() -> {
            // Jobs are removed through the iterator, so after this loop every job has a uri.
            Iterator<Job> it = run.jobs.iterator();
            while (it.hasNext()) {
                Job job = it.next();
                job.uri = uriFor(run.app, job.path);
                if (job.uri == null) { it.remove(); run.failed++; }
            }
            if (run.jobs.isEmpty()) { end(run); return; }

            // From API 30, one write request covers every uri at once, which is what lets a whole
            // batch share one dialog.
            if (Build.VERSION.SDK_INT >= 30) {
                try {
                    List<Uri> all = new ArrayList<>();
                    for (Job job : run.jobs) {
                        if (!allowed(run.app, job.uri)) all.add(job.uri);
                    }
                    // Files with a kept backup are asked for too, so recovery can write them
                    for (Uri back : backupUris(run.app)) {
                        if (!all.contains(back) && !allowed(run.app, back)) {
                            all.add(back);
                        }
                    }
                    // With every uri already granted, no dialog is shown and the writes start
                    // straight away.
                    if (!all.isEmpty()) {
                        PendingIntent p = MediaStore.createWriteRequest(
                                run.app.getContentResolver(), all);
                        ask(run, p.getIntentSender());
                        return;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "saveAll", e);
                    run.failed += run.jobs.size() - run.next;
                    end(run);
                    return;
                }
            }
            proceed(run);
        });
    }

    /** True only if the app already has write permission for the uri. */
    private static boolean allowed(Context app, Uri uri) {
        return app.checkUriPermission(uri, android.os.Process.myPid(),
                android.os.Process.myUid(),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private static void ask(Run run, final IntentSender sender) {
        MAIN.post(() -> {
            Activity a = run.activity.get();
            try {
                // Thrown so the catch below ends the run and clears active.
                if (a == null || a.isFinishing() || a.isDestroyed()) {
                    throw new IllegalStateException("no activity");
                }
                // Stamped before the dialog opens; onConsent ignores answers while this is 0, and
                // saveAll uses it to spot a lost dialog.
                run.askedAt = System.currentTimeMillis();
                a.startIntentSenderForResult(sender, Constants.APP_TAG_WRITE_REQUEST, null, 0, 0, 0);
            } catch (Exception e) {
                // A dead activity must not leave `active` held -- every write behind
                // this one would wedge
                Log.e(TAG, "ask", e);
                run.failed += run.jobs.size() - run.next;
                end(run);
            }
        });
    }

    /** Called when the user answers the dialog. */
    public static void onConsent(int resultCode) {
        final Run run;
        synchronized (TagWriter.class) { run = active; }
        // An answer with no run waiting for it, or coming twice, is dropped.
        if (run == null || run.askedAt == 0) return;
        // Cleared first, so a second answer for the same dialog does nothing.
        run.askedAt = 0;

        if (resultCode != Activity.RESULT_OK) {
            if (Build.VERSION.SDK_INT == 29) {
                // On Android 10 the dialog was for this one file only
                run.failed++;
                run.next++;       // that file is settled -- without this the loop would
                                  // write it a second time and count it again
                ONE.execute(() -> proceed(run));
            } else {
                // Refusing the batch dialog fails every job not yet written.
                run.failed += run.jobs.size() - run.next;
                end(run);
            }
            return;
        }
        run.granted = true;
        ONE.execute(() -> proceed(run));
    }

    private static void proceed(final Run run) {
        // Whatever goes wrong in here releases the run -- an exception escaping would end
        // the only worker thread and every save after would queue forever
        try {
            proceedOrThrow(run);
        } catch (Throwable t) {
            Log.e(TAG, "proceed", t);
            // The max guards the count from going negative.
            run.failed += Math.max(0, run.jobs.size() - run.next);
            end(run);
        }
    }

    private static void proceedOrThrow(final Run run) {
        // A run already ended by a stale takeover or a dead activity must not write.
        if (run.ended) return;

        // Before the first write: hand back the originals of any earlier write that was
        // interrupted.
        if (run.next == 0 && !run.recovered) {
            // Set before recover() runs, so coming back here after an Android 10 dialog does not
            // recover again.
            run.recovered = true;
            recover(run.app);
        }

        while (run.next < run.jobs.size()) {
            Job job = run.jobs.get(run.next);

            // Android 10 has no batch request: access is probed file by file, and a refusal opens
            // a dialog for that file only, after which onConsent resumes at the same index.
            if (Build.VERSION.SDK_INT == 29 && !run.granted) {
                try {
                    // Probe for write access; a refusal carries the dialog to ask with
                    ParcelFileDescriptor pfd = run.app.getContentResolver()
                            .openFileDescriptor(job.uri, "rw");
                    if (pfd != null) pfd.close();
                } catch (RecoverableSecurityException rse) {
                    ask(run, RecoverableActionHelper.userActionOf(rse)
                            .getActionIntent().getIntentSender());
                    return;
                }
                catch (Exception ignored) { }
            }
            // The grant is spent on this file; the next file is probed again.
            run.granted = false;

            if (write(run.app, job)) run.written++; else run.failed++;
            run.next++;
            // Copied into finals, so the posted callback reports the counts of this step and not
            // later ones.
            final int done = run.next, total = run.jobs.size();
            MAIN.post(() -> run.progress.progress(done, total));
        }
        end(run);
    }

    private static void end(final Run run) {
        synchronized (TagWriter.class) {
            // A run can be ended from the worker, the main thread and a stale takeover; only the
            // first call reports.
            if (run.ended) return;       // one end, even if the activity dies mid-run
            run.ended = true;
            // A newer run that took over from a stale one keeps its place.
            if (active == run) active = null;
        }
        MAIN.post(() -> run.progress.finished(run.written, run.failed));
    }

    /** Writes one file, and returns true only if it is known to be exactly as intended. */
    private static boolean write(Context app, Job job) {
        String ext = TagWritePlan.extension(job.path);
        // A fresh name per write, so mkdirs below fails only when the folders cannot be made, and
        // records of several writes never mix.
        String name = UUID.randomUUID().toString();
        // `tagwrite` holds the copy that gets edited and is always thrown away;
        // `tagwrite-recovery` holds the original until the write is settled.
        File work = new File(new File(app.getCacheDir(), "tagwrite"), name);
        File saved = new File(recoveryDir(app), name);
        File original = new File(saved, "original." + ext);
        File edited = new File(work, "edited." + ext);

        boolean ok = false;
        // Set only when the original could not be put back: its copy is then all that is left
        boolean keepBackup = false;
        try {
            // A file whose earlier backup is still kept is left alone until it is recovered
            if (backupUris(app).contains(job.uri)) {
                throw new IllegalStateException("a backup is still kept");
            }
            if (!work.mkdirs() || !saved.mkdirs()) throw new IllegalStateException("no dirs");

            ContentResolver resolver = app.getContentResolver();

            long in;
            try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(job.uri, "r")) {
                in = pfd == null ? -1 : pfd.getStatSize();
            }
            // A missing descriptor or an empty file is not edited.
            if (in <= 0) throw new IllegalStateException("no size");
            // Both folders need room, so the smaller of the two counts
            if (!TagWritePlan.enoughSpace(in, Math.min(work.getUsableSpace(), saved.getUsableSpace()))) {
                throw new IllegalStateException("no space");
            }

            try (InputStream inStream = resolver.openInputStream(job.uri)) {
                try (OutputStream outStream = new FileOutputStream(original)) {
                    copy(inStream, outStream);
                }
            }
            // A short copy must not become the backup.
            if (original.length() != in) throw new IllegalStateException("short copy");
            // Written only once the copy is complete and its length verified
            writeText(new File(saved, "uri"), job.uri + "\n" + job.path);

            // The copy that gets edited is made from the saved original
            try (InputStream src = new FileInputStream(original)) {
                try (OutputStream dst = new FileOutputStream(edited)) {
                    copy(src, dst);
                }
            }
            // The edit lands only in the cache copy; the user's file is still untouched at this
            // point.
            if (!tagAndVerify(edited, job.edit)) throw new IllegalStateException("verify");

            // The file being cast is left alone.
            if (MediaActionHelper.castingThis(job.path)) {
                throw new IllegalStateException("casting");
            }

            // From the bytes actually on disk: this is what must come back afterwards
            byte[] wanted;
            try (InputStream check = new FileInputStream(edited)) {
                wanted = sha1(check);
            }
            // Lets recovery tell a finished write from an interrupted one
            writeText(new File(saved, "edited.sha1"), hex(wanted));

            // Make the player let go of the file for the duration
            final long[] prev = MediaActionHelper.holdForRewrite(job.path);
            try {
                putBack(resolver, job.uri, edited);
                // The bytes read back through the provider must match the edited copy bit for bit.
                if (!Arrays.equals(wanted, sha1(resolver.openInputStream(job.uri)))) {
                    throw new IllegalStateException("read back");
                }
                ok = true;
                // The original is dropped only once the written bytes are proven
                deleteTree(saved);
            } catch (Exception e) {
                Log.e(TAG, "write back failed: restoring the original", e);
                // Stays true if restore throws, so the finally keeps the original's folder for
                // recover().
                keepBackup = true;
                restore(resolver, job.uri, original);
                // Restored and verified: the backup is no longer needed.
                keepBackup = false;
            } finally {
                if (prev != null) {
                    // The last argument is false only while the original could not be put back.
                    MediaActionHelper.reloadAfterRewrite(app, job.path,
                            prev[0], prev[1] == 1, ok || !keepBackup);
                }
            }

            if (ok) {
                // Without a rescan the library keeps showing the old tags
                MediaScannerConnection.scanFile(app,
                        new String[]{job.path}, null, null);
            }
            return ok;
        } catch (Throwable t) {
            Log.e(TAG, "write " + job.path, t);
            // ok can be true here if something after the write back throws.
            return ok;
        } finally {
            deleteTree(work);
            // The only path that keeps saved is a failed restore.
            if (!keepBackup) deleteTree(saved);
        }
    }

    /** Puts the file back exactly as it was before it was touched. */
    private static void restore(ContentResolver resolver, Uri uri, File original)
            throws Exception {
        putBack(resolver, uri, original);
        // A restore counts only if the file reads back exactly as the kept original.
        if (!Arrays.equals(sha1(new FileInputStream(original)), sha1(resolver.openInputStream(uri)))) {
            throw new IllegalStateException("restore read back");
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    /**
     * Hand back the original of every write that was interrupted.
     *
     * If the file matches the recorded sum of the edit, or still holds the original's
     * bytes, nothing needs doing; otherwise the original is written back. The record is
     * then dropped. A record that fails to be handled is kept for the next attempt.
     */
    private static void recover(Context app) {
        // Half-edited copies are never worth keeping
        deleteTree(new File(app.getCacheDir(), "tagwrite"));

        // Each folder under the recovery dir is one write that was not settled.
        File[] runs = recoveryDir(app).listFiles();
        if (runs == null) return;
        for (File saved : runs) {
            try {
                File[] files = saved.listFiles();
                File uriFile = new File(saved, "uri");
                File original = null;
                if (files != null) {
                    for (File f : files) if (f.getName().startsWith("original.")) original = f;
                }
                // Records older than two days are dropped without a restore
                boolean stale = System.currentTimeMillis() - saved.lastModified()
                        > 48L * 60 * 60 * 1000;
                // Without both the uri and the original there is nothing to recover
                if (original == null || !uriFile.isFile() || stale) {
                    deleteTree(saved);
                    continue;
                }
                // The uri file holds the uri on its first line and the path on its second.
                Uri uri = Uri.parse(readText(uriFile).split("\n")[0]);
                ContentResolver resolver = app.getContentResolver();

                byte[] now = sha1(resolver.openInputStream(uri));
                File sumFile = new File(saved, "edited.sha1");
                // A matching sum means the edited bytes are already in place.
                boolean finished = sumFile.isFile() && readText(sumFile).trim().equals(hex(now));
                // Matching the original means the write never reached the file.
                if (!finished && !Arrays.equals(sha1(new FileInputStream(original)), now)) {
                    // Matches neither -- hand back the original
                    restore(resolver, uri, original);
                }
                // Reached only if nothing needed doing or the restore was verified.
                deleteTree(saved);
            } catch (Throwable t) {
                // The folder is kept so the next recovery tries it again.
                Log.e(TAG, "recover " + saved, t);   // a broken record must not block the next
            }
        }
    }

    /** Runs the recovery on the writer's thread, off the UI thread. */
    public static void recoverLater(Context c) {
        final Context app = c.getApplicationContext();
        ONE.execute(() -> recover(app));
    }

    /** Where the originals are kept until their write is settled. */
    private static File recoveryDir(Context c) {
        return new File(c.getFilesDir(), "tagwrite-recovery");
    }

    /**
     * Uris of every kept backup, taken from the first line of each record's uri file; unreadable
     * records are skipped.
     */
    private static List<Uri> backupUris(Context app) {
        List<Uri> out = new ArrayList<>();
        File[] runs = recoveryDir(app).listFiles();
        if (runs == null) return out;
        for (File run : runs) {
            try {
                File uriFile = new File(run, "uri");
                if (uriFile.isFile()) out.add(Uri.parse(readText(uriFile).split("\n")[0]));
            } catch (Exception ignored) { }
        }
        return out;
    }

    /** Tags the edited copy and checks it before anything is allowed to touch the original. */
    static boolean tagAndVerify(File file, Edit edit) throws Exception {
        // Works on the cache copy only; any exception fails the write before the original is
        // touched.
        AudioFile audio = AudioFileIO.read(file);

        // What the file held before the edit -- the edited file is held to that
        TagWritePlan.Read before = read(audio, null);

        Tag tag = audio.getTagOrCreateAndSetDefault();
        set(tag, FieldKey.TITLE, edit.title);
        set(tag, FieldKey.ARTIST, edit.artist);
        set(tag, FieldKey.ALBUM, edit.album);
        set(tag, FieldKey.GENRE, edit.genre);
        set(tag, FieldKey.TRACK, TagWritePlan.trackTag(edit.track));
        if (edit.coverPath != null && new File(edit.coverPath).isFile()) {
            tag.deleteArtworkField();
            Artwork art = ArtworkFactory.createArtworkFromFile(new File(edit.coverPath));
            tag.setField(art);
        }
        set(tag, FieldKey.LYRICS, edit.lyrics);
        audio.setTag(tag);
        audio.commit();

        // Re-read the file just written and compare it with what it held before
        AudioFile reread = AudioFileIO.read(file);
        // The edited copy must still agree with what was read before the edit, and the title edit
        // is passed along to be checked against.
        return TagWritePlan.safeToReplace(before, read(reread, reread.getTag()), edit.title);
    }

    private static TagWritePlan.Read read(AudioFile af, Tag tag) {
        AudioHeader h = af.getAudioHeader();
        String title = null;
        if (tag != null) {
            try { title = tag.getFirst(FieldKey.TITLE); } catch (Exception ignored) { }
        }
        return new TagWritePlan.Read(h.getTrackLength(), h.getSampleRateAsNumber(),
                h.getChannels(), title);
    }

    private static void set(Tag tag, FieldKey key, String value) throws Exception {
        // Blank values are skipped so they never wipe a field; kept values are stored trimmed.
        if (value != null && !value.trim().isEmpty()) tag.setField(key, value.trim());
    }

    /** Overwrites the file in place through the provider's own descriptor. */
    private static void putBack(ContentResolver resolver, Uri uri, File edited)
            throws Exception {
        // Written through the provider's descriptor, so the file keeps its MediaStore row and id.
        try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(uri, "rw");
             FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
             FileInputStream in = new FileInputStream(edited);
             FileChannel to = out.getChannel();
             FileChannel from = in.getChannel()) {
            // Write from the start, then cut off whatever is left of a longer old file
            to.position(0);
            // Copies 256 KiB at a time.
            ByteBuffer buf = ByteBuffer.allocate(256 * 1024);
            // A full read loop: write can take fewer bytes than remain in the buffer.
            while (from.read(buf) > 0) {
                buf.flip();
                while (buf.hasRemaining()) to.write(buf);
                buf.clear();
            }
            // For example, a 5 MB file rewritten with 4 MB keeps 1 MB of old bytes at its end
            // without this cut.
            to.truncate(edited.length());
            // Forced to disk before the read back, so the check sees what is stored.
            to.force(true);
        }
    }

    /**
     * Closes the stream it is given; a null stream, as from a missing provider file, fails.
     */
    private static byte[] sha1(InputStream in) throws Exception {
        if (in == null) throw new IllegalStateException("no input");
        try (InputStream stream = in) {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] buf = new byte[256 * 1024];
            int n;
            while ((n = stream.read(buf)) > 0) md.update(buf, 0, n);
            return md.digest();
        }
    }

    /**
     * Neither stream is closed here; callers own them.
     */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        if (in == null) throw new IllegalStateException("no input");
        byte[] buf = new byte[256 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
    }

    private static void writeText(File to, String text) throws Exception {
        try (OutputStream out = new FileOutputStream(to)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String readText(File f) throws Exception {
        try (InputStream in = new FileInputStream(f)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return out.toString("UTF-8");
        }
    }

    /** Look up the MediaStore row for one file by path, on whichever store it lives in. */
    static Uri uriFor(Context c, String path) {
        // The first store is tried first, then the standard external store; the uri returned is
        // always built on the external content uri.
        for (Uri store : new Uri[]{StorageHelper.getAudioMediaUri(),
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI}) {
            Cursor cur = null;
            try {
                cur = SongsQueryManager.getSpecificSongCursor(c, store,
                        new String[]{MediaStore.Audio.Media._ID}, path);
                if (cur != null && cur.getCount() > 0) {
                    long id = cur.getLong(cur.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                    return ContentUris.withAppendedId(
                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                }
            } catch (Exception e) {
                Log.e(TAG, "uriFor", e);
            } finally {
                if (cur != null) cur.close();
            }
        }
        return null;
    }

    /**
     * Depth first, since a folder can only be deleted once empty; failures are ignored.
     */
    private static void deleteTree(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) deleteTree(k);
        //noinspection ResultOfMethodCallIgnored
        f.delete();
    }
}
