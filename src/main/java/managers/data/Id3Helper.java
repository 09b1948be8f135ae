/*
 * Helpers around song metadata: loading cover images into ImageViews with Glide, writing or
 * removing embedded artwork in an audio file's tag with jaudiotagger, recording the cover path in
 * SongExtrasDatabase, and asking the media scanner to refresh the changed files. Lyric XML replies
 * are cut apart by substring, and a nested class reads ICY in-band metadata from a radio stream
 * and splits its StreamTitle into artist and title. Most failures are caught and logged, and the
 * methods then return their default or unchanged value instead of throwing.
 */
package managers.data;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.widget.ImageView;

import com.pelvinix.music_pitcher.R;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import managers.data.database.SongExtrasDatabase;

import objects.Song;

import org.jaudiotagger.audio.AudioFile;
import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.Tag;
import org.jaudiotagger.tag.images.AndroidArtwork;

public class Id3Helper {

    private static String TAG = "managers.data.Id3Helper";

    /**
     * The song's stored link wins over its URI; a failed load shows the small player icon, and any
     * exception is swallowed without logging.
     */
    public static void setOneTimeMetaAlbumCover(Context context, Song song,ImageView icon) {
        try {
            Glide.with(context)
                    .load(song.getAlbumArtLink() != null ? song.getAlbumArtLink() : song.getAlbumArtUri())
                    .error(R.mipmap.player_icon_small_color)
                    .into(icon);
        } catch (Exception e) {
        }
    }

    /**
     * Same as the song-based variant, but loads a path directly and scales with fitCenter.
     */
    public static void setOneTimeMetaAlbumCoverFromPath(Context context, String filePath,ImageView icon) {
        try {

            Log.i(TAG, "setOneTimeMetaAlbumCoverFromPath - " + filePath);
            Glide.with(context)
                    .load(filePath)
                    .fitCenter()
                    .error(R.mipmap.player_icon_small_color)
                    .into(icon);

        } catch (Exception e) {
        }
    }

