package objects;

/**
 * What the side drawer may show as "you": a display name, or failing that the
 * account email, plus an optional picture URL.
 */
public final class MenuIdentity
{
	/** The line to show, or null when neither a name nor an email is known. */
	public final String text;

	/** The profile picture URL (http/https only), or null. */
	public final String imageUrl;

	/** True when {@link #text} carries the EMAIL, not a display name. */
	public final boolean textIsEmail;

	/** Whether there is anything to show: a text or a picture. */
	public final boolean visible;

	private MenuIdentity(String text, String imageUrl, boolean textIsEmail)
	{
		this.text = text;
		this.imageUrl = imageUrl;
		this.textIsEmail = textIsEmail;
		// Set once at construction from the cleaned values; blank input has already become null
		// here.
		this.visible = text != null || imageUrl != null;
	}

	/**
	 * @param locked display name, or null
	 * @param imageUrl profile picture URL, or null
	 * @param accountEmail account email, or null
	 */
	public static MenuIdentity of(String locked, String imageUrl, String accountEmail)
	{
		String name = clean(locked);
		String email = clean(accountEmail);
		// Blank or whitespace-only values become null, so "  " counts as absent.
		String url = clean(imageUrl);

		// Only http(s) URLs may become an image request.
		if(url != null && !url.startsWith("https://") && !url.startsWith("http://")) url = null;

		// A name wins over an email; the picture URL goes with whichever text is chosen.
		if(name != null) return new MenuIdentity(name, url, false);
		if(email != null) return new MenuIdentity(email, url, true);

		// A picture without a name or email is still shown.
		return new MenuIdentity(null, url, false);
	}

	private static String clean(String value)
	{
		if(value == null) return null;

		value = value.trim();

		return value.isEmpty() ? null : value;
	}
}
