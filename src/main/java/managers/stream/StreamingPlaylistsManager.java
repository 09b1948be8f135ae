/*
 * Turns radio-station JSON and M3U or PLS playlist text, read from files or streams, into
 * StreamingPlaylist objects holding StreamingPlaylistItem entries, and builds single items for the
 * current song or as a fallback. The JSON path runs parseJsonArray into parseJsonObject, which
 * keeps only entries whose codec checkIfAudio accepts. The text path starts at parseStreamingFile
 * or countStreamingFile, which choose a parser by whether the name or extension contains ".m3u" or
 * ".pls". M3U is first parsed as whole text split on #EXTINF (parseM3UFile1) and reparsed line by
 * line (parseM3UFile2) when StreamingHelper.isStreamingPossible rejects the first result.
 * parseM3UFile1, parseM3UFile2 and parsePlsFile1 send every chunk or line through addMP3. The only
 * instance state is the Context, used for device lookups and the streaming check.
 */
package managers.stream;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.pelvinix.music_pitcher.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;

import managers.data.SongsQueryManager;

import objects.Constants;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import org.json.JSONArray;
import org.json.JSONObject;

public class StreamingPlaylistsManager {

    private static String TAG = StreamingPlaylistsManager.class.getName();

    /**
     * parseStream treats the chunk holding this marker as the header, and parseM3UFile1 strips it
     * with replaceAll before splitting; it has no regex metacharacters, so it is matched
     * literally.
     */
    private final String EXT_M3U = "#EXTM3U";

    /**
     * In parseStream, the text after this tag, with colons removed, becomes the playlist name.
     */
    private final String EXT_PLAYLIST_NAME = "#PLAYLIST";
    /**
     * Entry tag. parseStream splits on it directly, and parseM3UFile1 appends ".*," to it as a
     * regex so each tag is cut up to the last comma on its line.
     */
    private final String EXT_INF = "#EXTINF";
    /**
     * Attribute name inside an #EXTINF header; the quoted value after it becomes the item icon in
     * parseStream.
     */
    private final String EXT_LOGO = "tvg-logo";
    /**
     * Used as the test for a remote address and as the start of a URL inside a line; it also
     * matches "https".
     */
    private final String EXT_URL = "http";

    /**
     * Needed by StreamingHelper.isStreamingPossible and by SongsQueryManager when addMP3 checks
     * whether a local path exists on the device.
     */
    private Context context;

    public StreamingPlaylistsManager(Context context) {
        this.context = context;
    }

