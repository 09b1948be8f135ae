package managers.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;

import com.pelvinix.music_pitcher.Main;
import com.pelvinix.music_pitcher.MusicService;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import managers.UI.PlayerUiHelper;
import managers.other.IntentManager;
import managers.stream.StreamingHelper;

import objects.Constants;
import objects.Genre;
import objects.MediaFolder;
import objects.PlayList;
import objects.RadioSort;
import objects.Song;
import objects.StreamingPlaylist;
import objects.StreamingPlaylistItem;

import view.custom.NextSongView;

public class ArrayHelper {

    private static String TAG = ArrayHelper.class.getName();

    /**
     * Returns a sorted deduped LinkedList by sort parameter
     *
     * @param linkedList
     * @param sortParameter
     * @return LinkedList
     */
    public static LinkedList<PlayList> sortPlayLists(LinkedList<PlayList> linkedList, PlayList.SortParameter sortParameter) {
        try {
            if (linkedList == null || linkedList.isEmpty()) {
                return linkedList;
            }
            //remove duplicates
            LinkedHashSet<PlayList> hashSet = new LinkedHashSet<>(linkedList);
            // Duplicates are removed by equals, and the first occurrence keeps its place.
            linkedList = new LinkedList<>(hashSet);

            try {
                Collections.sort(linkedList, PlayList.getComparator(sortParameter));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted streaming playlist by saved sort parameter
     *
     * @param streamingPlaylist
     * @return StreamingPlaylist
     */
    public static StreamingPlaylist sortStreamingPlayListStations(StreamingPlaylist streamingPlaylist) {
        if (StreamingHelper.isStreamingPossible(null, streamingPlaylist)) {
            LinkedHashSet<StreamingPlaylistItem> hashSet = new LinkedHashSet<>(streamingPlaylist.getPlaylistItems());
            LinkedList<StreamingPlaylistItem> linkedList = new LinkedList<>(hashSet);
            try {
                // Without a local database the stations are sorted by name.
                String sortItBy = MusicService.localDataBase != null
                        ? MusicService.localDataBase.getString("radio_sort_by") : "name";
                // Station stats are built once per item rather than once per comparison. An
                // identity map keeps two equal but distinct items from sharing one entry.
                Map<StreamingPlaylistItem, RadioSort.Station> stats = new IdentityHashMap<>();
                for (StreamingPlaylistItem item : linkedList) {
                    stats.put(item, RadioSort.Station.of(item.getItemJson(), item.getItemName(), item.getItemVotes()));
                }
                Collections.sort(linkedList, (one, two) -> RadioSort.compare(
                        sortItBy, stats.get(one), stats.get(two)));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The sorted list is set even when the sort threw, so the items are at least
            // deduplicated.
            streamingPlaylist.setPlaylistItems(linkedList);
        }
        return streamingPlaylist;
    }

    /**
     * Returns a sorted LinkedList of songs in playlist by saved sort parameter
     *
     * @param linkedList
     * @return LinkedList
     */
    public static LinkedList<String> sortPlayListSongs(LinkedList<String> linkedList) {
        try {
            if (linkedList == null || linkedList.isEmpty()) {
                return linkedList;
            }
            try {
                // A null localDataBase throws here. The catch returns the list in its original
                // order.
                String sortBy = MusicService.localDataBase.getString("sort_inner_playlist_by");
                linkedList = sortInnerList(linkedList, sortBy);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted folder list
     *
     * @param linkedList
     * @param sortBy
     * @return
     */
    public static LinkedList<MediaFolder> sortFolderList(LinkedList<MediaFolder> linkedList, String sortBy) {
        try {
            if (linkedList == null || linkedList.isEmpty()) {
                return linkedList;
            }
            //remove duplicates
            LinkedHashSet<MediaFolder> hashSet = new LinkedHashSet<>(linkedList);
            linkedList = new LinkedList<>(hashSet);

            // Any value other than "name" sorts by number, and a null sortBy throws. Both catches
            // fall back to the deduplicated list.
            if(sortBy.equalsIgnoreCase("name")) {
                try {
                    Collections.sort(linkedList, MediaFolder.getComparator(MediaFolder.SortParameter.TITLE_ASCENDING));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                try {
                    Collections.sort(linkedList, MediaFolder.getComparator(MediaFolder.SortParameter.NUMBER_ASCENDING));
                    // Sorting ascending and then reversing gives the largest number first. Folders
                    // with equal numbers also come out in reverse of their sorted order.
                    Collections.reverse(linkedList);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted deduped LinkedList by sort parameter
     *
     * @param linkedList
     * @param sortBy
     * @return LinkedList
     */
    public static LinkedList<String> sortList(LinkedList<String> linkedList, String sortBy) {
        try {
            if (linkedList == null || linkedList.isEmpty()) {
                return linkedList;
            }
            // The title order is the fallback for any sortBy value not matched below.
            Comparator<Song> comparator = Song.getComparator(Song.SortParameter.TITLE_ASCENDING);
            // Ids that are missing from songsMap are dropped, so the returned list can be shorter
            // than the input.
            LinkedList<Song> songsList = getSongsFromIds(linkedList);
            if(sortBy.equalsIgnoreCase("name")) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.TITLE_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase("date_added")) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.DATE_DESCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase("date")) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.DATE_DESCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase(Constants.albumTag)) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.ALBUM_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase(Constants.artistTag)) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.ARTIST_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Collections.sort(songsList, comparator);
                linkedList = getIdsFromSongs(songsList);
                // date_added sorts newest first and then reverses, so the ids come out oldest
                // first. Plain "date" keeps newest first.
                if(sortBy.equalsIgnoreCase("date_added")) {
                        Collections.reverse(linkedList);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted LinkedList of songs in a inner list by sort parameter
     *
     * @param linkedList
     * @param sortBy
     * @return LinkedList
     */
    public static LinkedList<String> sortInnerList(LinkedList<String> linkedList, String sortBy) {
        try {
            if (linkedList == null || linkedList.isEmpty()) {
                return linkedList;
            }
            Comparator<Song> comparator =
                Song.getComparator(Song.SortParameter.TITLE_ASCENDING);
            LinkedList<Song> songsList = getSongsFromIds(linkedList);
            // A null sortBy throws here. The outer catch then returns the input list unsorted.
            if(sortBy.equalsIgnoreCase("name")) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.TITLE_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase("number")) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.NUMBER_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase("date")) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.DATE_DESCENDING);
                    // Collections.sort is stable. Reversing before the sort therefore reverses the
                    // relative order of songs with equal dates.
                    Collections.reverse(songsList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase(Constants.albumTag)) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.ALBUM_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase(Constants.artistTag)) {
                try {
                    comparator = Song.getComparator(Song.SortParameter.ARTIST_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else if(sortBy.equalsIgnoreCase("queue")) {
                // The queue order sorts by each song's queueId, which is a 1-based queue position
                // or 0 when the song is not queued.
                try {
                    comparator = Song.getComparator(Song.SortParameter.QUEUE_ASCENDING);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                Collections.sort(songsList, comparator);
                linkedList = getIdsFromSongs(songsList);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted LinkedList of songs in album by album name ascending
     *
     * @param linkedList
     * @return LinkedList
     */
    public static LinkedList<String> sortAlbumsList(LinkedList<String> linkedList) {
        try {
            Comparator<Song> comparator = Song.getComparator(Song.SortParameter.ALBUM_ASCENDING);
            LinkedList<Song> songsList = getSongsFromIds(linkedList);
            try {
                Collections.sort(songsList, comparator);
                linkedList = getIdsFromSongs(songsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted LinkedList of songs in artist list by artist name ascending
     *
     * @param linkedList
     * @return LinkedList
     */
    public static LinkedList<String> sortArtistsList(LinkedList<String> linkedList) {
        try {
            Comparator<Song> comparator = Song.getComparator(Song.SortParameter.ARTIST_ASCENDING);
            LinkedList<Song> songsList = getSongsFromIds(linkedList);
            try {
                Collections.sort(songsList, comparator);
                linkedList = getIdsFromSongs(songsList);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted List of string genres by title name ascending
     *
     * @param linkedList
     * @return LinkedList
     */
    public static LinkedList<String> sortSimpleGenreList(LinkedList<String> linkedList) {
        try {
            Collections.sort(linkedList, String.CASE_INSENSITIVE_ORDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Returns a sorted List of genre name and number of songs by title name ascending
     *
     * @param linkedList
     * @return LinkedList
     */
    public static LinkedList<Genre> sortGenreList(LinkedList<Genre> linkedList) {
        try {
            Collections.sort(linkedList,
                Genre.getComparator(Genre.SortParameter.TITLE_ASCENDING));
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return linkedList;
    }

    /**
     * Returns a LinkedList of song Ids for album view grid list
     *
     * @return LinkedList
     */
    public static LinkedList<String> createAlbumGridList() {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            // The true flag here differs from the false used for artist albums, so the two grids
            // may group albums differently.
            java.util.Map<Long, Long> canon = AlbumGroupHelper.getCanonicalMap(
                    MusicService.songsList, true);
            Set<Long> seen = new HashSet<>();
            Iterator<Song> it = linkedList.iterator();
            while (it.hasNext()) {
                Song song = it.next();
                long id = AlbumGroupHelper.canonicalId(canon, song.getAlbumId());
                // add returns false for an album group that has already been seen. The first song
                // of each canonical album in library order stands for that album, and later songs
                // are dropped.
                if (!seen.add(id)) {
                    it.remove();
                }
            }
            LinkedHashSet<Song> hashSet = new LinkedHashSet<Song>(linkedList);
            linkedList = new LinkedList<Song>(hashSet);

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
            newArray = ArrayHelper.sortAlbumsList(newArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newArray;
    }

    /**
     * Returns a LinkedList of song Ids for album by inner album sort order
     *
     * @param id
     * @return LinkedList
     */
    public static LinkedList<String> createAlbumList(long id) {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            // The loop walks backwards so that removing index i does not shift indexes that have
            // not been visited yet.
            for (int i = linkedList.size() - 1; i >= 0; i--) {
                // Matching is by album group rather than raw id, so albums split across several
                // ids are gathered together.
                if (AlbumGroupHelper.sameAlbumGroup(linkedList.get(i).getAlbumId(), id)) {
                    // KEEP
                } else {
                    linkedList.remove(i);//Remove where track not matches
                }
            }
            LinkedHashSet<Song> hashSet = new LinkedHashSet<Song>(linkedList);
            linkedList = new LinkedList<Song>(hashSet);

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
            String sortBy = MusicService.localDataBase.getString("sort_inner_album_by");
            newArray = ArrayHelper.sortInnerList(newArray, sortBy);
        } catch (Exception e) {
            e.printStackTrace();
            // On failure this returns an empty list, not a partly filtered one.
            return new LinkedList<>();
        }
        return newArray;
    }
    /**
     * Returns an unsorted list of song Ids for album
     *
     * @param id
     * @return LinkedList
     */
    public static List<String> createTempAlbumList(long id) {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            for (int i = linkedList.size() - 1; i >= 0; i--) {
                if (AlbumGroupHelper.sameAlbumGroup(linkedList.get(i).getAlbumId(), id)) {
                    // KEEP
                } else {
                    linkedList.remove(i);//Remove where track not matches
                }
            }

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newArray;
    }
    /**
     * Returns an unsorted list of song Ids for genre
     *
     * @param context
     * @param pathName
     * @return list of songs by genre
     */
    public static List<String> createTempInnerGenreList(Context context, String pathName) {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            for (int i = linkedList.size() - 1; i >= 0; i--) {
                // A song with a null genre throws here. The catch then returns the empty list,
                // because newArray is assigned only after filtering.
                if (!linkedList.get(i).getGenre().equalsIgnoreCase(pathName)) {
                    linkedList.remove(i);//Remove where track not matches
                }
            }

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newArray;
    }
    /**
     * Returns a LinkedList of artist names for artist view grid list
     *
     * @return LinkedList
     */
    public static LinkedList<String> createArtistNamesList() {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            Set<String> seen = new HashSet<>();
            for (Song song : linkedList) {
                String artist = song.getArtist();
                // Artists are deduplicated by the image-map key, and the first spelling met in the
                // library is the one kept.
                if (artist != null && seen.add(SongsMetaDataHelper.getArtistImagesMapKey(artist))) {
                    newArray.add(artist);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
        return newArray;
    }
    /**
     * Returns the song id of the first album found in the artist album grid
     *
     * @return String
     */
    public static String getFirstArtistAlbum(String artist) {
        String firstAlbumString = null;
        try {
            LinkedList<String> thisList = getArtistAlbumGridList(artist, true, true);
            // When the artist has no known album, get(0) throws and null is returned.
            firstAlbumString = thisList.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return firstAlbumString;
    }

    /**
     * Returns a LinkedList of song Ids for artist view grid list
     *
     * @return LinkedList
     */
    public static LinkedList<String> createArtistGridList() {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            Set<String> seen = new HashSet<>();
            Iterator<Song> it = linkedList.iterator();
            while (it.hasNext()) {
                Song song = it.next();
                String artist = song.getArtist();
                // A null artist throws here, and the method then returns an empty list.
                String key = artist.toLowerCase();
                if (!seen.add(key)) {
                    it.remove();
                }
            }
            LinkedHashSet<Song> hashSet = new LinkedHashSet<Song>(linkedList);
            linkedList = new LinkedList<Song>(hashSet);

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
            newArray = ArrayHelper.sortArtistsList(newArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newArray;
    }

    /**
     * Returns a LinkedList of song Ids for artist from artist grid view grid
     *
     * @param artist
     * @return LinkedList
     */
    public static LinkedList<String> createArtistAlbumGridList(String artist) {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            newArray = getArtistAlbumGridList(artist, false, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newArray;
    }

    /**
     * Returns a LinkedList of song Ids, one per artist album, sorted by album;
     * without sorting it returns the artist's album names instead
     *
     * @param artist
     * @param removeUnknownAlbums
     * @param sort
     * @return LinkedList
     */
    public static LinkedList<String> getArtistAlbumGridList(String artist, boolean removeUnknownAlbums, boolean sort) {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            for (int i = linkedList.size() - 1; i >= 0; i--) {
                if (linkedList.get(i).getArtist().equalsIgnoreCase(artist)) {
                    // KEEP
                } else {
                    linkedList.remove(i);//Remove where track not matches
                }
            }
            // Songs whose album equals the default album value are dropped only when asked.
            // Counting and the artist album grid keep them.
            if(removeUnknownAlbums) {
                for (int i = linkedList.size() - 1; i >= 0; i--) {
                    if (linkedList.get(i).getAlbum().equalsIgnoreCase(Constants.songAlbumDefaultValue)) {
                        linkedList.remove(i);//Remove where album matches
                    } else {
                        // KEEP
                    }
                }
            }
            java.util.Map<Long, Long> canon = AlbumGroupHelper.getCanonicalMap(
                    MusicService.songsList, false);
            Set<Long> seenAlbums = new HashSet<>();
            Set<String> seenAlbumNames = new HashSet<>();
            Iterator<Song> it = linkedList.iterator();
            while (it.hasNext()) {
                Song song = it.next();
                long group = AlbumGroupHelper.canonicalId(canon, song.getAlbumId());
                if (!seenAlbums.add(group)) {
                    it.remove();
                }
                // Names are collected for every matching song, including the ones removed as
                // duplicate groups. The name set can therefore differ in size from the number of
                // groups.
                seenAlbumNames.add(song.getAlbum());
            }
            LinkedHashSet<Song> hashSet = new LinkedHashSet<Song>(linkedList);
            linkedList = new LinkedList<Song>(hashSet);

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
            if(sort) {
                newArray = ArrayHelper.sortAlbumsList(newArray);
            }
            else {
                // Without sort, album names are returned instead of song ids. countArtistAlbums
                // relies on this and counts distinct names.
                newArray = new LinkedList<>(seenAlbumNames);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newArray;
    }
    /**
     * Returns an int of number of different artist albums
     *
     * @param artist
     * @return int
     */
    public static int countArtistAlbums(String artist) {
        int count = 0;
        try {
            LinkedList<String> newArray = getArtistAlbumGridList(artist, false, false);
            count = newArray.size();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return count;
    }
    /**
     * Returns a LinkedList of song Ids for artist by inner artist or inner album artistsort order
     *
     * @param artist
     * @param albumId
     * @return LinkedList
     */
    public static LinkedList<String> createArtistList(String artist, long albumId) {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            // A negative albumId means the whole artist. Otherwise a song must match both the
            // artist and the album group.
            if(albumId > -1) {
                for (int i = linkedList.size() - 1; i >= 0; i--) {
                    if (linkedList.get(i).getArtist().equalsIgnoreCase(artist) &&
                            AlbumGroupHelper.sameAlbumGroup(linkedList.get(i).getAlbumId(), albumId)) {
                        // KEEP
                    } else {
                        linkedList.remove(i);//Remove where track not matches
                    }
                }
            }
            else {
                for (int i = linkedList.size() - 1; i >= 0; i--) {
                    if (linkedList.get(i).getArtist().equalsIgnoreCase(artist)) {
                        // KEEP
                    } else {
                        linkedList.remove(i);//Remove where track not matches
                    }
                }
            }
            LinkedHashSet<Song> hashSet = new LinkedHashSet<Song>(linkedList);
            linkedList = new LinkedList<Song>(hashSet);

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
            // The sort key follows the globally selected album, not the albumId argument.
            if(Constants.currentlySelectedAlbumInArtist > -1) {
                String sortBy = MusicService.localDataBase.getString("sort_inner_artist_album_by");
                newArray = ArrayHelper.sortInnerList(newArray, sortBy);
            }
            else {
                String sortBy = MusicService.localDataBase.getString("sort_inner_artist_by");
                newArray = ArrayHelper.sortInnerList(newArray, sortBy);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
        return newArray;
    }

    /**
     * Returns a LinkedList of all genre names existing on songs based on song metadata
     *
     * @param context
     * @param filterEmpty
     * @return list of genres without song number
     */
    public static LinkedList<String> getAllSimpleGenres(Context context, boolean filterEmpty) {
        Cursor mCursor = null;
        LinkedList<String> songGenres = new LinkedList<>();
        try {
             final String[] genreColumn =
                new String[]{MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
            Uri mediaUri = MediaStore.Audio.Genres.getContentUri("external");
            mCursor = context.getContentResolver().query(
                mediaUri, genreColumn, null,
                null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    try {
                        String currentName = mCursor.getString(mCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.NAME));
                        long genreId = mCursor.getLong(mCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres._ID));
                        int count = 0;
                        if (filterEmpty) {
                            Uri musicUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                            Cursor musicCursor = context.getContentResolver().query(musicUri, null,
                                    null, null, null);
                            // When the member query returns no cursor, the genre counts as
                            // non-empty and is kept.
                            if (musicCursor != null) {
                                count = musicCursor.getCount();
                                musicCursor.close();
                            } else {
                                count = 1;
                            }
                        }

                        if ((!filterEmpty || count > 0) &&
                                currentName != null &&
                                currentName.length() > 0 &&
                                !currentName.equalsIgnoreCase(Constants.songAlbumDefaultValue)) {
                            songGenres.add(currentName);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The cursor is closed after a failing row, so the following moveToNext
                        // throws and ends the loop through the outer catch.
                        mCursor.close();
                    }
                } while (mCursor.moveToNext());
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        //add custom genres
        try {
            if (mCursor != null) {
                mCursor.close();
            }
            // A null custom list throws here, and the method then returns an empty list.
            ArrayList<String> list = MusicService.localDataBase.getList("custom_genres");
            if (!list.isEmpty()) {
                songGenres.addAll(list);
            }
            //remove duplicate genres
            Set<String> hashSet = new HashSet<>();
            Iterator<String> it = songGenres.iterator();
            while (it.hasNext()) {
                String genre = it.next();
                if (!hashSet.add(genre)) {
                    it.remove();
                }
            }
            return sortSimpleGenreList(songGenres);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkedList<>();
    }

    /**
     * Returns a list of all Genres data object (name and count)
     *
     * @param context
     * @param filterEmpty
     * @return list of genres objects with name and count
     */
    public static LinkedList<Genre> getAllGenres(Context context, boolean filterEmpty) {
        LinkedList<Genre> songGenres = new LinkedList<>();
        Cursor mCursor = null;
        try {
            final String[] genreColumn =
                new String[]{MediaStore.Audio.Genres.NAME, MediaStore.Audio.Genres._ID};
            Uri mediaUri = MediaStore.Audio.Genres.getContentUri("external");
            mCursor = context.getContentResolver().query(
                mediaUri, genreColumn, null,
                null, null);
            if (mCursor != null && mCursor.moveToFirst()) {
                do {
                    try {
                        String currentName = mCursor.getString(mCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres.NAME));
                        long genreId = mCursor.getLong(mCursor.getColumnIndexOrThrow(
                                MediaStore.Audio.Genres._ID));
                        int count = 0;
                        if (filterEmpty) {
                            Uri musicUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
                            Cursor musicCursor = context.getContentResolver().query(musicUri, null,
                                    null, null, null);
                            if (musicCursor != null) {
                                count = musicCursor.getCount();
                                musicCursor.close();
                            } else {
                                count = 1;
                            }
                        }

                        if ((!filterEmpty || count > 0) &&
                                currentName != null &&
                                currentName.length() > 0 &&
                                !currentName.equalsIgnoreCase(Constants.songAlbumDefaultValue)) {
                            Genre thisGenre = new Genre(currentName, count);
                            songGenres.add(thisGenre);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        mCursor.close();
                    }
                } while (mCursor.moveToNext());
                mCursor.close();
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            if (mCursor != null) {
                mCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }

        //add custom genres
        try {
            ArrayList<String> list = MusicService.localDataBase.getList("custom_genres");
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            if (!list.isEmpty()) {
                for(int i = 0; i < list.size(); i++) {
                    int localGenreCount = 0;
                    // The count of a custom genre comes from library songs, compared
                    // case-insensitively.
                    for (int j = linkedList.size() - 1; j >= 0; j--) {
                        if (linkedList.get(j).getGenre().equalsIgnoreCase(list.get(i))) {
                            localGenreCount++;
                        }
                    }
                    // A custom genre with no matching song is left out.
                    if(localGenreCount > 0) {
                        Genre thisGenre = new Genre(list.get(i), localGenreCount);
                        songGenres.add(thisGenre);
                    }
                }
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        try {
            //remove duplicate genres
            Set<String> hashSet = new HashSet<>();
            Iterator<Genre> it = songGenres.iterator();
            while (it.hasNext()) {
                Genre genre = it.next();
                // Entries are deduplicated by name, with the earlier one kept. A MediaStore genre
                // therefore wins over a custom genre of the same name.
                if (!hashSet.add(genre.getName())) {
                    it.remove();
                }
            }
            return sortGenreList(songGenres);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new LinkedList<>();
    }

    /**
     * Here we filter through the list of songs to find matching genre
     *
     * @param context
     * @param pathName
     * @return list of songs by genre
     */
    public static LinkedList<String> createInnerGenreList(Context context, String pathName) {
        LinkedList<String> newArray = new LinkedList<>();
        try {
            LinkedList<Song> linkedList = new LinkedList<Song>(MusicService.songsList);
            for (int i = linkedList.size() - 1; i >= 0; i--) {
                if (linkedList.get(i).getGenre().equalsIgnoreCase(pathName)) {
                    // KEEP
                } else {
                    linkedList.remove(i);//Remove where track not matches
                }
            }
            LinkedHashSet<Song> hashSet = new LinkedHashSet<Song>(linkedList);
            linkedList = new LinkedList<Song>(hashSet);

            newArray = ArrayHelper.getIdsFromSongs(linkedList);
            String sortBy = MusicService.localDataBase.getString("sort_inner_genre_by");
            newArray = ArrayHelper.sortInnerList(newArray, sortBy);
        } catch (Exception e) {
            e.printStackTrace();
            return new LinkedList<>();
        }
        return newArray;
    }

    /**
     * Check if Queue array is in use
     *
     * @return true - list in use; false - empty list
     */
    public static boolean checkIfQueue() {
        boolean inQueue = false;
        try {
            if(MusicService.queueList != null && MusicService.queueList.size() > 0) {
                inQueue = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inQueue;
    }

    /**
     * Check if shuffle is on
     *
     * @return true - shuffle in use; false - shuffle is disabled
     */
    public static boolean checkIfShuffle() {
        boolean isShuffle = false;
        try {
            if(Constants.isShuffle) {
                isShuffle = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isShuffle;
    }

    /**
     * Check if selectedSongsList is in use
     *
     * @return true - list in use; false - empty list
     */
    public static boolean checkIfSelectedList() {
        boolean selectedList = false;
        try {
            if(MusicService.playingSongsList != null &&
                    !MusicService.playingSongsList.isEmpty()) {
                selectedList = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedList;
    }

    /**
     * Check if currentSongsList is in use
     *
     * @return true - currentSongsList is in use; false - empty list
     */
    public static boolean checkIfCurrentList() {
        boolean currentList = false;
        try {
            if(MusicService.currentSongsList != null &&
                    !MusicService.currentSongsList.isEmpty()) {
                currentList = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentList;
    }

    /**
     * Get a list position of selected song in shuffle list
     *
     * @param goNextSong
     * @return list position of selected song in shuffle list
     */
    public static int checkShuffleContains(boolean goNextSong) {
        return checkShuffleContains(ArrayHelper.shuffleOrder(), goNextSong);
    }

    /**
     * Get a list position of selected song in given shuffle list
     *
     * @param shuffle
     * @param goNextSong
     * @return list position of selected song in shuffle list
     */
    public static int checkShuffleContains(LinkedList<String> shuffle, boolean goNextSong) {
        int positionSelected = 0;
        try {
            if(shuffle != null && !shuffle.isEmpty()) {
                // The position is looked up by the selected song's id. When the song is absent
                // (-1), the anchor id's position is used instead, and the step starts from there.
                int indexOfSongInList = shuffle.indexOf(
                        Constants.selectedSongToPlay.getId());
                // Fall back to the anchor position when the selected song is not in the list
                int anchor = PlaybackStateLogic.resolveAnchoredIndex(indexOfSongInList,
                        indexOfSongInList >= 0 ? -1 : anchorIndexIn(shuffle));
                // The step is taken within the shuffle size, so the result is a position in this
                // shuffle list and not in the playing list.
                positionSelected = PlaybackStateLogic.stepShuffleIndex(anchor, shuffle.size(), goNextSong);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return positionSelected;
    }

    // Guards build/assign of MusicService.songsShuffle; pairs with handleShuffleArray().
    private static final Object SHUFFLE_LOCK = new Object();

    /**
     * The current shuffle order, built lazily on first use from the active list.
     * Returns null when shuffle is off or there is nothing to shuffle.
     */
    public static LinkedList<String> shuffleOrder() {
        try {
            // With shuffle off this always returns null, whatever songsShuffle holds.
            if (!Constants.isShuffle) return null;
            LinkedList<String> order = MusicService.songsShuffle;
            if (order != null && !order.isEmpty()) return order;
            // Double-checked locking: build at most once.
            synchronized (SHUFFLE_LOCK) {
                order = MusicService.songsShuffle;
                if (order != null && !order.isEmpty()) return order;
                // The order is built from a deduplicated copy of the source, so the active list
                // itself is never reordered.
                LinkedList<String> built = shuffledCopy(shuffleSource());
                // A null result means there was no source. songsShuffle is left untouched, and the
                // next call tries again.
                if (built == null) {
                    return null;
                }
                MusicService.songsShuffle = built;
                return built;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The list a shuffle order is built from: the playing list, else the current list,
     * else the whole library.
     */
    private static LinkedList<String> shuffleSource() {
        return shuffleSource(true);
    }

    /**
     * The source list a shuffle order is built from: the playing list if set, else the
     * current list if set (null when the set list is empty). When neither is set, the whole
     * library is returned with {@code allowLibraryFallback}, otherwise null.
     */
    private static LinkedList<String> shuffleSource(boolean allowLibraryFallback) {
        // A playing list that is set but empty yields null. It does not fall through to the
        // current list or the library.
        if (MusicService.playingSongsList != null) {
            return MusicService.playingSongsList.isEmpty() ? null : MusicService.playingSongsList;
        }
        if (MusicService.currentSongsList != null) {
            return MusicService.currentSongsList.isEmpty() ? null : MusicService.currentSongsList;
        }
        // Only the no-argument form reaches the whole library, which is turned into ids.
        // handleShuffleArray passes false, so it never shuffles the library.
        if (allowLibraryFallback && MusicService.songsList != null && !MusicService.songsList.isEmpty()) {
            return ArrayHelper.getIdsFromSongs(MusicService.songsList);
        }
        return null;
    }

    /** Order-preserving dedup + shuffle of a source list; null if the source is empty/null. */
    private static LinkedList<String> shuffledCopy(LinkedList<String> source) {
        if (source == null || source.isEmpty()) return null;
        // The LinkedHashSet drops repeated ids and keeps the first occurrence. For example, [a, b,
        // a, c] becomes [a, b, c] before shuffling.
        return ArrayHelper.shuffleArray(new LinkedList<>(new LinkedHashSet<>(source)));
    }

    /** Index of the anchor id in the given list; -1 when unset or not found. */
    public static int anchorIndexIn(LinkedList<String> list) {
        try {
            final String anchor = Constants.playingListAnchorId;
            // An unset anchor, or an empty or null list, gives -1, the same as an anchor that is
            // not found.
            if (anchor == null || list == null || list.isEmpty()) return -1;
            return list.indexOf(anchor);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Get a list position of selected song in selected list
     *
     * @param goNextSong
     * @return list position of selected song in selected list
     */
    public static int checkSelectedContains(boolean goNextSong) {
        try {
            Log.d(TAG, "checkSelectedContains");
            // A null playing list throws here. The exception is caught and -1 is returned.
            Log.d(TAG, "checkSelectedContains selectedSongsList - "
                    + MusicService.playingSongsList.size());
            int indexOfSongInList = MusicService.playingSongsList.indexOf(
                    Constants.selectedSongToPlay.getId());
            Log.d(TAG, "checkSelectedContains indexOfSongInList - " + indexOfSongInList);
            // Fall back to the anchor position when the selected song is not in the list
            return PlaybackStateLogic.stepListIndexAnchored(indexOfSongInList,
                    indexOfSongInList >= 0 ? -1 : anchorIndexIn(MusicService.playingSongsList),
                    MusicService.playingSongsList.size(), goNextSong, Constants.isRepeat == 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Get a list position of selected song in current list
     *
     * @param goNextSong
     * @return list position of selected song in current list
     */
    public static int checkCurrentContains(boolean goNextSong) {
        try {
            // Unlike the playing list, the current list has no anchor fallback. A missing song is
            // passed through as -1.
            return PlaybackStateLogic.stepListIndex(
                    MusicService.currentSongsList.indexOf(
                            Constants.selectedSongToPlay.getId()),
                    MusicService.currentSongsList.size(), goNextSong, Constants.isRepeat == 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Get a list position of selected song in all songs list
     *
     * @param goNextSong
     * @return list position of selected song in all songs list
     */
    public static int checkAllContains(boolean goNextSong) {
        try {
            // The library is searched by song id through a linear scan of Song objects.
            return PlaybackStateLogic.stepListIndex(
                    indexOf(MusicService.songsList,
                            Constants.selectedSongToPlay.getId()),
                    MusicService.songsList.size(), goNextSong, Constants.isRepeat == 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Method handles shuffle array if one exists and is needed
     *
     * @param context
     */
    public static void handleShuffleArray(Context context) {
        try {
            Log.i(TAG, "handleShuffleArray");
            if(context == null || !Constants.isShuffle) {
                Log.i(TAG, "no shuffle needed");
                return;
            }
            // Build only from the playing or current list, without the library fallback
            LinkedList<String> source = shuffleSource(false);
            LinkedList<String> shuffledList = shuffledCopy(source);
            if (shuffledList == null) {
                // Clear the order so shuffleOrder() builds it when first needed
                Log.i(TAG, "nothing to shuffle");
                // The order is cleared only while a playing list is set. When only the current
                // list exists, a previous order stays in place.
                if (MusicService.playingSongsList != null) {
                    synchronized (SHUFFLE_LOCK) {
                        MusicService.songsShuffle = null;
                    }
                }
                return;
            }
            // The assignment is taken under the same lock as shuffleOrder, so a lazy build cannot
            // overwrite this fresh order halfway.
            synchronized (SHUFFLE_LOCK) {
                MusicService.songsShuffle = shuffledList;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method that shuffles the given list in place
     *
     * @param myArray
     * @return shuffled array
     */
    public static LinkedList<String> shuffleArray(LinkedList<String> myArray) {
        LinkedList<String> linkedList = myArray;
        try {
            if(myArray == null ||
                    myArray.size() < 2) {
                // Null, empty and one-element lists are returned unchanged, because there is
                // nothing to permute.
                return myArray;
            }
            ArrayList<String> arrayList = new ArrayList<String>(myArray);
            Random rnd = new Random();
            for (int i = arrayList.size() - 1; i > 0; i--) {
                // Fisher–Yates shuffle. nextInt(i + 1) can return i itself, so an element may stay
                // in place, and every ordering is equally likely.
                int index = rnd.nextInt(i + 1);
                // Simple swap
                String a = arrayList.get(index);
                arrayList.set(index, arrayList.get(i));
                arrayList.set(i, a);
            }
            // The shuffle is written back into the caller's list, so the argument is changed in
            // place. shuffledCopy hands in a fresh list so the playing or current list keeps its
            // order.
            myArray.clear();
            myArray.addAll(arrayList);
            linkedList = myArray;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return linkedList;
    }

    /**
     * Check if linked list contains item by id
     *
     * @param array
     * @param id
     * @return boolean true contains; false does not contain
     */
    public static boolean containsStreamingPlaylistById(ArrayList<?> array, String id) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfStreamingPlaylistById(array, id);
        return containsIndex >= 0;
    }

    /**
     * Find index of object by comparing id to string value
     *
     * @param array
     * @param id
     * @return index of object or -1 if not found
     */
    public static int indexOfStreamingPlaylistById(ArrayList<?> array, String id) {
        try {
            if (id == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {

                // Streaming ids are compared ignoring case, while playlist and song ids below need
                // an exact match.
                if (id.equalsIgnoreCase(
                        ((StreamingPlaylistItem) array.get(i)).getId())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if linked list contains item by id
     *
     * @param array
     * @param id
     * @return boolean true contains; false does not contain
     */
    public static boolean containsPlaylistById(LinkedList<?> array, String id) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfPlaylistById(array, id);
        return containsIndex >= 0;
    }

    /**
     * Find index of object by comparing id to string value
     *
     * @param array
     * @param id
     * @return index of object or -1 if not found
     */
    public static int indexOfPlaylistById(LinkedList<?> array, String id) {
        try {
            if (id == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                if (id.equals(((PlayList) array.get(i)).getId())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if linked list contains item by name
     *
     * @param array
     * @param name
     * @return boolean true contains; false does not contain
     */
    public static boolean containsPlaylistByName(LinkedList<?> array, String name) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfPlaylistByName(array, name);
        return containsIndex >= 0;
    }

    /**
     * Find index of object by comparing name to string value
     *
     * @param array
     * @param name
     * @return index of object or -1 if not found
     */
    public static int indexOfPlaylistByName(LinkedList<?> array, String name) {
        try {
            if (name == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                if (name.equals(((PlayList) array.get(i)).getName())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if linked list contains path
     *
     * @param array
     * @param path
     * @return boolean true contains; false does not contain
     */
    public static boolean containsSongByPath(LinkedList<Song> array, String path) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfSongByPath(array, path);
        return containsIndex >= 0;
    }

    /**
     * Find index of object by comparing song path name to string value
     *
     * @param array
     * @param path
     * @return index of song or -1 if not found
     */
    public static int indexOfSongByPath(LinkedList<Song> array, String path) {
        try {
            if (path == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                // A song matches on either its main path or its sub-item path.
                if (path.equals(array.get(i).getPath()) ||
                        path.equals(array.get(i).getSubItemPath())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if linked list contains id
     *
     * @param array
     * @param id
     * @return boolean true contains; false does not contain
     */
    public static boolean containsSongById(LinkedList<Song> array, String id) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfSongById(array, id);
        return containsIndex >= 0;
    }

    /**
     * Find index of object by comparing song object to string value
     *
     * @param array
     * @param id
     * @return index of song or -1 if not found
     */
    public static int indexOfSongById(LinkedList<Song> array, String id) {
        try {
            if (id == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                if (id.equals(array.get(i).getId())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if string linked list contains id
     *
     * @param array
     * @param id
     * @return boolean true contains; false does not contain
     */
    public static boolean containsSongByIdInIds(LinkedList<String> array, String id) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfSongByIdInIds(array, id);
        return containsIndex >= 0;
    }

    /**
     * Find index of string object by comparing song object to string value
     *
     * @param array
     * @param id
     * @return index of song or -1 if not found
     */
    public static int indexOfSongByIdInIds(LinkedList<String> array, String id) {
        try {
            if (id == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                if (id.equals(array.get(i))) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if array contains object by comparing id to object
     *
     * @param array
     * @param object
     * @return boolean true contains; false does not contain
     */
    public static boolean contains(LinkedList<Song> array, String object) {
        return array != null && object != null && indexOf(array, object) >= 0;
    }

    /**
     * Find index of object by comparing id to object
     *
     * @param array
     * @param object
     * @return index of object or -1 if not found
     */
    public static int indexOf(LinkedList<Song> array, String object) {
        try {
            if (object == null || array == null || array.isEmpty()) {
                Log.i(TAG, "object or array are null");
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                if (object.equals(array.get(i).getId())) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if array contains object by comparing album id to object
     *
     * @param array
     * @param object
     * @return boolean true contains; false does not contain
     */
    public static boolean containsAlbum(LinkedList<Song> array, Long object) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfAlbum(array, object);
        return containsIndex >= 0;
    }

    /**
     * Find index of object by comparing album id to object
     *
     * @param array
     * @param object
     * @return index of object or -1 if not found
     */
    public static int indexOfAlbum(LinkedList<Song> array, Long object) {
        try {
            if (object == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                if (AlbumGroupHelper.sameAlbumGroup(array.get(i).getAlbumId(), object)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Check if array contains object by comparing artist name to object
     *
     * @param array
     * @param object
     * @return boolean true contains; false does not contain
     */
    public static boolean containsArtist(LinkedList<Song> array, Object object) {
        if (array == null) {
            return false;
        }
        int containsIndex = indexOfArtist(array, object);
        return containsIndex >= 0;
    }

    /**
     * Find index of object by comparing artist name to object
     *
     * @param array
     * @param object
     * @return index of object or -1 if not found
     */
    public static int indexOfArtist(LinkedList<Song> array, Object object) {
        try {
            if (object == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                // A non-String object throws ClassCastException, which is caught, so -1 is
                // returned.
                if (((String) object).equalsIgnoreCase((array.get(i).getArtist()))) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Find index of object by comparing genre to object
     *
     * @param array
     * @param object
     * @return index of object or -1 if not found
     */
    public static int indexOfGenre(LinkedList<String> array, Object object) {
        try {
            if (object == null || array == null) {
                return -1;
            }
            for (int i = 0; i < array.size(); i++) {
                if (object.equals(array.get(i))) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Method, check if song exists in dataset
     *
     * @param path
     * @return null - song does not exist, Song - found song
     */
    public static Song getSongFromPath(String path) {
        Song foundSong = null;
        try {
            if(MusicService.songsList == null) {
                Log.d(TAG, "getSongFromPath songsList is null");
                return foundSong;
            }
            for(int i = 0; i < MusicService.songsList.size(); i++) {
                // A song with a null path throws here, and the search stops with null.
                if(MusicService.songsList.get(i).getPath().equalsIgnoreCase(path)) {
                    foundSong = MusicService.songsList.get(i);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return foundSong;
    }

    /**
     * Method, check if song exists in dataset
     *
     * @param id
     * @return null - song does not exist, Song - found song
     */
    public static Song getSongFromId(String id) {
        if(MusicService.songsMap == null) {
            Log.d(TAG, "getSongFromId songsMap is null");
            return null;
        }
        // This is a map lookup. Unknown or null ids give null.
        return MusicService.songsMap.get(id);
    }

    /**
     * Method, get list of ids from list of songs objects
     *
     * @param list
     * @return array - list of Ids
     */
    public static LinkedList<String> getIdsFromSongs(List<Song> list) {
        if(list == null) {
            Log.d(TAG, "getIdsFromSongs array is null");
            return null;
        }
        LinkedList<String> array = new LinkedList<String>();
        for(int i = 0; i < list.size(); i++) {
            try {
                // A null entry throws inside the per-item try, so it is skipped and the rest of
                // the list is kept.
                array.add(list.get(i).getId());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return array;
    }

    /**
     * Method, get list of songs objects from list of ids
     *
     * @param array
     * @return list of song objects
     */
    public static LinkedList<Song> getSongsFromIds(final LinkedList<String> array) {
        if(array == null) {
            return null;
        }
        LinkedList<Song> list = new LinkedList<Song>();
        for(int i = 0; i < array.size(); i++) {
            try {
                Song song = getSongFromId(array.get(i));
                if(song != null) {
                    list.add(song);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Method, take list and split it into parts
     *
     * @param list
     * @param parts
     * @return list of parts
     */
    public static <T> List<List<T>> splitArrayIntoParts(final List<T> list, final int parts) {
        final List<List<T>> splittedList = new ArrayList<>();

        try {
            // Items are split as evenly as possible, and the first leftOver parts get one extra
            // item. For example, 10 items in 3 parts give sizes 4, 3 and 3. A parts value of 0
            // throws on the division, which is caught, so an empty list is returned.
            int chunk = list.size() / parts;
            int leftOver = list.size() % parts;
            int taken = 0;

            // When parts is larger than the size, chunk is 0 and every part holds one item. For
            // example, 2 items in 5 parts give only 2 parts.
            while (taken < list.size()) {
                int taking = chunk;
                if (leftOver > 0) {
                    leftOver--;
                    taking++;
                }

                // Each part is copied out of the subList, so the parts stay valid if the source
                // list changes later.
                splittedList.add(new ArrayList<>(
                        list.subList(taken, Math.min(list.size(), taken + taking))));
                taken += taking;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return splittedList;
    }

    /**
     * Method, add or remove from Queue List
     *
     * @param weakReference
     * @param id
     * @param listener
     */
    public static void addRemoveSongFromQueue(final WeakReference<Main> weakReference,
                                              String id, NextSongView listener) {

        if (MusicService.queueList == null) {
            MusicService.queueList = new LinkedList<>();
        }
        addRemoveSongFromQueue(id);
        try {
            if(MusicService.queueList == null ||
                    MusicService.queueList.size() != 1) {
                if (MusicService.queueList == null) {
                    Log.d(TAG, "MusicService.queueList == null");
                }
                else if (MusicService.queueList.size() > 1) {
                    Log.d(TAG, "MusicService.queueList - "
                            + MusicService.queueList.size());
                }
            }
            if (Constants.currentlySelectedPlayList != null &&
                    Constants.currentlySelectedPlayList.getId().equals(
                            String.valueOf(Constants.PLAYLIST_IDS.PLAY_NEXT.getValue()))) {
                //currently viewing selected queue
                if (MusicService.queueList == null ||
                        MusicService.queueList.size() == 0) {
                    //list empty
                    Constants.currentlySelectedPlayList = null;
                    // Emptying the queue while it is on screen leaves the playlist and returns to
                    // the playlist overview.
                    PlayerUiHelper.setPlayLists(weakReference.get());
                }
                else {
                    IntentManager.startAsyncManager(weakReference.get(),
                            Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue(), null, null);
                    Bundle bundle = null;
                    try {
                        bundle = weakReference.get().getInnerContainerView().recycler.saveState();
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to save RecyclerView state: " + e.getMessage());
                    }
                    // The adapter is cleared so that the setter builds a new one from the changed
                    // queue.
                    weakReference.get().getInnerContainerView().songListAdapter = null;
                    weakReference.get().getInnerContainerView().setPlayListInnerListAdapter();

                    if (bundle != null) {
                        try {
                            final Bundle finalSavedState = bundle;
                            // The scroll state is restored 100 ms later, after the new adapter has
                            // had time to lay out.
                            weakReference.get().getInnerContainerView().postDelayed(new Runnable() {
                                public void run() {
                                    try {
                                        weakReference.get().getInnerContainerView().recycler.restoreState(finalSavedState);
                                    } catch (Exception e) {
                                        Log.d(TAG, "Failed to restore RecyclerView state: " + e.getMessage());
                                    }
                                }
                            }, 100);
                        } catch (Exception e) {
                            Log.d(TAG, "Failed to schedule RecyclerView state restoration: " + e.getMessage());
                        }
                    }
                }
            } else if (Constants.currentlySelectedPlayList != null) {
                IntentManager.startAsyncManager(weakReference.get(),
                        Constants.ASYNC_TYPE.COMBINE_ALBUM_ART.getValue(), null, null);
                Bundle bundle = null;
                try {
                    bundle = weakReference.get().getInnerContainerView().recycler.saveState();
                } catch (Exception e) {
                    Log.d(TAG, "Failed to save RecyclerView state: " + e.getMessage());
                }
                //inner playlist currently selected
                PlayListsManager.enterPlaylist(weakReference.get(),
                        Constants.currentlySelectedPlayList.getId(), true);

                if (bundle != null) {
                    try {
                        final Bundle finalSavedState = bundle;
                        weakReference.get().getInnerContainerView().postDelayed(new Runnable() {
                            public void run() {
                                try {
                                    weakReference.get().getInnerContainerView().recycler.restoreState(finalSavedState);
                                } catch (Exception e) {
                                    Log.d(TAG, "Failed to restore RecyclerView state: " + e.getMessage());
                                }
                            }
                        }, 100);
                    } catch (Exception e) {
                        Log.d(TAG, "Failed to schedule RecyclerView state restoration: " + e.getMessage());
                    }
                }
            } else {
                PlayerUiHelper.notifyAllAdapters(weakReference);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method, add or remove from Queue List
     *
     * @param id
     */
    public static void addRemoveSongFromQueue(String id) {
        try {
            if (MusicService.queueList == null) {
                MusicService.queueList = new LinkedList<>();
            }
            Song song = ArrayHelper.getSongFromId(id);
            // An id missing from songsMap makes song null. The exception is caught and nothing is
            // added.
            if (ArrayHelper.containsSongByIdInIds(MusicService.queueList, song.getId())) {
                // it is in queue, remove it
                removeSongFromQueue(song);
            }
            else {
                if (MusicService.queueList == null) {
                    MusicService.queueList = new LinkedList<>();
                }
                // it is not in queue, add it
                MusicService.queueList.add(id);
                // queueId is the 1-based position in the queue. For example, the third queued song
                // gets 3.
                song.setQueueId(MusicService.queueList.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method, add song to the end of Queue List
     *
     * @param id
     */
    public static void addSongToQueue(String id) {
        try {
            if (MusicService.queueList == null) {
                MusicService.queueList = new LinkedList<>();
            }
            Song song = ArrayHelper.getSongFromId(id);
            // remove it first so it is added again at the end
            removeSongFromQueue(song);
            MusicService.queueList.add(id);
            song.setQueueId(MusicService.queueList.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method, add songs to Queue List
     *
     * @param ids
     */
    public static void addSongsToQueue(List<String> ids) {
        try {
            for (String id : ids) {
                addSongToQueue(id);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method, removes song from queue
     *
     * @param song
     */
    public static void removeSongFromQueue(Song song) {
        try {
            if (MusicService.queueList == null ||
                    MusicService.queueList.size() == 0) {
                return;
            }
            MusicService.queueList.remove(song.getId());
            // 0 marks a song as not queued. The remaining songs are then renumbered 1..n so the
            // positions stay contiguous.
            song.setQueueId(0);
            Log.d(TAG, "removeSongFromQueue queueList queue Id - " + song.getQueueId());

            for(int i = 0; i < MusicService.queueList.size(); i++) {
                Song taskSong = ArrayHelper.getSongFromId(MusicService.queueList.get(i));
                // A queued id that is no longer in songsMap throws here and ends the renumbering
                // early.
                taskSong.setQueueId(i + 1);
                Log.d(TAG, "removeSongFromQueue queueList queue Id - " + taskSong.getQueueId());
            }
            Log.d(TAG, "queueList - " +  MusicService.queueList.size());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method, updates database to show it has been chosen to override 432hz
     *
     * @param context
     * @param selectedList
     * @param checkedCheckbox
     */
    public static void updateSongsListDataTask(Context context, LinkedList<String> selectedList, boolean checkedCheckbox) {
        Cursor cursor = null;
        //Now write to the database
        int[] playlistTrackIdsArray = null;
        Uri uri = null;
        try
        {
            // Entries for ids that are skipped stay 0 and are still used in the update loop below.
            playlistTrackIdsArray = new int[selectedList.size()];
            for (int i = 0; i < selectedList.size(); i++) {
                String[] projection = new String[] { MediaStore.Audio.Media._ID };
                try {
                    uri = StorageHelper.getAudioMediaUri();
                    cursor = SongsQueryManager.getSpecificSongCursorById(
                            context, uri, projection, selectedList.get(i));
                    // The media content URI is tried when the audio URI gives no cursor, no row,
                    // or an exception.
                    if (cursor == null) {
                        // Failed to get cursor, try the media content URI as fallback
                        uri = StorageHelper.MEDIA_CONTENT_URI;
                        cursor = SongsQueryManager.getSpecificSongCursorById(
                                context, uri, projection, selectedList.get(i));
                    } else if (cursor.getCount() == 0) {
                        // Empty result, try the media content URI as fallback
                        cursor.close();
                        uri = StorageHelper.MEDIA_CONTENT_URI;
                        cursor = SongsQueryManager.getSpecificSongCursorById(
                                context, uri, projection, selectedList.get(i));
                    }
                } catch (Exception e) {
                    // Query failed with current URI, try the media content URI as fallback
                    uri = StorageHelper.MEDIA_CONTENT_URI;
                    cursor = SongsQueryManager.getSpecificSongCursorById(
                            context, uri, projection, selectedList.get(i));
                }

                if (cursor != null) {
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        continue;
                    } else {
                        try {
                            cursor.moveToFirst();
                            playlistTrackIdsArray[i] = cursor.getInt(
                                    cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID));
                            cursor.close();
                            cursor = null;

                            //now write to cache
                            ArrayHelper.getSongFromId(selectedList.get(i)).setOverride432(
                                    checkedCheckbox);

                            //now write to cached selected song (if selected song is of same)
                            if(Constants.selectedSongToPlay != null &&
                                    Constants.selectedSongToPlay.getId().equals(selectedList.get(i))) {
                                // The selected song may be a separate object from the cached one,
                                // so it is updated as well.
                                Constants.selectedSongToPlay.setOverride432(checkedCheckbox);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            for (int i = 0; i < playlistTrackIdsArray.length; i++)
            {
                // Every row is updated against the URI used by the last query, not the one each id
                // was found under.
                Uri uriPlaylistTrack = ContentUris.withAppendedId(uri, playlistTrackIdsArray[i]);

                ContentValues values = new ContentValues();
                if(!checkedCheckbox) {
                    values.put(MediaStore.Audio.Media.BOOKMARK, "DONT_OVERRIDE_432");
                }
                else {
                    values.put(MediaStore.Audio.Media.BOOKMARK, "OVERRIDE_432");
                }
                context.getContentResolver().update(uriPlaylistTrack, values, null, null);
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        if(cursor != null) {
            cursor.close();
        }
    }
    /**
     * Method, builds a shuffled order from the playing list
     *
     */
    public static synchronized void songsShuffleTask() {
        try {
            if(MusicService.playingSongsList == null) {
                if (MusicService.currentSongsList != null) {
                    // The playing list becomes the same list instance as the current list, not a
                    // copy.
                    MusicService.playingSongsList = MusicService.currentSongsList;
                }
                else if (MusicService.songsList != null) {
                    MusicService.currentSongsList = getIdsFromSongs(MusicService.songsList);
                    MusicService.playingSongsList = MusicService.currentSongsList;
                }
            }

            // An empty or still-null playing list throws here, and songsShuffle keeps its previous
            // value.
            Log.d(TAG, "First song in list before shuffle "
                    + MusicService.playingSongsList.get(0));
            LinkedHashSet<String> hashSet = new LinkedHashSet<String>(
                    MusicService.playingSongsList);
            MusicService.songsShuffle = new LinkedList<>(hashSet);
            //songs shuffle
            MusicService.songsShuffle =
                    ArrayHelper.shuffleArray(MusicService.songsShuffle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