    /**
     * filePath is the new cover image; it is returned unchanged whether or not the write
     * succeeded. A null audioFile or tag is read fresh from the song's own path.
     */
    public static String saveAlbumArt(Context context, Song selectedSong, String filePath, Tag tag, AudioFile audioFile) {
        try {
            Log.d(TAG, "New Album Art location - " + filePath);

            if (audioFile == null)
                audioFile = AudioFileIO.read(new File(selectedSong.getPath()));

            if (tag == null)
                tag = SongsQueryManager.getAudioTag(audioFile, selectedSong.getPath());


            // Clearing first leaves a single artwork field after the new one is set; a failure
            // here is logged and the write still goes ahead.
            try {
                tag.deleteArtworkField();//only one cover per file
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                // The image is opened read-only so its whole content can be read into memory; its
                // length is cast to int for the buffer size.
                RandomAccessFile raf = new RandomAccessFile(filePath, "r");
                Log.d(TAG, "New Album Art - " + raf.length());

                AndroidArtwork artwork = AndroidArtwork.createArtworkFromFile(new File(filePath));
                artwork.setDescription(selectedSong.getTitle());
                artwork.setImageUrl(filePath);
                byte[] bytes = new byte[(int) raf.length()];
                raf.readFully(bytes);
                artwork.setBinaryData(bytes);

                tag.setField(artwork);

                audioFile.setTag(tag);
                audioFile.commit();
                AudioFileIO.write(audioFile);

                // The cached bitmap is dropped so the new link is what later cover loads pick up.
                selectedSong.setAlbumArtBitmap(null);
                selectedSong.setAlbumArtLink(filePath);


                // The cover path is stored against the song id, so it can be looked up without
                // reading the tag again.
                SongExtrasDatabase.getInstance(context).insertSongArt(selectedSong.getId(), filePath, SongExtrasDatabase.getInstance(context).getWritableDatabase());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs even when writing failed, so both the image and the audio file are always
                // sent to the media scanner.
                updateMediaStore(context, filePath);
                updateMediaStore(context, selectedSong.getPath());
                Log.d(TAG, "AlbumArt saved " + filePath);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        return filePath;
    }

    /**
     * Removes the cover in three places: the media store album-art row, a local cover file, and
     * the artwork embedded in the tag.
     */
    public static void removeAlbumArt(Context mContext, Song selectedSong, Tag tag, AudioFile audioFile) {
        try {
            Log.d(TAG, "Remove Album Art");

            //remove the album art entry from the media store
            if (selectedSong.getAlbumId() != 0) {
                // Reached only for a non-zero album id; the row is addressed by appending that id
                // to the album-art URI, and a failed delete is logged without stopping the rest.
                try {
                    Uri sArtworkUri = Uri
                            .parse("content://media/external/audio/albumart");
                    mContext.getContentResolver().delete(ContentUris.withAppendedId(sArtworkUri, selectedSong.getAlbumId()), null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // A link containing "http" is treated as remote and left alone; only a local file is
            // deleted.
            if (selectedSong.getAlbumArtLink() != null && !selectedSong.getAlbumArtLink().contains("http")) {
                File f = new File(selectedSong.getAlbumArtLink());
                f.delete();
            }

            if (audioFile == null)
                audioFile = AudioFileIO.read(new File(selectedSong.getPath()));

            if (tag == null)
                tag = SongsQueryManager.getAudioTag(audioFile, selectedSong.getPath());

            try {
                tag.deleteArtworkField();
                audioFile.setTag(tag);
                audioFile.commit();
                AudioFileIO.write(audioFile);

                selectedSong.setAlbumArtBitmap(null);
                // An empty string, not null, is stored on the song and in the database below.
                selectedSong.setAlbumArtLink("");


                SongExtrasDatabase.getInstance(mContext).insertSongArt(selectedSong.getId(), "", SongExtrasDatabase.getInstance(mContext).getWritableDatabase());

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                updateMediaStore(mContext, selectedSong.getPath());
                Log.d(TAG, "AlbumArt removed");
            }
        }catch (Exception e){
            e.printStackTrace();

        }


    }

    /**
     * Asks the system to rescan one file by broadcasting ACTION_MEDIA_SCANNER_SCAN_FILE with its
     * file URI.
     */
    public static void updateMediaStore(Context context, String filePath) {

        try {
            //update file system with new cover image
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            File f = new File(filePath);
            Uri contentUri = Uri.fromFile(f);
            intent.setData(contentUri);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public static void notifyMediaScanner(Context mContext, String path) {
        try {
            updateMediaStore(mContext, path);

            // Besides the broadcast, scans through MediaScannerConnection with two MIME types; the
            // completion callback only logs.
            MediaScannerConnection.scanFile(mContext, new String[] { path }, new String[] { "audio/*","*/*" },
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                            Log.e("notifyMediaScanner", path + " - complete");
                        }
                    });
        }catch (Exception e){
            e.printStackTrace();

        }
    }

    /*
     * Removes all characters except letters and spaces from a given String.
     */
    public static String getOnlyStrings(String s) {
        // Only ASCII letters and the space survive: "Rock'n'Roll 2!" becomes "RocknRoll " with its
        // trailing space kept, and digits, punctuation and accented letters are all removed.
        Pattern p = Pattern.compile("[^a-z A-Z]");
        Matcher m = p.matcher(s);
        return m.replaceAll("");
    }

    public static String parseLyricsAnswer(String lyricXML)
    {
        String lyrics = "";
        if(lyricXML != null)
        {
            try
            {
                // The offsets 7 and 10 are the lengths of "<Lyric>" and "<LyricUrl>". For
                // "<Lyric>la</Lyric><LyricUrl>u</LyricUrl>" the result is "la", two newlines,
                // "Lyrics Taken From:", a newline and "u"; a missing closing tag makes substring
                // throw, and "" is returned.
                lyrics = lyricXML.substring(lyricXML.indexOf("<Lyric>") + 7, lyricXML.indexOf("</Lyric>"));
                String lyricsSrc = lyricXML.substring(lyricXML.indexOf("<LyricUrl>") + 10, lyricXML.indexOf("</LyricUrl>"));
                lyrics += "\n\nLyrics Taken From:" + "\n" + lyricsSrc;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return "";
            }
        }
        Log.d("Parsed Lyrics", lyrics);
        return lyrics;
    }


    /**
     * Each instance keeps the last URL, the parsed metadata and the open stream between calls, so
     * one instance handles one request at a time.
     */
    public static class parseRadioStreamData {
        protected URL streamUrl;
        private Map<String, String> metadata;
        private InputStream stream;

        /**
         * Entries are split on ';' and kept only when they read key='value' with a letters-only
         * key. "StreamTitle='A - B';StreamUrl='';" gives StreamTitle "A - B" and StreamUrl ""; a
         * value holding ';' is cut apart and then dropped.
         */
        public static Map<String, String> parsingMetadata(String meta) {
            Map<String, String> metadata = new HashMap<String, String>();
            String[] kvs = meta.split(";");

            Pattern p = Pattern.compile("^([a-zA-Z]+)=\\'([^\\']*)\\'$"); // For values that don't contain apostrophes
            for (int j = 0; j < kvs.length; j++) {
                Matcher m = p.matcher(kvs[j]);//need to fix for text with apostrophies in it
                if (m.find()) {
                    metadata.put(m.group(1), m.group(2));
                }
            }
            return metadata;
        }

        /**
         * setStreamUrl clears the previous metadata first; on any failure the returned TrackData
         * keeps its empty artist and title.
         */
        public TrackData getTrackDetails(URL url)
        {
            TrackData data = new TrackData();
            setStreamUrl(url);
            try
            {
                metadata = executeToFetchData();
                if (metadata != null)
                {
                    String artistTitle = "";
                    if (metadata != null && metadata.containsKey("StreamTitle"))
                        artistTitle = metadata.get("StreamTitle");
                    // The text is split at the first " - " when present, otherwise at the first
                    // hyphen: "A - B - C" gives artist "A" and title "B - C", "A-ha - Take On Me"
                    // gives "A-ha". With no hyphen both fields stay empty.
                    String sep = artistTitle != null && artistTitle.contains(" - ") ? " - " : "-";
                    if (!TextUtils.isEmpty(artistTitle) && artistTitle.contains("-"))
                    {
                        data.artist = artistTitle.substring(0, artistTitle.indexOf(sep)).trim();
                    }
                    if (!TextUtils.isEmpty(artistTitle) && artistTitle.contains("-"))
                    {
                        data.title = artistTitle.substring(artistTitle.indexOf(sep) + sep.length()).trim();
                    }
                }

            }
            catch (Exception E)
            {
                E.printStackTrace();
            }
            return data;
        }


        /**
         * Sending Icy-MetaData: 1 asks the server to interleave metadata. icy-metaint gives the
         * audio byte count before the block, and the next byte times 16 gives the block length.
         * Returns null when that count is 0, and no metadata when the header is missing.
         */
        private Map<String, String> executeToFetchData() throws IOException {

            URLConnection con = null;

            try
            {
                con = streamUrl.openConnection();
                con.setRequestProperty("Icy-MetaData", "1");
                con.connect();
                Map<String, List<String>> headers = con.getHeaderFields();
                stream = con.getInputStream();

                if (headers.containsKey("icy-metaint"))
                {
                    List<String> metaIntStr = headers.get("icy-metaint");
                    if (metaIntStr != null)
                    {

                        if (metaIntStr.size() > 0)
                        {
                            int metaIntv = Integer.parseInt(headers.get("icy-metaint").get(0));// grab point in the stream where the metadata kicks in

                            if (metaIntv == 0)
                                return null;

                            StringBuilder metaData = new StringBuilder();
                            // 4080 is 255 * 16, the largest length one length byte can give; it
                            // holds only until the real length byte is read.
                            int metadataLength = 4080; // 4080 is the max length
                            boolean inData = false;
                            int b;
                            // Stream position
                            int currentPoint = 0;// starting from 0 and increasing to metadata point, then starting to read information until end point

                            while ((b = stream.read()) != -1)
                            {
                                // The counter is 1-based. With metaIntv 16000 and a length byte of
                                // 2, byte 16001 sets the length to 32, bytes 16002 to 16033 are
                                // the block, and the loop breaks after byte 16033 has been
                                // appended.
                                currentPoint = currentPoint + 1;

                                // Length of the metdata
                                if (currentPoint == metaIntv + 1)
                                {
                                    metadataLength = b * 16;
                                }

                                // Inside the metadata block
                                if (currentPoint > metaIntv + 1 && currentPoint <= (metaIntv + 1 + metadataLength))
                                {
                                    inData = true;
                                }
                                else
                                {
                                    inData = false;
                                }

                                // Check if we are getting data
                                if (inData)
                                {
                                    // Zero bytes pad the block to its multiple of 16 and are left
                                    // out of the text.
                                    if (b != 0)
                                    {
                                        metaData.append((char) b);
                                    }
                                }

                                // Metadata over
                                if (currentPoint > metaIntv + metadataLength)
                                {
                                    break;
                                }
                            }
                            metadata = parsingMetadata(metaData.toString());
                            stream.close();
                        }
                    }
                }
            }
            catch (Exception E)
            {
                if (E.equals(null))
                {
                    Log.e("Error", E.getMessage());
                }
            }
            finally
            {
                if (stream != null)
                {
                    stream.close();
                }
            }

            return metadata;
        }

        public void setStreamUrl(URL streamUrl) {
            metadata = null; // New stream gives new metadata
            this.streamUrl = streamUrl;
        }

        /**
         * Inner class whose fields start as empty strings, so a title with no hyphen or a failed
         * fetch reads as "" and not null.
         */
        public class TrackData {
            public String artist = "";
            public String title = "";
        }
    }

}
