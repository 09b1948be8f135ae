package objects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Guesses what a local file should say about itself: a lookup query built
 * from its tags and file name, and the field changes a lookup result would
 * suggest.
 */
public final class MetaGuess
{
	public static final String ALBUM = "album";
	public static final String ARTIST = "artist";
	public static final String GENRE = "genre";
	public static final String TITLE = "title";

	// -- the two moments a disc may introduce itself -------------------------

	/**
	 * The lookup query for a file, from its title and artist tags, falling
	 * back to the file name for an absent or placeholder title. Null when no
	 * usable artist and title can be found.
	 */
	public static Query guess(String tagTitle, String tagArtist, String filePath)
	{
		final String tag = tagArtist == null ? "" : tagArtist.trim();

		String title = tagTitle == null ? "" : tagTitle.trim();

		final String fileBase = fileName(filePath);

		// No title to work with: the filename is the only witness left.
		if(title.isEmpty() || placeholder(title)) title = fileBase;

		String artist = tag;

		// No credible artist tag: split "Artist - Title" out of the title
		// (cleaned like a tag title would be).
		final boolean junk = PulseCommunity.junkArtist(artist);

		if(junk)
		{
			// The title is cleaned with no artist before splitting, so the " - " search runs on
			// the cleaned form.
			final String split = LookupText.cleanLibraryTitle(title, "");
			final int at = split.indexOf(" - ");

			// Fails when the separator is at the very start, when there is none, or when it has
			// nothing after it.
			if(at <= 0 || at >= split.length() - 3) return null;

			artist = split.substring(0, at).trim();
			title = split.substring(at + 3).trim();
		}

		artist = LookupText.cleanArtist(artist);
		title = LookupText.cleanLibraryTitle(title, artist);

		// A split can still give a junk artist, so the check runs again after cleaning.
		if(title.isEmpty() || PulseCommunity.junkArtist(artist)) return null;

		return new Query(artist, title);
	}

	/**
	 * The suggested changes for title, artist, album and genre (in that
	 * order in both arrays): every found value that is not blank, not junk
	 * and does not already match the current one.
	 */
	public static List<Suggestion> diff(String[] current, String[] found)
	{
		final String[] fields = {TITLE, ARTIST, ALBUM, GENRE};
		List<Suggestion> out = new ArrayList<>();

		for(int i = 0; i < fields.length; i++)
		{
			// Arrays shorter than four, or null entries, are read as "" and never throw.
			final String now = i < current.length && current[i] != null ? current[i].trim() : "";
			final String value = i < found.length && found[i] != null ? found[i].trim() : "";

			if(value.isEmpty()) continue;

			// Genre has its own junk rule; the other fields use the artist one.
			final boolean junk = i == 3 ? PulseCommunity.junkGenre(value) : PulseCommunity.junkArtist(value);

			// Equality uses match-normalization, so differences that normalize away are not
			// suggested.
			if(!junk && !same(now, value)) out.add(new Suggestion(fields[i], now, value));
		}

		return out;
	}

	/**
	 * One finding: a field, what it carries now and the found value.
	 */
	public static final class Suggestion
	{
		/** TITLE, ARTIST, ALBUM or GENRE. */
		public final String field;

		/** Current value, trimmed ("" when the tag is absent). */
		public final String current;

		/** The found value, trimmed. */
		public final String value;

		Suggestion(String field, String current, String value)
		{
			this.field = field;
			this.current = current;
			this.value = value;
		}
	}

	/** The file's base name: no directory, no extension, trimmed. */
	public static String fileName(String path)
	{
		if(path == null) return "";

		final int slash = path.lastIndexOf('/');

		String name = slash < 0 ? path : path.substring(slash + 1);

		final int dot = name.lastIndexOf('.');

		// dot > 0 keeps names that start with a dot, such as ".hidden", whole.
		if(dot > 0) name = name.substring(0, dot);

		return name.trim();
	}

	// -- pure --------------------------------------------------------------

	private MetaGuess() {}

	/** Titles that say nothing: "unknown" and the shapes rippers produce. */
	private static boolean placeholder(String title)
	{
		final String t = title.toLowerCase(Locale.ROOT).trim();

		return t.equals("<unknown>")
			|| t.equals("unknown")
			|| t.startsWith("track ")
			|| t.matches("audio[_ ]?\\d*");
	}

	private static boolean same(String a, String b)
	{
		return LookupText.normalizeForMatch(a).equals(LookupText.normalizeForMatch(b));
	}

	/** What to ask the community about. */
	public static final class Query
	{
		public final String artist;
		public final String title;

		Query(String artist, String title)
		{
			this.artist = artist;
			this.title = title;
		}
	}
}
