/*
 * Stand-ins for the music lookup services the app asks about songs, albums and artists, answered
 * from data/catalog.json:
 *  - Deezer API (api.deezer.com): /search with its field syntax (artist:"..." track:"..."
 *    album:"..."), /search/artist, /search/album, /track/<id>, /album/<id>, /artist/<id>;
 *  - iTunes Search API (itunes.apple.com): /search?term=&media=music&entity=song|album|musicArtist;
 *  - Last.fm API (ws.audioscrobbler.com /2.0/): artist.getinfo, album.getinfo, track.getinfo as
 *    XML or JSON (format=json), with error 6 for what it does not know and error 10 without an
 *    api_key (any key given is taken);
 *  - MusicBrainz web service (musicbrainz.org /ws/2/): release-group and artist searches
 *    (field:"value" terms, XML or fmt=json) and lookups by id;
 *  - Cover Art Archive (coverartarchive.org): /release-group/<id>/front[-250|-500|-1200],
 *    /release/<id>/..., and the JSON image lists;
 *  - the image hosts their answers point at (e-cdns-images.dzcdn.net, is1-ssl.mzstatic.com,
 *    lastfm.freetls.fastly.net), which hand out placeholder PNGs of the size the URL asks for;
 *  - the meta lookups beside the parse endpoint (/api/meta/track?artist=&title=,
 *    /api/meta/artist?name=, /api/meta/genre?name=), answering {ok, data} or
 *    {ok:false, error:"not_found"|"not_viable"}.
 */
package webstubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class MusicLookups {

    static final String DEEZER_IMAGES = "https://e-cdns-images.dzcdn.net/images/";
    static final String ITUNES_IMAGES = "https://is1-ssl.mzstatic.com/image/thumb/Music/";
    static final String LASTFM_IMAGES = "https://lastfm.freetls.fastly.net/i/u/";
    /** Last.fm hands out this star for every artist it has no photo of. */
    static final String LASTFM_NO_PHOTO = "2a96cbd8b46e442fc41c2b86b821562f";

    private Catalog catalog;

    MusicLookups(Catalog catalog) {
        this.catalog = catalog;
    }

    // ------------------------------------------------------------------ Deezer

    final Http.Handler deezer = (rq, rs) -> {
        String path = rq.decodedPath();
        int limit = Math.max(0, Math.min(100, rq.intParam("limit", 25)));
        int index = Math.max(0, rq.intParam("index", 0));
        String q = rq.param("q", "");
        if (path.equals("/search") || path.equals("/search/track")) {
            rs.json(200, page(deezerTracks(q), index, limit, "https://api.deezer.com/search?q=" + Http.encode(q)));
        } else if (path.equals("/search/artist")) {
            List<Object> out = new ArrayList<>();
            for (Catalog.Artist a : catalog.artists) {
                if (Catalog.words(a.name).containsAll(Catalog.words(q)) && !Catalog.words(q).isEmpty()) out.add(deezerArtist(a, true));
            }
            rs.json(200, page(out, index, limit, null));
        } else if (path.equals("/search/album")) {
            List<Object> out = new ArrayList<>();
            for (Catalog.Album a : catalog.albums) {
                if (Catalog.words(a.artist.name + " " + a.title).containsAll(Catalog.words(q)) && !Catalog.words(q).isEmpty()) {
                    out.add(deezerAlbum(a, true));
                }
            }
            rs.json(200, page(out, index, limit, null));
        } else if (path.matches("/(artist|album)/\\d+/image")) {
            for (Catalog.Artist a : catalog.artists) {
                if (path.equals("/artist/" + a.id + "/image")) {
                    rs.redirect(302, DEEZER_IMAGES + "artist/" + artistHash(a) + "/120x120-000000-80-0-0.jpg");
                    return;
                }
            }
            for (Catalog.Album a : catalog.albums) {
                if (path.equals("/album/" + a.id + "/image")) {
                    rs.redirect(302, DEEZER_IMAGES + "cover/" + coverHash(a) + "/120x120-000000-80-0-0.jpg");
                    return;
                }
            }
            rs.json(200, deezerError());
        } else if (path.startsWith("/track/")) {
            for (Catalog.Track t : catalog.tracks) {
                if (path.equals("/track/" + t.id)) {
                    rs.json(200, deezerTrack(t));
                    return;
                }
            }
            rs.json(200, deezerError());
        } else if (path.startsWith("/album/")) {
            for (Catalog.Album a : catalog.albums) {
                if (path.equals("/album/" + a.id)) {
                    Map<String, Object> m = deezerAlbum(a, true);
                    // Real Deezer gives the album's actual release date. Here it is always January
                    // 1 of the catalog year, so year 1999 gives "1999-01-01".
                    m.put("release_date", a.year + "-01-01");
                    // The genre id is the absolute value of the name's hashCode modulo 1000. The
                    // same name always gets the same id in 0..999, but it is unrelated to Deezer's
                    // own genre numbering.
                    m.put("genres", Json.obj("data", List.of(Json.obj("id", Math.abs(a.genre.hashCode() % 1000), "name", a.genre))));
                    List<Object> tracks = new ArrayList<>();
                    for (Catalog.Track t : a.tracks) tracks.add(deezerTrack(t));
                    m.put("tracks", Json.obj("data", tracks));
                    rs.json(200, m);
                    return;
                }
            }
            rs.json(200, deezerError());
        } else if (path.startsWith("/artist/")) {
            for (Catalog.Artist a : catalog.artists) {
                if (path.equals("/artist/" + a.id)) {
                    rs.json(200, deezerArtist(a, true));
                    return;
                }
            }
            rs.json(200, deezerError());
        } else {
            rs.json(200, Json.obj("error", Json.obj("type", "OAuthException", "message", "Invalid OAuth access token.", "code", 300)));
        }
    };

    private static Map<String, Object> deezerError() {
        return Json.obj("error", Json.obj("type", "DataException", "message", "no data", "code", 800));
    }

    private static final Pattern FIELD = Pattern.compile("(artist|track|album|label|dur_min|dur_max|bpm_min|bpm_max):\"([^\"]*)\"");

    /** The Deezer query: quoted field terms, the rest as free words over artist, title and album. */
    private List<Object> deezerTracks(String q) {
        Matcher m = FIELD.matcher(q);
        String artist = null, track = null, album = null;
        // Only the artist, track and album terms are used. Real Deezer also applies label,
        // dur_min, dur_max, bpm_min and bpm_max as filters. Here FIELD matches those only so that
        // they are cut out of the free words, and they are otherwise ignored.
        while (m.find()) {
            if (m.group(1).equals("artist")) artist = m.group(2);
            if (m.group(1).equals("track")) track = m.group(2);
            if (m.group(1).equals("album")) album = m.group(2);
        }
        // For example, q = artist:"X" love gives artist "X" and rest "love". A track must then
        // match both, through the retainAll below.
        String rest = FIELD.matcher(q).replaceAll(" ").trim();
        List<Catalog.Track> found;
        if (artist == null && track == null && album == null) {
            found = catalog.search(rest);
        } else {
            found = catalog.search(artist, track, album);
            if (!rest.isEmpty()) found.retainAll(catalog.search(rest));
        }
        List<Object> out = new ArrayList<>();
        for (Catalog.Track t : found) out.add(deezerTrack(t));
        return out;
    }

    private static Map<String, Object> page(List<Object> all, int index, int limit, String base) {
        List<Object> data = new ArrayList<>();
        for (int i = index; i < all.size() && data.size() < limit; i++) data.add(all.get(i));
        Map<String, Object> m = Json.obj("data", data, "total", all.size());
        if (base != null && index + limit < all.size()) m.put("next", base + "&index=" + (index + limit));
        return m;
    }

    Map<String, Object> deezerTrack(Catalog.Track t) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", t.id);
        m.put("readable", true);
        m.put("title", t.title);
        m.put("title_short", t.title);
        m.put("title_version", "");
        m.put("link", "https://www.deezer.com/track/" + t.id);
        m.put("duration", t.duration);
        m.put("track_position", t.position);
        // Real Deezer ranks a track by its popularity. Here the rank is 100000 plus listeners
        // modulo 900000, so listeners 2,500,000 give 100000 + 700000 = 800000. The value stays
        // within 100000..999999 and does not grow steadily with listeners.
        m.put("rank", 100000 + (int) (t.artist().listeners % 900000));
        m.put("explicit_lyrics", false);
        m.put("explicit_content_lyrics", 0);
        m.put("explicit_content_cover", 0);
        // Real Deezer puts a short MP3 preview URL here. This stub always sends an empty string.
        m.put("preview", "");
        m.put("md5_image", coverHash(t.album));
        m.put("artist", deezerArtist(t.artist(), false));
        m.put("album", deezerAlbum(t.album, false));
        m.put("type", "track");
        return m;
    }

    Map<String, Object> deezerArtist(Catalog.Artist a, boolean full) {
        String pic = DEEZER_IMAGES + "artist/" + artistHash(a) + "/";
        Map<String, Object> m = Json.obj("id", a.id, "name", a.name, "link", "https://www.deezer.com/artist/" + a.id,
                "picture", "https://api.deezer.com/artist/" + a.id + "/image",
                "picture_small", pic + "56x56-000000-80-0-0.jpg", "picture_medium", pic + "250x250-000000-80-0-0.jpg",
                "picture_big", pic + "500x500-000000-80-0-0.jpg", "picture_xl", pic + "1000x1000-000000-80-0-0.jpg",
                "tracklist", "https://api.deezer.com/artist/" + a.id + "/top?limit=50", "type", "artist");
        if (full) {
            m.put("nb_album", a.albums.size());
            m.put("nb_fan", a.listeners / 3);
            m.put("radio", true);
        }
        return m;
    }

    Map<String, Object> deezerAlbum(Catalog.Album a, boolean full) {
        String cover = DEEZER_IMAGES + "cover/" + coverHash(a) + "/";
        Map<String, Object> m = Json.obj("id", a.id, "title", a.title,
                "cover", "https://api.deezer.com/album/" + a.id + "/image",
                "cover_small", cover + "56x56-000000-80-0-0.jpg", "cover_medium", cover + "250x250-000000-80-0-0.jpg",
                "cover_big", cover + "500x500-000000-80-0-0.jpg", "cover_xl", cover + "1000x1000-000000-80-0-0.jpg",
                "md5_image", coverHash(a), "tracklist", "https://api.deezer.com/album/" + a.id + "/tracks", "type", "album");
        if (full) {
            m.put("link", "https://www.deezer.com/album/" + a.id);
            m.put("nb_tracks", a.tracks.size());
            m.put("record_type", "album");
            m.put("artist", deezerArtist(a.artist, false));
        }
        return m;
    }

    static String coverHash(Catalog.Album a) {
        return Catalog.md5("cover:" + a.artist.name + "|" + a.title);
    }

    static String artistHash(Catalog.Artist a) {
        return Catalog.md5("artist:" + a.name);
    }

    // ------------------------------------------------------------------ iTunes

    final Http.Handler itunes = (rq, rs) -> {
        if (!rq.decodedPath().equals("/search")) {
            rs.json(404, Json.obj("errorMessage", "Invalid request"));
            return;
        }
        String term = rq.param("term", "");
        String entity = rq.param("entity", "song");
        String media = rq.param("media", "all");
        int limit = Math.max(1, Math.min(200, rq.intParam("limit", 50)));
        List<Object> results = new ArrayList<>();
        if (!media.equals("all") && !media.equals("music")) {
            rs.json(200, Json.obj("resultCount", 0, "results", results));
            return;
        }
        if (entity.equals("album")) {
            for (Catalog.Album a : catalog.albums) {
                if (!Catalog.words(term).isEmpty() && Catalog.words(a.artist.name + " " + a.title).containsAll(Catalog.words(term))) {
                    results.add(itunesAlbum(a));
                }
            }
        } else if (entity.equals("musicArtist")) {
            for (Catalog.Artist a : catalog.artists) {
                if (!Catalog.words(term).isEmpty() && Catalog.words(a.name).containsAll(Catalog.words(term))) {
                    results.add(Json.obj("wrapperType", "artist", "artistType", "Artist", "artistName", a.name,
                            "artistLinkUrl", "https://music.apple.com/us/artist/" + a.id, "artistId", a.id,
                            "primaryGenreName", a.genre));
                }
            }
        } else {
            for (Catalog.Track t : catalog.search(term)) results.add(itunesTrack(t));
        }
        if (results.size() > limit) results = new ArrayList<>(results.subList(0, limit));
        rs.header("Content-Disposition", "attachment; filename=1.txt");
        rs.text(200, "text/javascript; charset=utf-8", "\n\n\n" + Json.write(Json.obj("resultCount", results.size(), "results", results)) + "\n\n\n");
    };

    private Map<String, Object> itunesTrack(Catalog.Track t) {
        Catalog.Album a = t.album;
        String art = ITUNES_IMAGES + coverHash(a) + "/source/";
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("wrapperType", "track");
        m.put("kind", "song");
        m.put("artistId", a.artist.id);
        m.put("collectionId", a.id);
        m.put("trackId", t.id);
        m.put("artistName", a.artist.name);
        m.put("collectionName", a.title);
        m.put("trackName", t.title);
        m.put("collectionCensoredName", a.title);
        m.put("trackCensoredName", t.title);
        m.put("artistViewUrl", "https://music.apple.com/us/artist/" + a.artist.id);
        m.put("collectionViewUrl", "https://music.apple.com/us/album/" + a.id);
        m.put("trackViewUrl", "https://music.apple.com/us/album/" + a.id + "?i=" + t.id);
        // The real API gives an audio preview URL here. This stub always leaves it empty.
        m.put("previewUrl", "");
        m.put("artworkUrl30", art + "30x30bb.jpg");
        m.put("artworkUrl60", art + "60x60bb.jpg");
        m.put("artworkUrl100", art + "100x100bb.jpg");
        // Prices, USA/USD and the March 1 release date are the same for every track, and a country
        // parameter is never read. The real API prices and dates each item for the storefront
        // country asked for.
        m.put("collectionPrice", 9.99);
        m.put("trackPrice", 1.29);
        m.put("releaseDate", a.year + "-03-01T08:00:00Z");
        m.put("collectionExplicitness", "notExplicit");
        m.put("trackExplicitness", "notExplicit");
        m.put("discCount", 1);
        m.put("discNumber", 1);
        m.put("trackCount", a.tracks.size());
        m.put("trackNumber", t.position);
        m.put("trackTimeMillis", t.duration * 1000L);
        m.put("country", "USA");
        m.put("currency", "USD");
        m.put("primaryGenreName", a.genre);
        m.put("isStreamable", true);
        return m;
    }

    private Map<String, Object> itunesAlbum(Catalog.Album a) {
        String art = ITUNES_IMAGES + coverHash(a) + "/source/";
        return Json.obj("wrapperType", "collection", "collectionType", "Album", "artistId", a.artist.id, "collectionId", a.id,
                "artistName", a.artist.name, "collectionName", a.title, "collectionCensoredName", a.title,
                "artworkUrl60", art + "60x60bb.jpg", "artworkUrl100", art + "100x100bb.jpg",
                "collectionPrice", 9.99, "trackCount", a.tracks.size(), "country", "USA", "currency", "USD",
                "releaseDate", a.year + "-03-01T08:00:00Z", "primaryGenreName", a.genre);
    }

    // ------------------------------------------------------------------ Last.fm

    final Http.Handler lastfm = (rq, rs) -> {
        if (!rq.decodedPath().startsWith("/2.0")) {
            rs.text(404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        boolean json = "json".equalsIgnoreCase(rq.param("format"));
        String method = rq.param("method", "").toLowerCase(Locale.ROOT);
        // Real Last.fm checks the key against its registered keys. Here any non-blank key passes,
        // and only a missing or blank one gives error 10 with HTTP 403.
        if (rq.param("api_key", "").trim().isEmpty()) {
            lastfmError(rs, json, 403, 10, "Invalid API key - You must be granted a valid key by last.fm");
            return;
        }
        switch (method) {
            case "artist.getinfo": {
                Catalog.Artist a = rq.param("mbid") != null ? byArtistMbid(rq.param("mbid")) : catalog.artistLoose(rq.param("artist", ""));
                if (a == null) {
                    lastfmError(rs, json, 404, 6, "The artist you supplied could not be found");
                    return;
                }
                // Real Last.fm sends its own shortened bio. Here the summary is the first two
                // sentences, split after a period followed by a space. A bio "A. B. C." gives "A.
                // B.", and a bio of two sentences or fewer is used whole.
                String summary = summary(a.bio) + " <a href=\"" + lastfmUrl(a.name) + "\">Read more on Last.fm</a>";
                String content = a.bio + " <a href=\"" + lastfmUrl(a.name) + "\">Read more on Last.fm</a>. User-contributed text is available under the Creative Commons By-SA License; additional terms may apply.";
                if (json) {
                    // Real Last.fm reports actual counts and similar artists. Here playcount is
                    // always 17 times the catalog listeners, and the similar list is always empty.
                    rs.json(200, Json.obj("artist", Json.obj("name", a.name, "mbid", a.mbid, "url", lastfmUrl(a.name),
                            "image", lastfmImages(LASTFM_NO_PHOTO), "streamable", "0", "ontour", "0",
                            "stats", Json.obj("listeners", String.valueOf(a.listeners), "playcount", String.valueOf(a.listeners * 17)),
                            "similar", Json.obj("artist", new ArrayList<>()),
                            "tags", Json.obj("tag", List.of(Json.obj("name", a.genre.toLowerCase(Locale.ROOT), "url", "https://www.last.fm/tag/" + Http.encode(a.genre.toLowerCase(Locale.ROOT))))),
                            "bio", Json.obj("links", Json.obj("link", Json.obj("#text", "", "rel", "original", "href", lastfmUrl(a.name) + "/+wiki")),
                                    "published", "01 Jan 2024, 00:00", "summary", summary, "content", content))));
                } else {
                    StringBuilder x = lfmOpen();
                    x.append("<artist>\n<name>").append(Http.xml(a.name)).append("</name>\n<mbid>").append(a.mbid).append("</mbid>\n<url>")
                            .append(Http.xml(lastfmUrl(a.name))).append("</url>\n");
                    imagesXml(x, LASTFM_NO_PHOTO);
                    x.append("<streamable>0</streamable>\n<ontour>0</ontour>\n<stats>\n<listeners>").append(a.listeners)
                            .append("</listeners>\n<playcount>").append(a.listeners * 17).append("</playcount>\n</stats>\n<bio>\n<published>01 Jan 2024, 00:00</published>\n<summary>")
                            .append(Http.xml(summary)).append("</summary>\n<content>").append(Http.xml(content)).append("</content>\n</bio>\n</artist>\n</lfm>\n");
                    rs.text(200, "text/xml; charset=utf-8", x.toString());
                }
                return;
            }
            case "album.getinfo": {
                Catalog.Album a = rq.param("mbid") != null ? catalog.albumByMbid(rq.param("mbid"))
                        : catalog.album(rq.param("artist", ""), rq.param("album", ""));
                if (a == null) {
                    lastfmError(rs, json, 404, 6, "Album not found");
                    return;
                }
                String hash = coverHash(a);
                if (json) {
                    List<Object> tracks = new ArrayList<>();
                    for (Catalog.Track t : a.tracks) {
                        tracks.add(Json.obj("name", t.title, "url", lastfmUrl(a.artist.name) + "/_/" + Http.encode(t.title),
                                "duration", t.duration, "@attr", Json.obj("rank", t.position),
                                "artist", Json.obj("name", a.artist.name, "mbid", a.artist.mbid, "url", lastfmUrl(a.artist.name))));
                    }
                    // Album figures come from the artist: listeners are half the artist's
                    // listeners and playcount six times them. An artist with 1000 listeners gives
                    // an album with 500 listeners and 6000 plays.
                    rs.json(200, Json.obj("album", Json.obj("name", a.title, "artist", a.artist.name, "mbid", a.mbid,
                            "url", lastfmUrl(a.artist.name) + "/" + Http.encode(a.title), "image", lastfmImages(hash),
                            "listeners", String.valueOf(a.artist.listeners / 2), "playcount", String.valueOf(a.artist.listeners * 6),
                            "tracks", Json.obj("track", tracks),
                            "tags", Json.obj("tag", List.of(Json.obj("name", a.genre.toLowerCase(Locale.ROOT)))))));
                } else {
                    StringBuilder x = lfmOpen();
                    x.append("<album>\n<name>").append(Http.xml(a.title)).append("</name>\n<artist>").append(Http.xml(a.artist.name))
                            .append("</artist>\n<mbid>").append(a.mbid).append("</mbid>\n<url>")
                            .append(Http.xml(lastfmUrl(a.artist.name) + "/" + Http.encode(a.title))).append("</url>\n");
                    imagesXml(x, hash);
                    x.append("<listeners>").append(a.artist.listeners / 2).append("</listeners>\n<playcount>").append(a.artist.listeners * 6)
                            .append("</playcount>\n<tracks>\n");
                    for (Catalog.Track t : a.tracks) {
                        x.append("<track rank=\"").append(t.position).append("\">\n<name>").append(Http.xml(t.title))
                                .append("</name>\n<duration>").append(t.duration).append("</duration>\n<artist>\n<name>")
                                .append(Http.xml(a.artist.name)).append("</name>\n<mbid>").append(a.artist.mbid).append("</mbid>\n</artist>\n</track>\n");
                    }
                    x.append("</tracks>\n<tags>\n<tag>\n<name>").append(Http.xml(a.genre.toLowerCase(Locale.ROOT)))
                            .append("</name>\n</tag>\n</tags>\n</album>\n</lfm>\n");
                    rs.text(200, "text/xml; charset=utf-8", x.toString());
                }
                return;
            }
            case "track.getinfo": {
                Catalog.Track t = null;
                if (rq.param("mbid") != null) {
                    for (Catalog.Track c : catalog.tracks) if (c.mbid.equalsIgnoreCase(rq.param("mbid"))) t = c;
                } else {
                    t = catalog.track(rq.param("artist", ""), rq.param("track", ""));
                }
                if (t == null) {
                    lastfmError(rs, json, 404, 6, "Track not found");
                    return;
                }
                Catalog.Album a = t.album;
                if (json) {
                    // Track listeners are a third of the artist's listeners and playcount twice
                    // them. Real Last.fm counts each track on its own.
                    rs.json(200, Json.obj("track", Json.obj("name", t.title, "mbid", t.mbid,
                            "url", lastfmUrl(a.artist.name) + "/_/" + Http.encode(t.title), "duration", String.valueOf(t.duration * 1000),
                            "listeners", String.valueOf(a.artist.listeners / 3), "playcount", String.valueOf(a.artist.listeners * 2),
                            "artist", Json.obj("name", a.artist.name, "mbid", a.artist.mbid, "url", lastfmUrl(a.artist.name)),
                            "album", Json.obj("artist", a.artist.name, "title", a.title, "mbid", a.mbid,
                                    "url", lastfmUrl(a.artist.name) + "/" + Http.encode(a.title), "image", lastfmImages(coverHash(a)),
                                    "@attr", Json.obj("position", String.valueOf(t.position))),
                            "toptags", Json.obj("tag", List.of(Json.obj("name", a.genre.toLowerCase(Locale.ROOT)))))));
                } else {
                    StringBuilder x = lfmOpen();
                    x.append("<track>\n<name>").append(Http.xml(t.title)).append("</name>\n<mbid>").append(t.mbid)
                            .append("</mbid>\n<url>").append(Http.xml(lastfmUrl(a.artist.name) + "/_/" + Http.encode(t.title)))
                            .append("</url>\n<duration>").append(t.duration * 1000).append("</duration>\n<listeners>")
                            .append(a.artist.listeners / 3).append("</listeners>\n<playcount>").append(a.artist.listeners * 2)
                            .append("</playcount>\n<artist>\n<name>").append(Http.xml(a.artist.name)).append("</name>\n<mbid>")
                            .append(a.artist.mbid).append("</mbid>\n<url>").append(Http.xml(lastfmUrl(a.artist.name)))
                            .append("</url>\n</artist>\n<album position=\"").append(t.position).append("\">\n<artist>")
                            .append(Http.xml(a.artist.name)).append("</artist>\n<title>").append(Http.xml(a.title))
                            .append("</title>\n<mbid>").append(a.mbid).append("</mbid>\n<url>")
                            .append(Http.xml(lastfmUrl(a.artist.name) + "/" + Http.encode(a.title))).append("</url>\n");
                    imagesXml(x, coverHash(a));
                    x.append("</album>\n<toptags>\n<tag>\n<name>").append(Http.xml(a.genre.toLowerCase(Locale.ROOT)))
                            .append("</name>\n</tag>\n</toptags>\n</track>\n</lfm>\n");
                    rs.text(200, "text/xml; charset=utf-8", x.toString());
                }
                return;
            }
            default:
                lastfmError(rs, json, 400, 3, "Invalid Method - No method with that name in this package");
        }
    };

    private Catalog.Artist byArtistMbid(String mbid) {
        for (Catalog.Artist a : catalog.artists) if (a.mbid.equalsIgnoreCase(mbid)) return a;
        return null;
    }

    private static String summary(String bio) {
        String[] sentences = bio.split("(?<=\\.) ");
        return sentences.length <= 2 ? bio : sentences[0] + " " + sentences[1];
    }

    private static String lastfmUrl(String artist) {
        return "https://www.last.fm/music/" + Http.encode(artist).replace("%20", "+");
    }

    private static List<Object> lastfmImages(String hash) {
        List<Object> out = new ArrayList<>();
        String[][] sizes = {{"small", "34s"}, {"medium", "64s"}, {"large", "174s"}, {"extralarge", "300x300"}, {"mega", "300x300"}};
        for (String[] s : sizes) out.add(Json.obj("#text", LASTFM_IMAGES + s[1] + "/" + hash + ".png", "size", s[0]));
        out.add(Json.obj("#text", "", "size", ""));
        return out;
    }

    private static void imagesXml(StringBuilder x, String hash) {
        String[][] sizes = {{"small", "34s"}, {"medium", "64s"}, {"large", "174s"}, {"extralarge", "300x300"}, {"mega", "300x300"}};
        for (String[] s : sizes) {
            x.append("<image size=\"").append(s[0]).append("\">").append(LASTFM_IMAGES).append(s[1]).append('/').append(hash).append(".png</image>\n");
        }
    }

    private static StringBuilder lfmOpen() {
        return new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lfm status=\"ok\">\n");
    }

    private static void lastfmError(Http.Response rs, boolean json, int http, int code, String message) throws Exception {
        if (json) {
            rs.json(http, Json.obj("error", code, "message", message, "links", new ArrayList<>()));
        } else {
            rs.text(http, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<lfm status=\"failed\">\n<error code=\""
                    + code + "\">" + Http.xml(message) + "</error>\n</lfm>\n");
        }
    }

    // ------------------------------------------------------------------ MusicBrainz

    private static final Pattern TERM = Pattern.compile("(?:(\\w+):)?(?:\"((?:[^\"\\\\]|\\\\.)*)\"|([^\\s()\"]+))");

    final Http.Handler musicbrainz = (rq, rs) -> {
        String path = rq.decodedPath();
        boolean json = "json".equalsIgnoreCase(rq.param("fmt")) || String.valueOf(rq.header("accept")).contains("application/json");
        int limit = Math.max(1, Math.min(100, rq.intParam("limit", 25)));
        int offset = Math.max(0, rq.intParam("offset", 0));
        if (path.equals("/ws/2/release-group") || path.equals("/ws/2/release-group/")) {
            List<Catalog.Album> found = new ArrayList<>();
            Map<String, String> terms = terms(rq.param("query", ""));
            for (Catalog.Album a : catalog.albums) if (matchesGroup(a, terms)) found.add(a);
            rs.text(200, json ? "application/json; charset=utf-8" : "application/xml; charset=utf-8",
                    json ? Json.write(groupsJson(found, offset, limit)) : groupsXml(found, offset, limit));
        } else if (path.startsWith("/ws/2/release-group/")) {
            Catalog.Album a = catalog.albumByRgid(path.substring("/ws/2/release-group/".length()));
            if (a == null) {
                mbNotFound(rs, json);
                return;
            }
            rs.text(200, json ? "application/json; charset=utf-8" : "application/xml; charset=utf-8",
                    json ? Json.write(groupJson(a)) : mbOpen() + groupXml(a) + "</metadata>\n");
        } else if (path.equals("/ws/2/artist") || path.equals("/ws/2/artist/")) {
            List<Catalog.Artist> found = new ArrayList<>();
            Map<String, String> terms = terms(rq.param("query", ""));
            // Only the artist field or the unfielded terms are read, and every one of their words
            // must appear in the name. Real MusicBrainz runs a scored Lucene search that also
            // returns partial matches.
            String name = terms.containsKey("artist") ? terms.get("artist") : terms.get("");
            for (Catalog.Artist a : catalog.artists) {
                if (name != null && !Catalog.words(name).isEmpty() && Catalog.words(a.name).containsAll(Catalog.words(name))) found.add(a);
            }
            if (json) {
                List<Object> list = new ArrayList<>();
                for (int i = offset; i < found.size() && list.size() < limit; i++) list.add(artistJson(found.get(i)));
                rs.json(200, Json.obj("created", Stations.iso(System.currentTimeMillis()), "count", found.size(), "offset", offset, "artists", list));
            } else {
                StringBuilder x = new StringBuilder(mbOpen()).append("<artist-list count=\"").append(found.size()).append("\" offset=\"").append(offset).append("\">");
                for (int i = offset; i < found.size() && i < offset + limit; i++) x.append(artistXml(found.get(i)));
                rs.text(200, "application/xml; charset=utf-8", x.append("</artist-list></metadata>\n").toString());
            }
        } else if (path.startsWith("/ws/2/artist/")) {
            Catalog.Artist a = byArtistMbid(path.substring("/ws/2/artist/".length()));
            if (a == null) {
                mbNotFound(rs, json);
                return;
            }
            rs.text(200, json ? "application/json; charset=utf-8" : "application/xml; charset=utf-8",
                    json ? Json.write(artistJson(a)) : mbOpen() + artistXml(a) + "</metadata>\n");
        } else {
            mbNotFound(rs, json);
        }
    };

    /** field:"value" and field:value terms of a Lucene query; terms without a field under "". */
    private static Map<String, String> terms(String query) {
        Map<String, String> out = new LinkedHashMap<>();
        Matcher m = TERM.matcher(query);
        while (m.find()) {
            String field = m.group(1) == null ? "" : m.group(1).toLowerCase(Locale.ROOT);
            String value = m.group(2) != null ? m.group(2).replaceAll("\\\\(.)", "$1") : m.group(3);
            if (field.isEmpty() && (value.equals("AND") || value.equals("OR") || value.equals("NOT"))) continue;
            out.merge(field, value, (a, b) -> a + " " + b);
        }
        return out;
    }

    private static boolean matchesGroup(Catalog.Album a, Map<String, String> terms) {
        if (terms.isEmpty()) return false;
        for (Map.Entry<String, String> e : terms.entrySet()) {
            List<String> want = Catalog.words(e.getValue());
            switch (e.getKey()) {
                case "releasegroup": case "release": case "":
                    if (!Catalog.words(a.title).containsAll(want)) return false;
                    break;
                case "artist": case "artistname":
                    if (!Catalog.words(a.artist.name).containsAll(want)) return false;
                    break;
                case "rgid":
                    if (!a.rgid.equalsIgnoreCase(e.getValue())) return false;
                    break;
                case "arid":
                    if (!a.artist.mbid.equalsIgnoreCase(e.getValue())) return false;
                    break;
                case "primarytype": case "type":
                    // Every catalog album is treated as an Album. So type:album keeps every album,
                    // and any other type, such as single, matches none.
                    if (!e.getValue().equalsIgnoreCase("album")) return false;
                    break;
                default:
                    // Any field not listed above, for example tag, makes the query match nothing.
                    // Real MusicBrainz would filter on such a field.
                    return false;
            }
        }
        return true;
    }

    private static String mbOpen() {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n<metadata xmlns=\"http://musicbrainz.org/ns/mmd-2.0#\" xmlns:ns2=\"http://musicbrainz.org/ns/ext#-2.0\" created=\""
                + Stations.iso(System.currentTimeMillis()) + "\">";
    }

    private static String groupsXml(List<Catalog.Album> found, int offset, int limit) {
        StringBuilder x = new StringBuilder(mbOpen()).append("<release-group-list count=\"").append(found.size())
                .append("\" offset=\"").append(offset).append("\">");
        for (int i = offset; i < found.size() && i < offset + limit; i++) x.append(groupXml(found.get(i)));
        return x.append("</release-group-list></metadata>\n").toString();
    }

    private static String groupXml(Catalog.Album a) {
        // Real MusicBrainz scores each hit from 0 to 100 by how well it matches. Here every hit
        // scores 100, and each group has exactly one Official release.
        return "<release-group id=\"" + a.rgid + "\" type=\"Album\" type-id=\"f529b476-6e62-324f-b0aa-1f3e33d313fc\" ns2:score=\"100\"><title>"
                + Http.xml(a.title) + "</title><first-release-date>" + a.year + "</first-release-date><primary-type>Album</primary-type>"
                + "<artist-credit><name-credit><artist id=\"" + a.artist.mbid + "\"><name>" + Http.xml(a.artist.name) + "</name><sort-name>"
                + Http.xml(a.artist.name) + "</sort-name></artist></name-credit></artist-credit><release-list count=\"1\"><release id=\""
                + a.mbid + "\"><title>" + Http.xml(a.title) + "</title><status>Official</status></release></release-list>"
                + "<tag-list><tag count=\"1\"><name>" + Http.xml(a.genre.toLowerCase(Locale.ROOT)) + "</name></tag></tag-list></release-group>";
    }

    private static Map<String, Object> groupsJson(List<Catalog.Album> found, int offset, int limit) {
        List<Object> list = new ArrayList<>();
        for (int i = offset; i < found.size() && list.size() < limit; i++) list.add(groupJson(found.get(i)));
        return Json.obj("created", Stations.iso(System.currentTimeMillis()), "count", found.size(), "offset", offset, "release-groups", list);
    }

    private static Map<String, Object> groupJson(Catalog.Album a) {
        // first-release-date is the year alone here. Real MusicBrainz gives a full date where one
        // is known.
        return Json.obj("id", a.rgid, "type-id", "f529b476-6e62-324f-b0aa-1f3e33d313fc", "score", 100, "primary-type", "Album",
                "title", a.title, "first-release-date", String.valueOf(a.year),
                "artist-credit", List.of(Json.obj("name", a.artist.name, "artist", Json.obj("id", a.artist.mbid, "name", a.artist.name, "sort-name", a.artist.name))),
                "releases", List.of(Json.obj("id", a.mbid, "title", a.title, "status", "Official")),
                "tags", List.of(Json.obj("count", 1, "name", a.genre.toLowerCase(Locale.ROOT))));
    }

    private static String artistXml(Catalog.Artist a) {
        // Real MusicBrainz stores each artist's type. Here it is guessed from the name: a name
        // with a space that does not start with "The" counts as Person, and any other name as
        // Group. The check is case-sensitive on the prefix, so "Theory X" also counts as Group.
        return "<artist id=\"" + a.mbid + "\" type=\"" + (a.name.contains(" ") && !a.name.startsWith("The") ? "Person" : "Group")
                + "\" ns2:score=\"100\"><name>" + Http.xml(a.name) + "</name><sort-name>" + Http.xml(a.name) + "</sort-name><area><name>"
                + Http.xml(a.country) + "</name></area></artist>";
    }

    private static Map<String, Object> artistJson(Catalog.Artist a) {
        return Json.obj("id", a.mbid, "score", 100, "name", a.name, "sort-name", a.name, "area", Json.obj("name", a.country),
                "tags", List.of(Json.obj("count", 1, "name", a.genre.toLowerCase(Locale.ROOT))));
    }

    private static void mbNotFound(Http.Response rs, boolean json) throws Exception {
        if (json) rs.json(404, Json.obj("error", "Not Found", "help", "For usage, please see: https://musicbrainz.org/development/mmd"));
        else rs.text(404, "application/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error><text>Not Found</text><text>For usage, please see: https://musicbrainz.org/development/mmd</text></error>\n");
    }

    // ------------------------------------------------------------------ Cover Art Archive

    private static final Pattern CAA = Pattern.compile("^/(release-group|release)/([0-9a-fA-F-]{36})(?:/(front|back)(?:-(250|500|1200))?(?:\\.jpg|\\.png)?)?/?$");

    final Http.Handler coverArt = (rq, rs) -> {
        Matcher m = CAA.matcher(rq.decodedPath());
        if (!m.matches()) {
            rs.text(400, "text/plain", "Bad request");
            return;
        }
        Catalog.Album a = m.group(1).equals("release-group") ? catalog.albumByRgid(m.group(2)) : catalog.albumByMbid(m.group(2));
        // Real Cover Art Archive may hold back covers. Here a back image is never found.
        if (a == null || "back".equals(m.group(3))) {
            rs.text(404, "text/plain", "No cover art found for " + m.group(1) + " " + m.group(2));
            return;
        }
        if (m.group(3) == null) {
            String base = "https://coverartarchive.org/release/" + a.mbid + "/front";
            // The real image list holds every uploaded image with its own id. Here it is a single
            // approved front image whose id is the absolute value of the mbid's hashCode.
            rs.json(200, Json.obj("images", List.of(Json.obj("approved", true, "front", true, "back", false, "edit", 1,
                    "id", Math.abs((long) a.mbid.hashCode()), "image", base + ".png", "comment", "", "types", List.of("Front"),
                    "thumbnails", Json.obj("250", base + "-250", "500", base + "-500", "1200", base + "-1200",
                            "small", base + "-250", "large", base + "-500"))),
                    "release", "https://musicbrainz.org/release/" + a.mbid));
            return;
        }
        // A request without a size gets 1200 pixels here, where the real archive serves the
        // original upload at its own size. The real archive also answers image requests with a
        // redirect to archive.org. This stub sends the PNG directly with status 200, even when the
        // URL ends in .jpg.
        int size = m.group(4) == null ? 1200 : Integer.parseInt(m.group(4));
        rs.header("Cache-Control", "public, max-age=31536000");
        rs.send(200, "image/png", Png.cover("cover:" + a.artist.name + "|" + a.title, size));
    };

    // ------------------------------------------------------------------ image hosts

    private static final Pattern SIZE = Pattern.compile("(\\d{2,4})x(\\d{2,4})|/(\\d{2,3})s/");

    /** Placeholder pictures for the image URLs of Deezer, iTunes and Last.fm: the subject from the path, the size from it too. */
    final Http.Handler images = (rq, rs) -> {
        String path = rq.decodedPath();
        String subject = null;
        String[] parts = path.split("/");
        if (rq.host.endsWith("dzcdn.net") && parts.length >= 5 && parts[1].equals("images")) {
            if (parts[3].isEmpty()) {
                rs.text(404, "text/plain", "Not found");
                return;
            }
            subject = subjectOfHash(parts[3]);
        } else if (rq.host.equals("is1-ssl.mzstatic.com") && parts.length >= 6) {
            subject = subjectOfHash(parts[4]);
        } else if (rq.host.equals("lastfm.freetls.fastly.net") && parts.length >= 5) {
            String file = parts[parts.length - 1];
            subject = subjectOfHash(file.contains(".") ? file.substring(0, file.indexOf('.')) : file);
        }
        if (subject == null) {
            rs.text(404, "text/plain", "Not found");
            return;
        }
        int size = 300;
        Matcher m = SIZE.matcher(path);
        // Real CDNs serve the stored image, usually a JPEG. Here a square PNG is drawn, with its
        // side taken from the first WxH in the path or from Last.fm's /NNs/ folder.
        // "120x120-000000-80-0-0.jpg" gives 120, "/i/u/174s/hash.png" gives 174, and a path with
        // no size gives 300.
        if (m.find()) size = Integer.parseInt(m.group(1) != null ? m.group(1) : m.group(3));
        rs.header("Cache-Control", "public, max-age=31536000");
        rs.send(200, "image/png", Png.cover(subject, size));
    };

    /** What a picture hash stands for: an album cover, an artist, a genre, or (for any other hash) itself. */
    private String subjectOfHash(String hash) {
        for (Catalog.Album a : catalog.albums) if (coverHash(a).equals(hash)) return "cover:" + a.artist.name + "|" + a.title;
        for (Catalog.Artist a : catalog.artists) if (artistHash(a).equals(hash)) return "artist:" + a.name;
        // A hash that belongs to no album or artist still gets a picture, keyed by the hash
        // itself. A real image host would find no file for it.
        return "picture:" + hash;
    }

    // ------------------------------------------------------------------ meta lookups

    final Http.Handler meta = (rq, rs) -> {
        String path = rq.decodedPath();
        if (path.equals("/api/meta/track")) {
            String artist = rq.param("artist", "").trim(), title = rq.param("title", "").trim();
            if (artist.isEmpty() || title.isEmpty()) {
                rs.json(200, Json.obj("ok", false, "error", "not_viable"));
                return;
            }
            Catalog.Track t = catalog.track(artist, title);
            if (t == null) {
                rs.json(200, Json.obj("ok", false, "error", "not_found"));
                return;
            }
            rs.json(200, Json.obj("ok", true, "data", Json.obj("title", t.title, "artist", t.artist().name, "album", t.album.title,
                    "genre", t.album.genre, "year", t.album.year, "track", t.position, "duration", t.duration,
                    "art", DEEZER_IMAGES + "cover/" + coverHash(t.album) + "/1000x1000-000000-80-0-0.jpg")));
        } else if (path.equals("/api/meta/artist")) {
            String name = rq.param("name", rq.param("artist", "")).trim();
            if (name.isEmpty() || Catalog.norm(name).matches("unknown( artist)?|various( artists)?|na|none")) {
                rs.json(200, Json.obj("ok", false, "error", "not_viable"));
                return;
            }
            Catalog.Artist a = catalog.artistLoose(name);
            if (a == null) {
                rs.json(200, Json.obj("ok", false, "error", "not_found"));
                return;
            }
            rs.json(200, Json.obj("ok", true, "data", Json.obj("name", a.name,
                    "image", DEEZER_IMAGES + "artist/" + artistHash(a) + "/1000x1000-000000-80-0-0.jpg", "bio", a.bio)));
        } else if (path.equals("/api/meta/genre")) {
            String name = rq.param("name", rq.param("genre", "")).trim();
            if (name.isEmpty()) {
                rs.json(200, Json.obj("ok", false, "error", "not_viable"));
                return;
            }
            List<Object> covers = new ArrayList<>();
            String genre = null;
            for (Catalog.Album a : catalog.albums) {
                List<String> g = Catalog.words(a.genre), want = Catalog.words(name);
                if (g.containsAll(want) || want.containsAll(g)) {
                    genre = a.genre;
                    covers.add(Json.obj("url", DEEZER_IMAGES + "cover/" + coverHash(a) + "/500x500-000000-80-0-0.jpg", "album", a.title, "artist", a.artist.name));
                }
            }
            if (genre == null) {
                rs.json(200, Json.obj("ok", false, "error", "not_found"));
                return;
            }
            rs.json(200, Json.obj("ok", true, "data", Json.obj("name", genre,
                    "picture", Json.obj("url", DEEZER_IMAGES + "misc/" + Catalog.md5("genre:" + genre) + "/500x500-000000-80-0-0.jpg"),
                    "covers", covers)));
        } else {
            rs.json(404, Json.obj("ok", false, "error", "not_found"));
        }
    };
}
