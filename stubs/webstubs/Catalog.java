/*
 * Part of the stand-ins for the outside web services (see WebStubs): the music catalog behind the
 * stand-ins for Deezer, iTunes, Last.fm, MusicBrainz, Cover Art Archive, LRCLIB, chartlyrics and
 * the meta lookups, and the songs the stand-in radio stations play. It is read from
 * data/catalog.json (artists, albums, tracks) and data/lyrics ("Artist - Title.lrc" for synced
 * lyrics, ".txt" for plain ones).
 */
package webstubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Catalog {

    static final class Artist {
        String name, mbid, genre, country, bio;
        long listeners;
        int id;
        final List<Album> albums = new ArrayList<>();
    }

    static final class Album {
        String title, mbid, rgid, genre;
        int year, id;
        Artist artist;
        final List<Track> tracks = new ArrayList<>();
    }

    static final class Track {
        String title, mbid;
        int duration, id, position;
        Album album;

        Artist artist() {
            return album.artist;
        }
    }

    static final class Lyrics {
        /** LRC text with time tags, or null. */
        String synced;
        /** Plain text, or null. */
        String plain;
    }

    final List<Artist> artists = new ArrayList<>();
    final List<Album> albums = new ArrayList<>();
    final List<Track> tracks = new ArrayList<>();
    private final Map<String, Lyrics> lyrics = new LinkedHashMap<>();

    Catalog(File dataDir) throws IOException {
        Map<String, Object> root = Json.object(Json.parse(read(new File(dataDir, "catalog.json"))));
        int n = 0;
        for (Object o : Json.array(root.get("artists"))) {
            Map<String, Object> a = Json.object(o);
            Artist artist = new Artist();
            artist.name = Json.str(a, "name");
            artist.mbid = Json.str(a, "mbid");
            artist.genre = Json.str(a, "genre");
            artist.country = Json.str(a, "country");
            artist.bio = Json.str(a, "bio");
            artist.listeners = Json.num(a, "listeners", 0);
            artist.id = 5100 + (++n);
            artists.add(artist);
        }
        int albumNo = 0, trackNo = 0;
        for (Object o : Json.array(root.get("albums"))) {
            Map<String, Object> a = Json.object(o);
            Album album = new Album();
            album.title = Json.str(a, "title");
            album.artist = artist(Json.str(a, "artist"));
            album.year = (int) Json.num(a, "year", 0);
            album.genre = Json.str(a, "genre");
            album.mbid = Json.str(a, "mbid");
            album.rgid = Json.str(a, "rgid");
            album.id = 730100 + (++albumNo);
            album.artist.albums.add(album);
            int position = 0;
            for (Object t : Json.array(a.get("tracks"))) {
                Map<String, Object> m = Json.object(t);
                Track track = new Track();
                track.title = Json.str(m, "title");
                track.duration = (int) Json.num(m, "duration", 0);
                track.mbid = Json.str(m, "mbid");
                track.id = 93100000 + (++trackNo);
                track.position = ++position;
                track.album = album;
                album.tracks.add(track);
                tracks.add(track);
            }
            albums.add(album);
        }
        File[] files = new File(dataDir, "lyrics").listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String name = f.getName();
                int dot = name.lastIndexOf('.');
                int dash = name.indexOf(" - ");
                if (dot < 0 || dash < 0) continue;
                String key = key(name.substring(0, dash), name.substring(dash + 3, dot));
                Lyrics l = lyrics.computeIfAbsent(key, k -> new Lyrics());
                String text = read(f).trim();
                if (name.endsWith(".lrc")) {
                    // the timed lines; the file's id tags ([ar:], [ti:], ...) are not part of the lyrics
                    l.synced = text.replaceAll("(?m)^\\[[a-z]+:[^\\]]*\\]\\s*\\n", "").trim();
                    if (l.plain == null) l.plain = plainOf(text);
                } else {
                    l.plain = text;
                }
            }
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** Lines of an LRC text without their tags, blank tag-only lines dropped. */
    static String plainOf(String lrc) {
        StringBuilder sb = new StringBuilder();
        for (String line : lrc.split("\n")) {
            String text = line.replaceAll("\\[[^\\]]*\\]", "").trim();
            if (line.trim().matches("\\[[a-z]+:.*\\]")) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(text);
        }
        return sb.toString().replaceAll("\n{3,}", "\n\n").trim();
    }

    Artist artist(String name) {
        String k = norm(name);
        for (Artist a : artists) if (norm(a.name).equals(k)) return a;
        return null;
    }

    /** The artist by name, also without a leading "The" and with "and" for "&" (Last.fm's autocorrect). */
    Artist artistLoose(String name) {
        Artist a = artist(name);
        if (a != null) return a;
        String k = loose(name);
        for (Artist b : artists) if (loose(b.name).equals(k)) return b;
        return null;
    }

    Album album(String artist, String title) {
        Artist a = artistLoose(artist);
        if (a == null) return null;
        String k = norm(title);
        for (Album b : a.albums) if (norm(b.title).equals(k)) return b;
        return null;
    }

    Track track(String artist, String title) {
        Artist a = artistLoose(artist);
        if (a == null) return null;
        String k = norm(title);
        for (Album b : a.albums) {
            for (Track t : b.tracks) if (norm(t.title).equals(k)) return t;
        }
        return null;
    }

    Album albumByRgid(String rgid) {
        for (Album a : albums) if (a.rgid.equalsIgnoreCase(rgid)) return a;
        return null;
    }

    Album albumByMbid(String mbid) {
        for (Album a : albums) if (a.mbid.equalsIgnoreCase(mbid)) return a;
        return null;
    }

    Lyrics lyrics(Track t) {
        return t == null ? null : lyrics.get(key(t.artist().name, t.title));
    }

    /** Tracks whose artist, title and album words hold every word of the query, best first. */
    List<Track> search(String query) {
        List<String> words = words(query);
        List<Track> out = new ArrayList<>();
        List<Integer> scores = new ArrayList<>();
        if (words.isEmpty()) return out;
        for (Track t : tracks) {
            List<String> hay = words(t.artist().name + " " + t.title + " " + t.album.title);
            if (!hay.containsAll(words)) continue;
            int score = 0;
            if (norm(query).contains(norm(t.title))) score += 2;
            if (norm(query).contains(norm(t.artist().name))) score += 2;
            int at = 0;
            while (at < scores.size() && scores.get(at) >= score) at++;
            scores.add(at, score);
            out.add(at, t);
        }
        return out;
    }

    /** Tracks matching an artist and a title the way a field search does: each field's words within that field. */
    List<Track> search(String artist, String title, String album) {
        List<Track> out = new ArrayList<>();
        for (Track t : tracks) {
            if (artist != null && !words(t.artist().name).containsAll(words(artist))) continue;
            if (title != null && !words(t.title).containsAll(words(title))) continue;
            if (album != null && !words(t.album.title).containsAll(words(album))) continue;
            out.add(t);
        }
        return out;
    }

    static String key(String artist, String title) {
        return norm(artist) + "\u0001" + norm(title);
    }

    /** Lower case, accents dropped, punctuation as spaces, "&" as "and". */
    static String norm(String s) {
        if (s == null) return "";
        String n = Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
        n = n.toLowerCase(Locale.ROOT).replace("&", " and ");
        return n.replaceAll("[^\\p{L}\\p{N}]+", " ").trim();
    }

    private static String loose(String s) {
        String n = norm(s);
        return n.startsWith("the ") ? n.substring(4) : n;
    }

    static List<String> words(String s) {
        List<String> out = new ArrayList<>();
        for (String w : norm(s).split(" ")) if (!w.isEmpty()) out.add(w);
        return out;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
