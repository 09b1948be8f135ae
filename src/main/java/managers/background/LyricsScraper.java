package managers.background;

import android.os.AsyncTask;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import objects.LookupText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class LyricsScraper {
    private static final String TAG = "LyricsScraper";

    public interface LyricsCallback {
        void onLyricsFound(String lyrics);

        void onError(Exception e);
    }

    // Search for lyrics using artist and title
    public void searchLyrics(String originalArtist, String originalTitle, LyricsCallback callback) {
        String artist = LookupText.cleanArtist(originalArtist);
        String title = LookupText.cleanLibraryTitle(originalTitle, originalArtist);
        String primaryArtist = LookupText.primaryArtist(originalArtist);

        // Weak metadata fails fast, on the calling thread and before any network work, through
        // onError.
        if (!isLookupViable(artist, title)) {
            Log.d(TAG, "searchLyrics: metadata too weak (artist='" + artist + "', title='" + title + "') — skipping online lookup");
            callback.onError(new Exception("Need a real artist and title to search lyrics"));
            return;
        }

        new AsyncTask<String, Void, SearchResult>() {
            private Exception exception;

            @Override
            protected SearchResult doInBackground(String... params) {
                try {
                    // LRCLIB checked first; synced lyrics from it are returned immediately.
                    LrcLibResult lrcLibResult = searchLrcLib(params[0], params[1]);
                    if (lrcLibResult != null && lrcLibResult.syncedLyrics != null) {
                        return new SearchResult(lrcLibResult.syncedLyrics);
                    }

                    // Retry with the raw artist/title if LRCLIB didn't have anything synced
                    LrcLibResult retryLRCLibResult = lrcLibRetryResult(originalArtist, originalTitle, params[0],
                            params[1]);
                    if (retryLRCLibResult != null) {
                        if (retryLRCLibResult.syncedLyrics != null) {
                            return new SearchResult(retryLRCLibResult.syncedLyrics);
                        }
                        // retry has plain but no synced; keep it as a later fallback
                        if (lrcLibResult == null || lrcLibResult.plainLyrics == null) {
                            lrcLibResult = retryLRCLibResult;
                        }
                    }

                    // RCLyricsBand next, for LRC-formatted output.
                    String rcLyricsLyrics = searchRcLyricsBand(params[0], params[1]);
                    if (rcLyricsLyrics != null) {
                        return new SearchResult(rcLyricsLyrics);
                    }

                    // Next, we check other sites for synced lyrics
                    // Lyricsify - with direct URL support
                    String lyricsifyLyrics = searchLyricsify(params[0], params[1]);
                    if (lyricsifyLyrics != null) {
                        return new SearchResult(lyricsifyLyrics);
                    }

                    // Megalobiz
                    String megalobizLyrics = searchMegalobiz(params[0], params[1]);
                    if (megalobizLyrics != null) {
                        return new SearchResult(megalobizLyrics);
                    }

                    // ViewLyrics
                    String viewLyricsLyrics = searchViewLyrics(params[0], params[1]);
                    if (viewLyricsLyrics != null) {
                        return new SearchResult(viewLyricsLyrics);
                    }

                    // LRCLIB's plain lyrics — acceptable fallback before hitting plain-only
                    // text sources below.
                    if (lrcLibResult != null && lrcLibResult.plainLyrics != null) {
                        return new SearchResult(lrcLibResult.plainLyrics);
                    }

                    // Now plain-text-only sources as a last resort.
                    // Genius
                    String geniusLyrics = searchGenius(params[0], params[1]);
                    if (geniusLyrics != null) {
                        return new SearchResult(geniusLyrics);
                    }

                    // AZLyrics
                    String azLyrics = searchAZLyrics(params[0], params[1]);
                    if (azLyrics != null) {
                        return new SearchResult(azLyrics);
                    }

                    // lyrics.ovh — plain text only, last resort
                    String ovhLyrics = searchLyricsOvh(params[0], params[1]);
                    if (ovhLyrics != null) {
                        return new SearchResult(ovhLyrics);
                    }

                    // Last try: LRCLIB once more with the primary artist only.
                    String lastLRCLIBEffort = lrcLibRetry(primaryArtist, params[1], params[0], params[1]);
                    if (lastLRCLIBEffort != null) {
                        return new SearchResult(lastLRCLIBEffort);
                    }

                    return null;
                } catch (Exception e) {
                    // Every search helper catches its own errors and returns null, so in practice
                    // this catch only sees failures outside them.
                    this.exception = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(SearchResult result) {
                // onPostExecute runs on the main thread, so the callback methods are invoked
                // there.
                if (exception != null) {
                    callback.onError(exception);
                } else if (result != null) {
                    callback.onLyricsFound(result.lyrics);
                } else {
                    callback.onError(new Exception("No lyrics found"));
                }
            }
        }.execute(artist, title);
    }

    private static class SearchResult {
        final String lyrics;

        SearchResult(String lyrics) {
            this.lyrics = lyrics;
        }
    }

    // ==================== LRCLIB ====================

    /**
     * Result from an LRCLIB request that may contain synced, plain, or both.
     */
    private static class LrcLibResult {
        String syncedLyrics;
        String plainLyrics;
    }

    /**
     * Query LRCLIB for lyrics matching the given artist/title.
     * Returns synced, plain, or both when available.
     * First tries the exact /api/get endpoint, then falls back to /api/search
     * with client-side verification to guard against wrong results.
     * Returns null when nothing matches.
     */
    private LrcLibResult searchLrcLib(String artist, String title) {
        try {
            // Try the exact (/api/get) endpoint first.
            String getUrl = "https://lrclib.net/api/get?artist_name="
                    + URLEncoder.encode(artist, StandardCharsets.UTF_8.toString())
                    + "&track_name="
                    + URLEncoder.encode(title, StandardCharsets.UTF_8.toString());

            Log.d(TAG, "LRCLIB URL: " + getUrl);

            try {
                String jsonResponse = Jsoup.connect(getUrl)
                        .ignoreContentType(true)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .timeout(10000)
                        .execute()
                        .body();

                LrcLibResult getHit = parseLrcLibTrack(new JSONObject(jsonResponse));
                if (getHit != null) {
                    Log.d(TAG, "LRCLIB direct hit (synced: " + (getHit.syncedLyrics != null) + ")");
                    return getHit;
                }
            } catch (HttpStatusException e) {
                // No exact match — fall through to search.
                Log.d(TAG, "LRCLIB get miss (" + e.getStatusCode() + "), trying search");
            }

            // Fall back to /api/search, which returns a JSON array.
            // Verify each candidate against our artist/title metadata and prefer
            // one that actually carries synced lyrics.
            String searchUrl = "https://lrclib.net/api/search?q="
                    + URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8.toString());

            Log.d(TAG, "LRCLIB search URL: " + searchUrl);

            String jsonString = Jsoup.connect(searchUrl)
                    .ignoreContentType(true)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .execute()
                    .body();

            JSONArray results = new JSONArray(jsonString);

            String artistNorm = normalizeForMatch(artist);
            String titleNorm = normalizeForMatch(title);

            // Track the highest-scoring candidate; the first one wins on ties.
            LrcLibResult bestMatch = null;
            int bestScore = -1;

            for (int i = 0; i < results.length(); i++) {
                JSONObject result = results.optJSONObject(i);
                if (result == null) continue;

                String blob = normalizeForMatch(result.optString("artistName", ""))
                        + " "
                        + normalizeForMatch(result.optString("trackName", ""));

                // Reject results that don't contain both query tokens.
                if (!containsAsWord(blob, artistNorm) || !containsAsWord(blob, titleNorm)) {
                    continue;
                }

                LrcLibResult parsed = parseLrcLibTrack(result);
                if (parsed == null) continue;

                // Score: +3 synced, +2 exact title, +2 exact artist.
                int score = parsed.syncedLyrics != null ? 3 : 0;
                if (normalizeForMatch(result.optString("trackName", "")).equals(titleNorm)) score += 2;
                if (normalizeForMatch(result.optString("artistName", "")).equals(artistNorm)) score += 2;

                // The comparison is strict, so on equal scores the earlier array entry is kept.
                if (score > bestScore) {
                    bestScore = score;
                    bestMatch = parsed;
                }
            }

            if (bestMatch != null) {
                Log.d(TAG, "LRCLIB search hit (synced: " + (bestMatch.syncedLyrics != null) + ")");
                return bestMatch;
            }
            Log.d(TAG, "LRCLIB: no confident match");
        } catch (Exception e) {
            Log.e(TAG, "LRCLIB error: " + e.getMessage());
        }
        // Null here covers both "nothing found" and any error. Callers cannot tell the two apart.
        return null;
    }

    /**
     * Extracts synced/plain lyrics from a parsed LRCLIB track JSON object,
     * stripping empty and "null" strings the API sometimes emits.
     * Returns null when the object carries no usable lyrics.
     */
    private static LrcLibResult parseLrcLibTrack(JSONObject track) {
        if (track == null) return null;
        try {
            String synced = track.optString("syncedLyrics", "");
            String plain = track.optString("plainLyrics", "");
            // The literal text "null" is treated as absent, the same as an empty value.
            if ("null".equalsIgnoreCase(synced)) synced = "";
            if ("null".equalsIgnoreCase(plain)) plain = "";

            LrcLibResult result = new LrcLibResult();
            if (!synced.trim().isEmpty()) {
                // Synced text that shows no LRC markers is dropped, and it is not kept as plain
                // either.
                if (checkIfLRC(synced)) {
                    result.syncedLyrics = synced.trim();
                }
            }
            if (!plain.trim().isEmpty()) {
                result.plainLyrics = plain.trim();
            }
            if (result.syncedLyrics != null || result.plainLyrics != null) {
                return result;
            }
        } catch (Exception e) {
            Log.e(TAG, "LRCLIB parse error: " + e.getMessage());
        }
        return null;
    }

    // ==================== lyrics.ovh ====================

    /**
     * Query lyrics.ovh for plain-lyrics JSON matching the
     * given artist/title. This endpoint only returns plain text — no timestamps.
     * Returns the lyrics string or null.
     */
    private String searchLyricsOvh(String artist, String title) {
        try {
            String url = "https://api.lyrics.ovh/v1/"
                    + URLEncoder.encode(artist, StandardCharsets.UTF_8.toString()).replace("+", "%20")
                    + "/"
                    + URLEncoder.encode(title, StandardCharsets.UTF_8.toString()).replace("+", "%20");

            Log.d(TAG, "lyrics.ovh URL: " + url);

            String jsonString = Jsoup.connect(url)
                    .ignoreContentType(true)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .execute()
                    .body();

            JSONObject response = new JSONObject(jsonString);
            String lyrics = response.optString("lyrics", "");
            if (!lyrics.trim().isEmpty()) {
                Log.d(TAG, "lyrics.ovh: returning plain lyrics (" + lyrics.length() + " chars)");
                return lyrics.trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "lyrics.ovh error: " + e.getMessage());
        }
        return null;
    }

    // ==================== RCLyricsBand ====================

    /**
     * Search rclyricsband.com for synced (LRC-formatted) lyrics. The song page's
     * `p#lrc_text` element holds the lyrics, so the page HTML is read directly.
     * <p>
     * Only LRC content is accepted. Returns the lyrics string (with timestamps)
     * or null.
     */
    private String searchRcLyricsBand(String artist, String title) {
        try {
            // Null parts become empty strings. The trim then collapses a query of " " to empty,
            // which returns null.
            String query = ((artist == null) ? "" : artist) + " " + ((title == null) ? "" : title);
            query = query.trim();
            if (query.isEmpty()) return null;

            Log.d(TAG, "RCLyricsBand search: " + query);

            // POST the search; the response is HTML that already contains the results list.
            Document resultsDoc = Jsoup.connect("https://rclyricsband.com/")
                    .method(Connection.Method.POST)
                    .data("search", query)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                    .timeout(15000)
                    .followRedirects(true)
                    .execute()
                    .parse();

            // Results are anchored like: <li class="list_results"><a class="song_search" href="/lyrics-download-by-X/ID/String">Title of Song</a></li>
            Elements hits = resultsDoc.select("li.list_results a.song_search");
            if (hits.isEmpty()) {
                // Fall back to any matching anchor in case the class drifts.
                hits = resultsDoc.select("a[href*=lyrics-download-by-]");
            }
            if (hits.isEmpty()) {
                Log.d(TAG, "RCLyricsBand: no results for query");
                return null;
            }

            // Pick the best match for this artist/title instead of blindly taking the
            // first link — otherwise we can grab a different song that merely shares a word.
            Element best = pickBestRcResult(hits, artist, title);
            if (best == null) return null;

            String href = best.attr("href");
            if (href == null || href.isEmpty()) return null;

            // Absolute, root-relative and bare relative hrefs are all resolved against the site
            // root.
            String songUrl = href.startsWith("http") ? href :
                    (href.startsWith("/") ? "https://rclyricsband.com" + href : "https://rclyricsband.com/" + href);

            Log.d(TAG, "RCLyricsBand song page: " + songUrl);
            Document songDoc = Jsoup.connect(songUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(15000)
                    .get();

            // The page renders the lyrics inside `p#lrc_text`.
            Element lrcElement = songDoc.selectFirst("p#lrc_text");
            if (lrcElement == null) {
                lrcElement = songDoc.selectFirst("#lrc_text");
            }
            if (lrcElement == null) {
                // Fallback: any element with the lrc_text_format class.
                lrcElement = songDoc.selectFirst(".lrc_text_format");
            }
            if (lrcElement == null) {
                Log.d(TAG, "RCLyricsBand: lrc_text element missing on " + songUrl);
                return null;
            }

            String html = lrcElement.html();
            // <br/> tags become newlines; unescape HTML entities (&#x2019; -> ', &quot; -> ") and strip any other tags.
            html = html.replaceAll("(?i)<br\\s*/?\\s*>", "\n");
            String rawText = html.replaceAll("<[^>]+>", "");
            // Entities are unescaped only after tags are removed, so an escaped "&lt;" in the
            // lyrics is not removed as a tag.
            rawText = Parser.unescapeEntities(rawText, false);
            String lyrics = rawText.trim();

            // Strip the "RCLyricsBand.Com" attribution line.
            lyrics = lyrics.replaceAll("(?im)^\\s*RCLyricsBand\\.Com\\s*$", "").trim();
            if (lyrics.isEmpty()) return null;

            // Only LRC content is accepted from this source.
            if (!checkIfLRC(lyrics)) {
                Log.d(TAG, "RCLyricsBand: content fetched but not LRC formatted");
                return null;
            }

            Log.d(TAG, "RCLyricsBand: returning LRC (" + lyrics.length() + " chars)");
            return lyrics;
        } catch (Exception e) {
            Log.e(TAG, "RCLyricsBand error: " + e.getMessage());
            return null;
        }
    }

    // Pick the best RCLyricsBand search result for the given artist/title. Every word of
    // the title and artist must appear in the link text or href, otherwise the result is
    // rejected. Among the remaining results the highest-scoring one wins; null if none remain.
    private Element pickBestRcResult(Elements hits, String artist, String title) {
        String rTitle = normalizeForMatch(title);
        String rArtist = normalizeForMatch(artist);
        // Both parts must survive normalization. Otherwise containsAsWord would reject every hit
        // anyway.
        if (rTitle.isEmpty() || rArtist.isEmpty()) return null;

        Element best = null;
        int bestScore = -1;
        for (Element hit : hits) {
            String href = hit.attr("href");
            if (href == null || href.isEmpty()) continue;
            // Only song download pages are usable.
            if (!href.contains("lyrics-download-by-")) continue;

            String linkText = normalizeForMatch(hit.text());
            String hrefLower = normalizeForMatch(href);
            String blob = linkText + " " + hrefLower;

            // All title/artist words must be present.
            if (!containsAsWord(blob, rArtist) || !containsAsWord(blob, rTitle)) continue;

            // Scoring: exact phrase of artist/title in the link text, then href, gives higher confidence.
            int score = 0;
            // Matches in the link text score 3 and matches in the href score 2, so a hit that
            // shows both phrases in its text beats one that only matches in its URL. On ties the
            // earlier hit is kept because the comparison is strict.
            if (linkText.contains(rTitle)) score += 3;
            if (linkText.contains(rArtist)) score += 3;
            if (hrefLower.contains(rTitle)) score += 2;
            if (hrefLower.contains(rArtist)) score += 2;

            if (score > bestScore) {
                bestScore = score;
                best = hit;
            }
        }

        return best;
    }

    // ==================== LRCLIB retry ====================

    /**
     * Re-run an LRCLIB lookup with a different artist/title pair. Skipped when the
     * pair equals the one already tried or isn't viable for a lookup.
     */
    private LrcLibResult lrcLibRetryResult(String retryArtist, String retryTitle,
                                           String triedArtist, String triedTitle) {
        if (retryArtist == null || retryTitle == null) return null;
        // The comparison is case-insensitive, and only the retry side is trimmed. The tried pair
        // is the cleaned value passed into the task.
        if (retryArtist.trim().equalsIgnoreCase(triedArtist)
                && retryTitle.trim().equalsIgnoreCase(triedTitle)) {
            return null; // Same call we already did
        }
        if (!isLookupViable(retryArtist, retryTitle)) return null;
        // The trimmed pair is sent, so whitespace alone never produces a different request.
        return searchLrcLib(retryArtist.trim(), retryTitle.trim());
    }

    private String lrcLibRetry(String retryArtist, String retryTitle,
                               String triedArtist, String triedTitle) {
        LrcLibResult result = lrcLibRetryResult(retryArtist, retryTitle, triedArtist, triedTitle);
        if (result == null) return null;
        // Prefer synced; fall back to plain if that's all this retry returned.
        return result.syncedLyrics != null ? result.syncedLyrics : result.plainLyrics;
    }

    // ==================== Matching helpers ====================

    /**
     * Returns true when every whitespace-separated word of {@code needle} appears
     * as a word in {@code haystack}. Used to sanity-check search hits.
     */
    public static boolean containsAsWord(String haystack, String needle) {
        // An empty needle counts as no match. A query that normalizes to nothing can therefore
        // never accept a candidate.
        if (needle.isEmpty()) return false;
        String padded = " " + haystack + " ";
        for (String word : needle.split(" ")) {
            if (word.isEmpty()) continue;
            // The second and third checks also accept a word as a prefix or suffix of a longer
            // word. For example, "love" is found in "lovely", so the match is looser than whole
            // words.
            if (!padded.contains(" " + word + " ")
                    && !padded.contains(" " + word)
                    && !padded.contains(word + " ")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Normalizes text for matching; both query and candidate pass through the same filter.
     */
    public static String normalizeForMatch(String s) {
        return LookupText.normalizeForMatch(s);
    }

    /** True when the metadata is strong enough for a useful online lookup. */
    public static boolean isLookupViable(String artist, String title) {
        if (artist == null || title == null) return false;
        String a = artist.trim();
        String t = title.trim();
        // The raw length check runs before normalization. The final check then rejects text whose
        // normalized form is shorter than 2, such as punctuation only.
        if (a.length() < 2 || t.length() < 2) return false;
        if (isPlaceholderTag(a) || isPlaceholderTag(t)) return false;
        return normalizeForMatch(a).length() >= 2 && normalizeForMatch(t).length() >= 2;
    }

    private static boolean isPlaceholderTag(String s) {
        // This uses an exact match after trimming and lowercasing, so "Unknown Artist 2" still
        // passes.
        String v = s.trim().toLowerCase();
        return v.equals("unknown")
                || v.equals("unknown artist")
                || v.equals("unknown title")
                || v.equals("<unknown>")
                || v.equals("various artists")
                || v.equals("various")
                || v.equals("n/a")
                || v.equals("none")
                || v.equals("untitled");
    }

    // ==================== Lyricsify ====================

    private String searchLyricsify(String artist, String title) {
        try {
            // First try direct URL format
            String formattedArtist = artist.toLowerCase()
                    .replaceAll("[^a-z0-9]", "-")
                    .replaceAll("-+", "-")
                    .replaceAll("^-|-$", "");
            String formattedTitle = title.toLowerCase()
                    .replaceAll("[^a-z0-9]", "-")
                    .replaceAll("-+", "-")
                    .replaceAll("^-|-$", "");

            String directUrl = "https://www.lyricsify.com/lyrics/" + formattedArtist + "/" + formattedTitle;
            Log.d(TAG, "Trying Lyricsify direct URL: " + directUrl);

            try {
                Document doc = Jsoup.connect(directUrl)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .timeout(10000)
                        .get();

                Elements lyricsElements = doc.select("div[id^=lyrics_][id$=_details]");
                if (!lyricsElements.isEmpty()) {
                    String lyrics = lyricsElements.first().text();
                    // text() flattens the div to a single line, which is why isValidLRC's
                    // single-line regex can match it.
                    if (isValidLRC(lyrics)) {
                        Log.d(TAG, "Found valid LRC lyrics via direct URL");
                        return lyrics;
                    }
                }
            } catch (Exception e) {
                Log.d(TAG, "Direct URL failed, trying search: " + e.getMessage());
            }

            // If direct URL fails, try search
            String searchUrl = "https://www.lyricsify.com/search?q=" +
                    URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8.toString());

            Log.d(TAG, "Trying Lyricsify search URL: " + searchUrl);

            Document doc = Jsoup.connect(searchUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            Elements links = doc.select("a[href*=/lyrics/]");
            if (!links.isEmpty()) {
                // The first link containing /lyrics/ is taken without checking the artist or
                // title. Any LRC-shaped page it leads to is accepted.
                String lyricsPageUrl = links.first().attr("href");
                if (lyricsPageUrl != null && !lyricsPageUrl.isEmpty()) {
                    // The href is treated as site-relative. An absolute href would produce a
                    // malformed URL, which the outer catch absorbs.
                    String fullUrl = "https://www.lyricsify.com" + lyricsPageUrl;
                    Log.d(TAG, "Found lyrics page: " + fullUrl);

                    Document lyricsDoc = Jsoup.connect(fullUrl)
                            .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                            .timeout(10000)
                            .get();

                    Elements lyricsElements = lyricsDoc.select("div[id^=lyrics_][id$=_details]");
                    if (!lyricsElements.isEmpty()) {
                        String lyrics = lyricsElements.first().text();
                        if (isValidLRC(lyrics)) {
                            Log.d(TAG, "Found valid LRC lyrics via search");
                            return lyrics;
                        }
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Lyricsify error: " + e.getMessage());
        }
        return null;
    }

    private boolean isValidLRC(String lyrics) {
        if (lyrics == null || lyrics.isEmpty()) {
            return false;
        }

        // Check for LRC format markers
        boolean hasHeader = lyrics.contains("[ar:") ||
                lyrics.contains("[ti:") ||
                lyrics.contains("[length:") ||
                lyrics.contains("[id:");

        // Check for timestamp pattern [mm:ss.xx]
        boolean hasTimestamps = lyrics.matches(".*\\[\\d{2}:\\d{2}\\.\\d{2}\\].*");

        // Both a header and a timestamp are required, which is stricter than checkIfLRC.
        return hasHeader && hasTimestamps;
    }

    private void addDelay() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private String searchMegalobiz(String artist, String title) {
        try {
            String searchUrl = "https://www.megalobiz.com/search/all?qry=" +
                    URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8.toString());

            Log.d(TAG, "Megalobiz URL: " + searchUrl);

            Document doc = Jsoup.connect(searchUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // Get the first search result link
            String lyricsUrl = doc.select("div.entity_full_member_title a[href*=/lrc/]").first().attr("href");
            if (lyricsUrl != null && !lyricsUrl.isEmpty()) {
                Document lyricsDoc = Jsoup.connect("https://www.megalobiz.com" + lyricsUrl)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .timeout(10000)
                        .get();

                String lyrics = lyricsDoc.select("div.lrc_content").text();
                if (!lyrics.isEmpty()) {
                    return lyrics;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Megalobiz error: " + e.getMessage());
        }
        return null;
    }

    private String searchViewLyrics(String artist, String title) {
        try {
            Document doc = Jsoup.connect("https://viewlrc.com/search?q=" +
                            URLEncoder.encode(artist + " " + title, StandardCharsets.UTF_8.toString()))
                    .userAgent("Mozilla/5.0")
                    .timeout(10000)
                    .get();

            String downloadUrl = doc.select("a.lrc-download").first().attr("href");
            if (downloadUrl != null) {
                // Get the actual LRC content
                Document lrcDoc = Jsoup.connect(downloadUrl)
                        .userAgent("Mozilla/5.0")
                        .timeout(10000)
                        .get();

                String lyrics = lrcDoc.select("pre.lrc-content").text();
                if (!lyrics.isEmpty()) {
                    return lyrics;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private String searchGenius(String artist, String title) {
        try {
            String searchUrl = "https://genius.com/search?q=" +
                    URLEncoder.encode(artist + " " + title + " lyrics", StandardCharsets.UTF_8.toString());

            Log.d(TAG, "Genius URL: " + searchUrl);

            Document doc = Jsoup.connect(searchUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // If the search page has no mini card, first() returns null and the attr call throws.
            // The outer catch turns that into a null result.
            String songUrl = doc.select("a[class*=mini_card]").first().attr("href");
            if (songUrl != null && !songUrl.isEmpty()) {
                Document songDoc = Jsoup.connect(songUrl)
                        .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                        .timeout(10000)
                        .get();

                // Bracketed section labels such as "[Verse 1]" become line breaks. Element.text()
                // has already joined all the lines with spaces, so these breaks are the only ones
                // left.
                String lyrics = songDoc.select("div[class*=Lyrics__Container]").text()
                        .replaceAll("\\[.*?\\]", "\n")
                        .replaceAll("(?m)^\\s*$[\n\r]{1,}", "\n")
                        .trim();
                if (!lyrics.isEmpty()) {
                    return lyrics;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Genius error: " + e.getMessage());
        }
        return null;
    }

    private String searchAZLyrics(String artist, String title) {
        try {
            String formattedArtist = artist.toLowerCase().replaceAll("[^a-z0-9]", "");
            String formattedTitle = title.toLowerCase().replaceAll("[^a-z0-9]", "");

            String azLyricsUrl = "https://www.azlyrics.com/lyrics/" + formattedArtist + "/" + formattedTitle + ".html";

            Log.d(TAG, "AZLyrics URL: " + azLyricsUrl);

            Document doc = Jsoup.connect(azLyricsUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36")
                    .timeout(10000)
                    .get();

            // The format here isn't good, so i remove the HTML
            String raw = doc.html();
            // The lyrics are cut between two fixed HTML comments in the page. If either marker is
            // missing, indexOf returns -1 and substring throws, so the catch below returns null.
            String cropped = raw.substring(raw.indexOf("<!-- Usage of azlyrics.com content by any third-party lyrics provider is prohibited by our licensing agreement. Sorry about that. -->"), raw.indexOf("<!-- MxM banner -->"));

            if (cropped != null && !cropped.isEmpty()) {
                Document lyricsDoc = Jsoup.parse(cropped);
                String lyrics = lyricsDoc.text();
                return lyrics.replaceAll("\\[.*?\\]", "\n").replaceAll("(?m)^\\s*$[\n\r]{1,}", "\n").trim();
            }
        } catch (Exception e) {
            Log.e(TAG, "AZLyrics error: " + e.getMessage());
        }
        return null;
    }

    // Strip LRC timestamps only if the input is LRC-formatted; otherwise return unchanged.
    public static String stripLrcTimestamps(String lyrics) {
        if (lyrics == null || lyrics.isEmpty()) return lyrics;
        // Plain lyrics are returned unchanged, so any bracketed text in them, such as "[Chorus]",
        // is left alone.
        if (!checkIfLRC(lyrics)) return lyrics; // don't alter plain lyrics
        try {
            // Remove [mm:ss.xx] and [mm:ss:xx] style tags
            String cleaned = lyrics.replaceAll("\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]", "");
            // Remove LRC header/headers (ti, ar, al, by, id, etc.)
            cleaned = cleaned.replaceAll("(?im)^\\s*\\[(ti|ar|al|au|by|id|offset|length|re|ve)[^]]*]\\s*$", "");
            // Collapse multiple blank lines into a single blank line
            cleaned = cleaned.replaceAll("(?m)^\\s*$[\n\r]{1,}", "\n").trim();
            return cleaned;
        } catch (Exception e) {
            Log.e("LyricsScraper", "stripLrcTimestamps error: " + e.getMessage());
            return lyrics;
        }
    }

    /**
     * This pattern accepts 1 to 3 minute digits and an optional fraction of 1 to 3 digits after
     * '.' or ':', so "[3:07]" and "[03:07:250]" both match.
     */
    private static final Pattern LRC_TIMESTAMP_PATTERN = Pattern.compile(
            "\\[(\\d{1,3}):(\\d{2})(?:[.:](\\d{1,3}))?]"
    );

    /**
     * A single header tag or a single timestamp anywhere is enough to return true. The check is
     * looser than isValidLRC, which needs both.
     */
    public static boolean checkIfLRC(String lyrics) {
        if (lyrics == null || lyrics.isEmpty()) return false;

        // Check for common LRC headers/tags (artist, title, album, etc.)
        if (lyrics.contains("[ar:") || lyrics.contains("[au:") || lyrics.contains("[ti:") ||
                lyrics.contains("[al:") || lyrics.contains("[by:") || lyrics.contains("[offset:") ||
                lyrics.contains("[length:")) {
            return true;
        }

        // Check for timestamp tags like [mm:ss.xx] or [mm:ss:xx]
        return LRC_TIMESTAMP_PATTERN.matcher(lyrics).find();
    }

    public static class LyricEntry implements Comparable<LyricEntry> {
        private final long time;
        private final String text;
        private String secondText;
        private StaticLayout staticLayout;
        private StaticLayout secondStaticLayout;
        @Deprecated
        private float offset = Float.MIN_VALUE;

        public LyricEntry(long time, String text) {
            this.time = time;
            this.text = text;
        }

        public String getSecondText() {
            return secondText;
        }

        public void setSecondText(String secondText) {
            this.secondText = secondText;
        }

        public StaticLayout getStaticLayout() {
            return staticLayout;
        }

        private void setStaticLayout(StaticLayout staticLayout) {
            this.staticLayout = staticLayout;
        }

        public StaticLayout getSecondStaticLayout() {
            return secondStaticLayout;
        }

        private void setSecondStaticLayout(StaticLayout staticLayout) {
            secondStaticLayout = staticLayout;
        }

        @Deprecated
        public float getOffset() {
            return offset;
        }

        @Deprecated
        public void setOffset(float offset) {
            this.offset = offset;
        }

        public void init(TextPaint textPaint, TextPaint secondTextPaint, int width, Layout.Alignment alignment) {
            setStaticLayout(createStaticLayout(text, textPaint, width, alignment));
            setSecondStaticLayout(createStaticLayout(secondText, secondTextPaint, width, alignment));
            // init rebuilds both layouts for a new paint, width or alignment and resets the offset
            // to its "unset" value.
            offset = Float.MIN_VALUE;
        }

        @Override
        public int compareTo(LyricEntry other) {
            // The difference is cast from long to int. Times would need to differ by about 24.8
            // days to overflow, which no real track reaches.
            return (int) (this.time - other.time);
        }

        public static StaticLayout createStaticLayout(String text, TextPaint textPaint,
                                                      int width, Layout.Alignment alignment) {
            // A null or empty text gives a null layout, so callers must handle a missing second
            // line. The spacing multiplier is 1 with no extra padding, so the line height is the
            // font's own.
            return text != null && !text.isEmpty() ? StaticLayout.Builder.obtain(text, 0, text.length(),
                            textPaint, width).setAlignment(alignment)
                    .setLineSpacing(0, 1)
                    .setIncludePad(false).build() : null;
        }
    }

    public static List<LyricEntry> parseLyrics(String lyricsString) {
        List<LyricEntry> lyrics = new ArrayList<>();
        // Lines are split on "\n" only. A trailing "\r" from CRLF input stays on the text, and the
        // trim on the text removes it. A null lyricsString throws here, outside the per-line try.
        String[] lines = lyricsString.split("\n");
        Pattern timePattern = Pattern.compile("\\[(\\d{2}:\\d{2}\\.\\d{2})]"); // Matches [mm:ss.xx]

        for (String line : lines) {
            try {
                // Skip empty lines
                if (line.trim().isEmpty()) continue;

                // Skip LRC header tags.
                if (line.startsWith("[ti:") || line.startsWith("[ar:") || line.startsWith("[al:")
                        || line.startsWith("[by:") || line.startsWith("[id:") || line.startsWith("[length:")) {
                    continue;
                }

                Matcher matcher = timePattern.matcher(line);
                // This removes every time tag, including repeated leading tags, so the text is
                // what follows all of them.
                String text = line.replaceAll("\\[\\d{2}:\\d{2}\\.\\d{2}]", "").trim(); // Remove time tags

                // A timed line with no text after its tags is skipped, so instrumental gaps
                // produce no entry.
                if (matcher.find() && !text.isEmpty()) { // Only process if there's matching timing text
                    // The find() in the guard above consumed the first tag, so the matcher is
                    // reset. Each tag on the line then yields its own entry with the same text, so
                    // "[00:10.00][00:20.00]Hi" adds two entries.
                    matcher.reset();
                    while (matcher.find()) {
                        String timeString = matcher.group(1);
                        String[] timeParts = timeString.split(":");
                        long minutes = Long.parseLong(timeParts[0]);
                        double seconds = Double.parseDouble(timeParts[1]);
                        // Worked example: "[01:23.45]" gives minutes 1 and seconds 23.45, so the
                        // time is 60000 + 23450 = 83450 ms. Only two-digit minutes with a dot and
                        // two-digit hundredths match here, so "[1:23.45]" or "[01:23:45]" lines
                        // are dropped even though checkIfLRC accepts them.
                        long timeInMs = (long) ((minutes * 60000) + (seconds * 1000));
                        lyrics.add(new LyricEntry(timeInMs, text));
                    }
                }
            } catch (Exception e) {
                Log.e("LyricsParser", "Error parsing line: " + line, e);
            }
        }
        // The entries are sorted by time because lines with several tags add out-of-order entries.
        // The sort is stable, so entries with the same time keep their input order.
        Collections.sort(lyrics);
        return lyrics;
    }
}