    /**
     * The "\A" delimiter matches only at the start of input, so next() returns the whole stream as
     * one token. An empty stream makes next() throw NoSuchElementException, which is caught, so ""
     * is returned.
     */
    public String convertStreamToString(java.io.InputStream is) {
        try {
            return new java.util.Scanner(is).useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Keeps the names of entries whose "stationcount" is above zero. optInt gives 0 when the key
     * is missing, so such entries are dropped. For example,
     * [{"name":"jazz","stationcount":12},{"name":"x","stationcount":0}] gives ["jazz"]. An entry
     * that fails to read is printed and skipped, and the loop goes on.
     */
    public List<String> parseFilters(JSONArray jsonArray) {
        Log.d(TAG, "parseFilters");
        List<String> playlistItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null && jsonObject.optInt("stationcount") > 0) {
                    playlistItems.add(jsonObject.optString("name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "parseFilters: " + playlistItems.size());
        return playlistItems;
    }

    /**
     * The playlist name falls back to "Playlist" when query is null, and a null array gives an
     * empty item list. Entries for which parseJsonObject returns null are skipped. Any exception,
     * such as getJSONObject on an element that is not an object, makes the whole call return null
     * instead of a partial playlist.
     */
    public StreamingPlaylist parseJsonArray(String query, JSONArray jsonArray) {
        try {
            Log.d(TAG, "parseJsonArray");
            Log.d(TAG, "query: " + query);
            StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
            List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
            String streamingPlaylistName = query != null ? query : "Playlist";
            String streamingPlaylistParams = "No Params";
            streamingPlaylist.setPlaylistName(streamingPlaylistName);
            streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    StreamingPlaylistItem streamingPlaylistItem = parseJsonObject(jsonArray.getJSONObject(i));
                    if (streamingPlaylistItem != null) {
                        playlistItems.add(streamingPlaylistItem);
                    }
                }
            }
            Log.d(TAG, "playlistItems: " + playlistItems.size());
            streamingPlaylist.setPlaylistItems(playlistItems);
            return streamingPlaylist;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns null for a ".flv" URL or a codec that checkIfAudio rejects. A missing codec gives
     * "", which checkIfAudio accepts whenever Constants.mediaExtensions is non-empty, because
     * every string contains "". For example, codec "MP3" is lowered to "mp3" and accepted when
     * ".mp3" is listed.
     */
    public StreamingPlaylistItem parseJsonObject(JSONObject jsonObject) {
        try {
            StreamingPlaylistItem streamingPlaylistItem = new StreamingPlaylistItem();
            try {
                boolean isMediaOkay = checkIfAudio(jsonObject.optString("codec").toLowerCase());
                boolean isFlv = jsonObject.optString("url").contains(".flv");
                if (isFlv || !isMediaOkay) {
                    return null;
                }
                streamingPlaylistItem.setId(jsonObject.optString("stationuuid"));
                streamingPlaylistItem.setItemName(jsonObject.optString("name"));
                streamingPlaylistItem.setItemTags(jsonObject.optString("tags"));
                streamingPlaylistItem.setItemUrl(jsonObject.optString("url"));
                streamingPlaylistItem.setItemIcon(jsonObject.optString("favicon"));
                streamingPlaylistItem.setItemVotes(jsonObject.optString("votes"));
                // getInt throws JSONException when "bitrate" is missing or not numeric. The inner
                // catch does not handle that exception, so the outer catch drops the whole station
                // as null.
                streamingPlaylistItem.setItemBitRate(jsonObject.getInt("bitrate"));
                streamingPlaylistItem.setItemExtension(jsonObject.optString("codec"));
                streamingPlaylistItem.setItemJson(jsonObject);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return streamingPlaylistItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Parses the file exactly as parseStreamingFile does, then counts the distinct items. A name
     * containing neither ".m3u" nor ".pls" leaves the playlist null. The resulting
     * NullPointerException is caught and 0 is returned, as for any other failure.
     */
    public int countStreamingFile(File file) {
        try {
            Log.d(TAG, "countStreamingFile");
            StreamingPlaylist streamingPlaylist = null;
            if (file.getName().contains(".m3u")) {
                streamingPlaylist = parseM3UFile1(file);
                // The line-by-line reparse runs only when StreamingHelper.isStreamingPossible
                // returns false for the first result.
                if (!StreamingHelper.isStreamingPossible(context, streamingPlaylist)) {
                    streamingPlaylist = parseM3UFile2(file);
                }
            } else if (file.getName().contains(".pls")) {
                streamingPlaylist = parsePlsFile1(file);
            }
            // The LinkedHashSet removes entries that are equal under StreamingPlaylistItem's
            // equals and hashCode and keeps the first of each in order. The deduplicated list is
            // stored back on the playlist before counting.
            LinkedHashSet<StreamingPlaylistItem> hashSet = new LinkedHashSet<>(streamingPlaylist.getPlaylistItems());
            streamingPlaylist.setPlaylistItems(new LinkedList(hashSet));
            return streamingPlaylist.getPlaylistItems().size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Returns null when the name contains neither extension or when parsing throws. The ".m3u"
     * test also matches ".m3u8" names.
     */
    public StreamingPlaylist parseStreamingFile(File file) {
        try {
            StreamingPlaylist streamingPlaylist = null;
            if (file.getName().contains(".m3u")) {
                streamingPlaylist = parseM3UFile1(file);
                if (!StreamingHelper.isStreamingPossible(context, streamingPlaylist)) {
                    streamingPlaylist = parseM3UFile2(file);
                }
            } else if (file.getName().contains(".pls")) {
                streamingPlaylist = parsePlsFile1(file);
            }
            return streamingPlaylist;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An InputStream can be read only once, but the M3U fallback needs a second pass. So the
     * content is first read fully into a String, and each pass gets its own ByteArrayInputStream
     * over those bytes. PLS input is read once and passed straight through.
     */
    public StreamingPlaylist parseStreamingFile(Context context, InputStream inputStream, String streamingFileExtension) {
        try {
            StreamingPlaylist streamingPlaylist = null;
            if (streamingFileExtension.contains(".m3u")) {
                String playlistContent = convertStreamToString(inputStream);
                streamingPlaylist = parseM3UFile1(new java.io.ByteArrayInputStream(playlistContent.getBytes()));
                if (!StreamingHelper.isStreamingPossible(context, streamingPlaylist)) {
                    streamingPlaylist = parseM3UFile2(new java.io.ByteArrayInputStream(playlistContent.getBytes()));
                }
            } else if (streamingFileExtension.contains(".pls")) {
                streamingPlaylist = parsePlsFile1(inputStream);
            }
            return streamingPlaylist;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public StreamingPlaylist parseStream(InputStream inputStream) {
        try {
            Log.d(TAG, "parseStream from stream");
            StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
            List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
            String[] playlistArray = convertStreamToString(inputStream).split(EXT_INF);
            for (int i = 0; i < playlistArray.length; i++) {
                String playlistLine = playlistArray[i];
                if (playlistLine.contains(EXT_M3U)) {
                    if (playlistLine.contains(EXT_PLAYLIST_NAME)) {
                        int indexOfExtPlaylistName = playlistLine.indexOf(EXT_PLAYLIST_NAME);
                        // Everything after the tag, colons removed, is the name. The params are
                        // the text between the first seven characters (the length of #EXTM3U) and
                        // the tag, which assumes the chunk starts with #EXTM3U.
                        String streamingPlaylistName = playlistLine.substring(indexOfExtPlaylistName + EXT_PLAYLIST_NAME.length()).replace(":", "");
                        String streamingPlaylistParams = playlistLine.substring(EXT_M3U.length(), indexOfExtPlaylistName);
                        streamingPlaylist.setPlaylistName(streamingPlaylistName);
                        streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
                    } else {
                        streamingPlaylist.setPlaylistName("Noname Playlist");
                        streamingPlaylist.setPlaylistParams("No Params");
                    }
                } else {
                    StreamingPlaylistItem streamingPlaylistItem = new StreamingPlaylistItem();
                    // Index 0 is the #EXTINF attribute part and index 1 starts at the display
                    // name. A title with its own comma would move the URL past index 1.
                    String[] stationArray = playlistLine.split(",");
                    if (stationArray[0].contains(EXT_LOGO)) {
                        String streamingItemDuration = stationArray[0].substring(0, stationArray[0].indexOf(EXT_LOGO)).replace(":", "").replace("\n", "");
                        String streamingItemIcon = stationArray[0].substring(stationArray[0].indexOf(EXT_LOGO) + EXT_LOGO.length()).replace("=", "").replace("\"", "").replace("\n", "");
                        streamingPlaylistItem.setItemDuration(streamingItemDuration);
                        streamingPlaylistItem.setItemIcon(streamingItemIcon);
                    } else {
                        String streamingItemDuration = stationArray[0].replace(":", "").replace("\n", "");
                        streamingPlaylistItem.setItemDuration(streamingItemDuration);
                        streamingPlaylistItem.setItemIcon("");
                    }
                    // The name is the text up to the first "http" in the second piece and the URL
                    // is everything from there, with line breaks removed.
                    String streamingItemName = stationArray[1].substring(0, stationArray[1].indexOf(EXT_URL)).replace("\n", "");
                    String streamingItemUrl = stationArray[1].substring(stationArray[1].indexOf(EXT_URL)).replace("\n", "");
                    streamingPlaylistItem.setItemName(streamingItemName);
                    streamingPlaylistItem.setItemUrl(streamingItemUrl);
                    playlistItems.add(streamingPlaylistItem);
                }
            }
            streamingPlaylist.setPlaylistItems(playlistItems);
            return streamingPlaylist;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Starts with the default name and params. For a missing file it returns them without setting
     * items. Text that has neither #EXTM3U nor #EXTINF is handed to the line-by-line parser
     * instead.
     */
    public StreamingPlaylist parseM3UFile1(File file) throws FileNotFoundException {
        StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        String streamingPlaylistName = "Noname Playlist";
        String streamingPlaylistParams = "No Params";
        streamingPlaylist.setPlaylistName(streamingPlaylistName);
        streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
        if (file.exists()) {
            // Only the read-only channel's stream is passed to convertStreamToString, and nothing
            // else reads the RandomAccessFile.
            RandomAccessFile randomAccessFile = new RandomAccessFile(file.getPath(), "r");
            java.io.InputStream inputStream = java.nio.channels.Channels.newInputStream(randomAccessFile.getChannel());
            String playlistContent = convertStreamToString(inputStream);
            if (playlistContent.contains(EXT_M3U) || playlistContent.contains(EXT_INF)) {
                String[] playlistArray = playlistContent.replaceAll(EXT_M3U, "").trim().split(EXT_INF + ".*,");
                for (int i = 0; i < playlistArray.length; i++) {
                    Object object = addMP3(playlistArray[i], false);
                    if (object != null) {
                        if (object instanceof StreamingPlaylistItem) {
                            StreamingPlaylistItem streamingPlaylistItem = (StreamingPlaylistItem) object;
                            playlistItems.add(streamingPlaylistItem);
                        }
                        if (object instanceof String) {
                            streamingPlaylist.setPlaylistName((String) object);
                        }
                    }
                }
                streamingPlaylist.setPlaylistItems(playlistItems);
            } else {
                return parseM3UFile2(file);
            }
        }
        return streamingPlaylist;
    }

    /**
     * Each raw line goes to addMP3 separately, so the URL and title lines of one entry are never
     * seen together. On IOException it prints a message and returns the defaults without setting
     * items.
     */
    public StreamingPlaylist parseM3UFile2(File file) {
        StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        String streamingPlaylistName = "Noname Playlist";
        String streamingPlaylistParams = "No Params";
        streamingPlaylist.setPlaylistName(streamingPlaylistName);
        streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
        try {
            String line;
            BufferedReader isr = new BufferedReader(new FileReader(file));
            while ((line = isr.readLine()) != null) {
                Object object = addMP3(line, false);
                if (object != null) {
                    if (object instanceof StreamingPlaylistItem) {
                        StreamingPlaylistItem streamingPlaylistItem = (StreamingPlaylistItem) object;
                        playlistItems.add(streamingPlaylistItem);
                    }
                    if (object instanceof String) {
                        streamingPlaylist.setPlaylistName((String) object);
                    }
                }
            }
            streamingPlaylist.setPlaylistItems(playlistItems);
        } catch (IOException e) {
            System.out.println("error is reading the file");
        }
        return streamingPlaylist;
    }

    /**
     * Same split as the File overload, but with no existence check and no hand-off to the line
     * parser when both markers are missing.
     */
    public StreamingPlaylist parseM3UFile1(InputStream inputStream) throws FileNotFoundException {
        StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        String streamingPlaylistName = "Noname Playlist";
        String streamingPlaylistParams = "No Params";
        streamingPlaylist.setPlaylistName(streamingPlaylistName);
        streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
        String playlistContent = convertStreamToString(inputStream);
        String[] playlistArray = playlistContent.replaceAll(EXT_M3U, "").trim().split(EXT_INF + ".*,");
        for (int i = 0; i < playlistArray.length; i++) {
            Object object = addMP3(playlistArray[i], false);
            if (object != null) {
                if (object instanceof StreamingPlaylistItem) {
                    StreamingPlaylistItem streamingPlaylistItem = (StreamingPlaylistItem) object;
                    playlistItems.add(streamingPlaylistItem);
                }
                if (object instanceof String) {
                    streamingPlaylist.setPlaylistName((String) object);
                }
            }
        }
        streamingPlaylist.setPlaylistItems(playlistItems);
        return streamingPlaylist;
    }

    /**
     * Stream counterpart of the File line parser. On a read error, items stay unset.
     */
    public StreamingPlaylist parseM3UFile2(InputStream inputStream) {
        StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        String streamingPlaylistName = "Noname Playlist";
        String streamingPlaylistParams = "No Params";
        streamingPlaylist.setPlaylistName(streamingPlaylistName);
        streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
        try {
            String line;
            BufferedReader isr = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = isr.readLine()) != null) {
                Object object = addMP3(line, false);
                if (object != null) {
                    if (object instanceof StreamingPlaylistItem) {
                        StreamingPlaylistItem streamingPlaylistItem = (StreamingPlaylistItem) object;
                        playlistItems.add(streamingPlaylistItem);
                    }
                    if (object instanceof String) {
                        streamingPlaylist.setPlaylistName((String) object);
                    }
                }
            }
            streamingPlaylist.setPlaylistItems(playlistItems);
        } catch (IOException e) {
            System.out.println("error is reading the file");
        }
        return streamingPlaylist;
    }

    /**
     * Passes isPlsFile=true, so addMP3 extracts local or audio-extension paths only from lines
     * containing "File". Items are set after the catch, so entries read before a failure are kept.
     */
    public StreamingPlaylist parsePlsFile1(File file) {
        Log.d(TAG, "parsePlsFile1 from file:" + file.getAbsolutePath());
        StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        String streamingPlaylistName = "Noname Playlist";
        String streamingPlaylistParams = "No Params";
        streamingPlaylist.setPlaylistName(streamingPlaylistName);
        streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
        try {
            String line;
            BufferedReader isr = new BufferedReader(new FileReader(file));
            while ((line = isr.readLine()) != null) {
                Object object = addMP3(line, true);
                if (object != null) {
                    if (object instanceof StreamingPlaylistItem) {
                        StreamingPlaylistItem streamingPlaylistItem = (StreamingPlaylistItem) object;
                        playlistItems.add(streamingPlaylistItem);
                    }
                    if (object instanceof String) {
                        streamingPlaylist.setPlaylistName((String) object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        streamingPlaylist.setPlaylistItems(playlistItems);
        return streamingPlaylist;
    }

    /**
     * Stream counterpart of the File PLS parser, with the same partial-list behaviour on errors.
     */
    public StreamingPlaylist parsePlsFile1(InputStream inputStream) {
        Log.d(TAG, "parsePlsFile1 from stream");
        StreamingPlaylist streamingPlaylist = new StreamingPlaylist();
        List<StreamingPlaylistItem> playlistItems = new ArrayList<>();
        String streamingPlaylistName = "Noname Playlist";
        String streamingPlaylistParams = "No Params";
        streamingPlaylist.setPlaylistName(streamingPlaylistName);
        streamingPlaylist.setPlaylistParams(streamingPlaylistParams);
        try {
            String line;
            BufferedReader isr = new BufferedReader(new InputStreamReader(inputStream));
            while ((line = isr.readLine()) != null) {
                Object object = addMP3(line, true);
                if (object != null) {
                    if (object instanceof StreamingPlaylistItem) {
                        StreamingPlaylistItem streamingPlaylistItem = (StreamingPlaylistItem) object;
                        playlistItems.add(streamingPlaylistItem);
                    }
                    if (object instanceof String) {
                        streamingPlaylist.setPlaylistName((String) object);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        streamingPlaylist.setPlaylistItems(playlistItems);
        return streamingPlaylist;
    }

    // Returns a playlist item for a playable line (local file or remote url), otherwise null.
    private Object addMP3(String fileLine, boolean isPlsFile) {
        Object object = null;
        try {
            StreamingPlaylistItem streamingPlaylistItem = new StreamingPlaylistItem();
            // Lines without "http" are treated as local paths. The first listed media extension
            // found in the line, on a line without ".m3u8", cuts the path at the end of that
            // extension. For example, "/sdcard/Music/a.mp3" stays "/sdcard/Music/a.mp3" when
            // ".mp3" is listed.
            if (!fileLine.contains(EXT_URL)) {
                if (checkIfAudio(fileLine)) {
                    String fileName = "";
                    for (String extension : Constants.mediaExtensions) {
                        if (fileLine.contains(extension) && !fileLine.contains(".m3u8")) {
                            if (isPlsFile) {
                                if (fileLine.contains("File")) {
                                    fileName = getMedia(fileLine, extension);
                                    break;
                                }
                            } else {
                                fileName = getMedia(fileLine, extension);
                                break;
                            }
                        }
                    }
                    // fileName stays "" when no extension matched, so the length check rejects it.
                    // A local path becomes an item only if SongsQueryManager finds that path on
                    // the device.
                    if (fileName != null && fileName.length() >= 4) {
                        if (SongsQueryManager.checkIfSongPathExistsInDevice(context, fileName)) {
                            Log.d(TAG, "local media: " + fileName);
                            streamingPlaylistItem.setItemUrl(fileName);
                            object = streamingPlaylistItem;
                        }
                    }
                }
            } else {
                boolean hasTxt = fileLine.contains(EXT_URL);
                if (hasTxt) {
                    String fileName = "";
                    String fileIcon = "";
                    if (checkIfAudio(fileLine)) {
                        for (String extension : Constants.mediaExtensions) {
                            if (fileLine.contains(extension) && !fileLine.contains(".m3u8")) {
                                if (isPlsFile) {
                                    if (fileLine.contains("File")) {
                                        fileName = getMedia(fileLine, extension);
                                        break;
                                    }
                                } else {
                                    fileName = getMedia(fileLine, extension);
                                    break;
                                }
                            }
                        }
                        if (fileName != null && fileName.length() >= 4) {
                            streamingPlaylistItem.setItemUrl(fileName);
                            streamingPlaylistItem.setItemIcon(fileIcon);
                            object = streamingPlaylistItem;
                        }
                    } else if (isPlsFile && !fileLine.contains("Title")) {
                        fileName = fileLine.substring(fileLine.indexOf(EXT_URL));
                        if (fileName != null && fileName.length() >= 4) {
                            streamingPlaylistItem.setItemUrl(fileName);
                            streamingPlaylistItem.setItemIcon(fileIcon);
                            object = streamingPlaylistItem;
                        }
                    } else if (checkIfImage(fileLine)) {
                        fileIcon = getLogo(fileLine);
                        if (fileName != null && fileName.length() >= 4) {
                            streamingPlaylistItem.setItemUrl(fileName);
                            streamingPlaylistItem.setItemIcon(fileIcon);
                            object = streamingPlaylistItem;
                        }
                    } else {
                        if (!(fileLine.contains(".m3u8") || fileLine.contains(".flv") || fileLine.contains(".swf"))) {
                            fileName = fileLine.substring(fileLine.indexOf(EXT_URL));
                            if (fileName != null && fileName.length() >= 4) {
                                streamingPlaylistItem.setItemUrl(fileName);
                                streamingPlaylistItem.setItemIcon(fileIcon);
                                object = streamingPlaylistItem;
                            }
                        }
                    }
                } else {
                    String streamingPlaylistName = "";
                    if (fileLine.toLowerCase().contains("title")) {
                        streamingPlaylistName = fileLine.substring(fileLine.indexOf("=") + 1);
                        object = streamingPlaylistName;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return object;
    }

    public static String getMedia(String line, String extension) {
        int subLength = line.indexOf(extension) + extension.length();
        if (line.contains("http")) {
            return line.substring(line.indexOf("http"), subLength);
        }
        return line.substring(0, subLength);
    }

    /**
     * Checks ".jpg", then ".png", then ".jpeg", and adds each suffix's length (4, 4 or 5) to keep
     * it. The logo runs from the first "http", so a line with the suffix but no "http" throws.
     */
    public static String getLogo(String line) {
        if (line.contains(".jpg")) {
            return line.substring(line.indexOf("http"), line.indexOf(".jpg") + 4);
        } else if (line.contains(".png")) {
            return line.substring(line.indexOf("http"), line.indexOf(".png") + 4);
        } else if (line.contains(".jpeg")) {
            return line.substring(line.indexOf("http"), line.indexOf(".jpeg") + 5);
        } else {
            return "";
        }
    }

    /**
     * Containment is tested both ways. A line or URL passes if it contains a listed extension, and
     * a bare codec passes if an extension contains it: "mp3" is accepted through ".mp3". Any input
     * containing "m3u8" is rejected by both tests.
     */
    public static boolean checkIfAudio(String format) {
        for (String extension : Constants.mediaExtensions) {
            if (format.contains(extension) && !format.contains("m3u8")) {
                return true;
            }
            if (extension.contains(format) && !format.contains("m3u8")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Takes four characters from the last dot, so "logo.png" gives ".png". If fewer remain,
     * substring throws and three are tried, so "a.jp" gives ".jp". With no dot, both tries throw
     * and the result is false. The piece must equal an entry of Constants.imageExtensions exactly.
     */
    public static boolean checkIfImage(String format) {
        try {
            String extension = format.substring(format.lastIndexOf("."), format.lastIndexOf(".") + 4);
            return Arrays.asList(Constants.imageExtensions).contains(extension);
        } catch (Exception e) {
            try {
                String extension = format.substring(format.lastIndexOf("."), format.lastIndexOf(".") + 3);
                return Arrays.asList(Constants.imageExtensions).contains(extension);
            } catch (Exception ex) {
            }
        }
        return false;
    }

    /**
     * Linear search for the first item whose URL equals filePath exactly. A null playlist, or an
     * item with a null URL before any match, throws inside the try and gives null.
     */
    public static StreamingPlaylistItem getStreamingPlaylistItemBySong(String filePath, StreamingPlaylist streamingPlaylist) {
        try {
            for (int i = 0; i < streamingPlaylist.getPlaylistItems().size(); i++) {
                StreamingPlaylistItem streamingPlaylistItem = streamingPlaylist.getPlaylistItems().get(i);
                if (streamingPlaylistItem.getItemUrl().equals(filePath)) {
                    return streamingPlaylistItem;
                }
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Copies fields from the shared Constants.selectedSongToPlay. If no song is selected, the
     * NullPointerException is caught and null is returned.
     */
    public static StreamingPlaylistItem createFullStreamingPlaylistItemByCurrentSong() {
        try {
            StreamingPlaylistItem streamingPlaylistItem = new StreamingPlaylistItem();
            streamingPlaylistItem.setItemName(Constants.selectedSongToPlay.getTitle());
            streamingPlaylistItem.setItemIcon(Constants.selectedSongToPlay.getAlbumArtLink());
            streamingPlaylistItem.setItemUrl(Constants.selectedSongToPlay.getPath());
            streamingPlaylistItem.setItemBitRate(Constants.selectedSongToPlay.getBitrate());
            streamingPlaylistItem.setItemVotes(Constants.selectedSongToPlay.getVotes());
            streamingPlaylistItem.setItemExtension(Constants.selectedSongToPlay.getFormat());
            Log.d(TAG, "createFullStreamingPlaylistItemByCurrentSong: " + streamingPlaylistItem.getItemUrl());
            return streamingPlaylistItem;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fallback item for a bare path. The name comes from the header_radio string resource and the
     * icon from the default album art.
     */
    public static StreamingPlaylistItem createDummyStreamingPlaylistItem(Context context, String filePath) {
        StreamingPlaylistItem streamingPlaylistItem = new StreamingPlaylistItem();
        streamingPlaylistItem.setItemName(context.getString(R.string.header_radio));
        streamingPlaylistItem.setItemUrl(filePath);
        // Builds the default album art as an android.resource URI for this package.
        streamingPlaylistItem.setItemIcon(Uri.parse("android.resource://" + context.getPackageName() + File.separator + R.drawable.default_local_album_art_white).toString());
        return streamingPlaylistItem;
    }

    public static StreamingPlaylistItem createDummyStreamingPlaylistItem(Context context, Song song) {
        StreamingPlaylistItem streamingPlaylistItem = new StreamingPlaylistItem();
        streamingPlaylistItem.setItemName(song.getTitle() != null ? song.getTitle() : context.getString(R.string.header_radio));
        streamingPlaylistItem.setItemUrl(song.getPath());
        streamingPlaylistItem.setItemExtension(song.getFormat());
        // The default art is an android.resource URI made of the package name and the drawable id.
        // It is used whenever the song has no album-art link.
        String defaultAlbumArt = Uri.parse("android.resource://" + context.getPackageName() + File.separator + R.drawable.default_local_album_art_white).toString();
        streamingPlaylistItem.setItemIcon(song != null ? song.getAlbumArtLink() != null ? song.getAlbumArtLink() : defaultAlbumArt : defaultAlbumArt);
        return streamingPlaylistItem;
    }
}
