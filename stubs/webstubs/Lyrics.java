/*
 * Stand-ins for the lyrics services, answered from the lyrics of data/lyrics:
 *  - LRCLIB (lrclib.net): /api/get?artist_name=&track_name=[&album_name=&duration=] (404 TrackNotFound
 *    when it has none), /api/get/<id>, /api/search?q= or track_name=/artist_name=/album_name=; records
 *    carry syncedLyrics (LRC) and plainLyrics;
 *  - chartlyrics (api.chartlyrics.com, plain http): /apiv1.asmx/SearchLyricDirect?artist=&song=,
 *    /apiv1.asmx/SearchLyric?artist=&song= and /apiv1.asmx/GetLyric?lyricId=&lyricCheckSum=, as XML.
 * The other sites of the app's lyrics cascade are left unanswered (their names do not resolve).
 */
package webstubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Lyrics {

    private Catalog catalog;

    Lyrics(Catalog catalog) {
        this.catalog = catalog;
    }

    // ------------------------------------------------------------------ LRCLIB

    final Http.Handler lrclib = (rq, rs) -> {
        String path = rq.decodedPath();
        if (path.equals("/api/get") || path.equals("/api/get-cached")) {
            String artist = rq.param("artist_name"), title = rq.param("track_name");
            if (artist == null || title == null || artist.trim().isEmpty() || title.trim().isEmpty()) {
                rs.json(400, Json.obj("code", 400, "name", "ValidationError", "message", "artist_name and track_name are required"));
                return;
            }
            Catalog.Track t = catalog.track(artist, title);
            String album = rq.param("album_name");
            int duration = rq.intParam("duration", -1);
            if (t != null && album != null && !album.trim().isEmpty() && !Catalog.norm(album).equals(Catalog.norm(t.album.title))) t = null;
            if (t != null && duration > 0 && Math.abs(duration - t.duration) > 2) t = null;
            // A catalog track without lyrics answers TrackNotFound here. Real LRCLIB keeps
            // instrumental tracks as records with instrumental set to true and no lyrics. That is
            // why record() always writes instrumental false.
            if (t == null || catalog.lyrics(t) == null) {
                trackNotFound(rs);
                return;
            }
            rs.json(200, record(t));
        } else if (path.startsWith("/api/get/")) {
            for (Catalog.Track t : catalog.tracks) {
                if (path.equals("/api/get/" + t.id) && catalog.lyrics(t) != null) {
                    rs.json(200, record(t));
                    return;
                }
            }
            trackNotFound(rs);
        } else if (path.equals("/api/search")) {
            String q = rq.param("q");
            String artist = rq.param("artist_name"), title = rq.param("track_name"), album = rq.param("album_name");
            if ((q == null || q.trim().isEmpty()) && (title == null || title.trim().isEmpty())) {
                rs.json(400, Json.obj("code", 400, "name", "ValidationError", "message", "q or track_name is required"));
                return;
            }
            // Real LRCLIB searches its whole crowd-sourced database. Here only catalog tracks that
            // have lyrics can come back, and at most 20 of them.
            List<Catalog.Track> found = q != null && !q.trim().isEmpty() ? catalog.search(q) : catalog.search(artist, title, album);
            List<Object> out = new ArrayList<>();
            for (Catalog.Track t : found) {
                if (catalog.lyrics(t) != null && out.size() < 20) out.add(record(t));
            }
            rs.json(200, out);
        } else {
            rs.json(404, Json.obj("code", 404, "name", "NotFound", "message", "Not found"));
        }
    };

    private static void trackNotFound(Http.Response rs) throws Exception {
        rs.json(404, Json.obj("code", 404, "name", "TrackNotFound", "message", "Failed to find specified track"));
    }

    private Map<String, Object> record(Catalog.Track t) {
        Catalog.Lyrics l = catalog.lyrics(t);
        return Json.obj("id", t.id, "name", t.title, "trackName", t.title, "artistName", t.artist().name,
                "albumName", t.album.title, "duration", (double) t.duration, "instrumental", false,
                "plainLyrics", l.plain, "syncedLyrics", l.synced);
    }

    // ------------------------------------------------------------------ chartlyrics

    final Http.Handler chartlyrics = (rq, rs) -> {
        String path = rq.decodedPath();
        String ns = " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns=\"http://api.chartlyrics.com/\"";
        if (path.equals("/apiv1.asmx/SearchLyricDirect")) {
            Catalog.Track t = catalog.track(rq.param("artist", ""), rq.param("song", ""));
            rs.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GetLyricResult" + ns + ">\n"
                    + lyricBody(t != null && catalog.lyrics(t) != null ? t : null) + "</GetLyricResult>");
        } else if (path.equals("/apiv1.asmx/GetLyric")) {
            Catalog.Track found = null;
            for (Catalog.Track t : catalog.tracks) {
                if (String.valueOf(t.id).equals(rq.param("lyricId", "")) && checksum(t).equals(rq.param("lyricCheckSum", ""))) found = t;
            }
            rs.text(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<GetLyricResult" + ns + ">\n"
                    + lyricBody(found != null && catalog.lyrics(found) != null ? found : null) + "</GetLyricResult>");
        } else if (path.equals("/apiv1.asmx/SearchLyric")) {
            StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<ArrayOfSearchLyricResult" + ns + ">\n");
            for (Catalog.Track t : catalog.search(rq.param("artist", ""), rq.param("song", ""), null)) {
                if (catalog.lyrics(t) == null) continue;
                x.append("  <SearchLyricResult>\n    <TrackId>").append(t.id).append("</TrackId>\n    <LyricChecksum>").append(checksum(t))
                        .append("</LyricChecksum>\n    <LyricId>").append(t.id).append("</LyricId>\n    <SongUrl>").append(Http.xml(songUrl(t)))
                        .append("</SongUrl>\n    <ArtistUrl>").append(Http.xml("http://www.chartlyrics.com/" + slug(t.artist().name) + ".aspx"))
                        .append("</ArtistUrl>\n    <Artist>").append(Http.xml(t.artist().name)).append("</Artist>\n    <Song>")
                        .append(Http.xml(t.title)).append("</Song>\n    <SongRank>5</SongRank>\n  </SearchLyricResult>\n");
            }
            rs.text(200, "text/xml; charset=utf-8", x.append("  <SearchLyricResult xsi:nil=\"true\" />\n</ArrayOfSearchLyricResult>").toString());
        } else {
            rs.text(404, "text/html", "<html><body>Not found</body></html>");
        }
    };

    private String lyricBody(Catalog.Track t) {
        if (t == null) {
            return "  <TrackId>0</TrackId>\n  <LyricChecksum /><LyricId>0</LyricId>\n  <LyricSong /><LyricArtist /><LyricUrl /><LyricCovertArtUrl />\n  <LyricRank>0</LyricRank>\n  <LyricCorrectUrl /><Lyric />\n";
        }
        Catalog.Lyrics l = catalog.lyrics(t);
        return "  <TrackId>" + t.id + "</TrackId>\n  <LyricChecksum>" + checksum(t) + "</LyricChecksum>\n  <LyricId>" + t.id
                + "</LyricId>\n  <LyricSong>" + Http.xml(t.title) + "</LyricSong>\n  <LyricArtist>" + Http.xml(t.artist().name)
                + "</LyricArtist>\n  <LyricUrl>" + Http.xml(songUrl(t)) + "</LyricUrl>\n  <LyricCovertArtUrl>"
                + "https://coverartarchive.org/release/" + t.album.mbid + "/front-250</LyricCovertArtUrl>\n  <LyricRank>5</LyricRank>\n"
                + "  <LyricCorrectUrl>" + Http.xml("http://www.chartlyrics.com/app/correct.aspx?lid=" + t.id) + "</LyricCorrectUrl>\n"
                + "  <Lyric>" + Http.xml(l.plain) + "</Lyric>\n";
    }

    private static String checksum(Catalog.Track t) {
        return Catalog.md5("lyric:" + t.id);
    }

    private static String songUrl(Catalog.Track t) {
        return "http://www.chartlyrics.com/" + slug(t.artist().name) + "/" + slug(t.title) + ".aspx";
    }

    private static String slug(String s) {
        return Catalog.norm(s).replace(' ', '-');
    }
}
